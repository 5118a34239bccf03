package net.galvelix.service.listener;

/**
 * Result of loading the user's groups; they are then in the caches.
 */
public interface LoadGroupListener {

	void onLoadGroupSuccess();

	void onFailure(String errMsg);
}
