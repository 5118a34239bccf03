package net.galvelix.service.listener;

/**
 * Result of loading contacts; they are then in the caches.
 */
public interface LoadContactListener {

	void onLoadContactSuccess();

	void onFailure(String errMsg);
}
