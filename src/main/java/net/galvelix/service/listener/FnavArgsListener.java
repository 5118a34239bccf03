package net.galvelix.service.listener;

/**
 * Result of building a function address with the user's arguments.
 */
public interface FnavArgsListener {

	void onFnavArgsSuccess(String url);

	void onFailure(String errMsg);
}
