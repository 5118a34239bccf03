package net.galvelix.service.listener;

/**
 * Result of authenticating the application.
 */
public interface InitAppKeyListener {

	void onInitAppKeySuccess();

	void onFailure(String errMsg);
}
