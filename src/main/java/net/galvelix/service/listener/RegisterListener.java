package net.galvelix.service.listener;

/**
 * Result of registering a user.
 */
public interface RegisterListener {

	/** @param uid the new user's id */
	void onRegisterSuccess(Long uid);

	void onFailure(String errMsg);
}
