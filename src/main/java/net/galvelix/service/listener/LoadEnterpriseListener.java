package net.galvelix.service.listener;

import net.galvelix.service.entity.EnterpriseInfo;

/**
 * Result of loading the enterprise and its departments.
 */
public interface LoadEnterpriseListener {

	/** @param enterprise the user's enterprise, or null when the user belongs to none */
	void onLoadEnterpriseSuccess(EnterpriseInfo enterprise);

	void onFailure(String errMsg);
}
