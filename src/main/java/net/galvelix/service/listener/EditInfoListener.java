package net.galvelix.service.listener;

/**
 * Result of changing the user's own data (name, description, password, default card).
 */
public interface EditInfoListener {

	void onEditInfoSuccess();

	void onFailure(String errMsg);
}
