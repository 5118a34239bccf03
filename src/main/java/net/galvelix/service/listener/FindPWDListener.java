package net.galvelix.service.listener;

/**
 * Result of asking for a forgotten password.
 */
public interface FindPWDListener {

	void onFindPWDSuccess();

	void onFailure(String errMsg);
}
