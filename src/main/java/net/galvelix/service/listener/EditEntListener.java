package net.galvelix.service.listener;

import net.galvelix.service.entity.EnterpriseInfo;

/**
 * Result of updating the enterprise.
 */
public interface EditEntListener {

	void onEditEntSuccess(EnterpriseInfo enterprise);

	void onFailure(String errMsg);
}
