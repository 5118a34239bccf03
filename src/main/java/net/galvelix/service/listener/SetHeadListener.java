package net.galvelix.service.listener;

/**
 * Result of setting the user's head picture.
 */
public interface SetHeadListener {

	void onSetHeadSuccess();

	void onFailure(String errMsg);
}
