package net.galvelix.service.listener;

/**
 * Result of logging out (the caches are cleared either way).
 */
public interface LogoutListener {

	void onLogout();

	void onFailure(String errMsg);
}
