package net.galvelix.service.listener;

/**
 * Result of loading group members; the members are then in the caches.
 */
public interface LoadMemberListener {

	void onLoadMemberSuccess();

	void onFailure(String errMsg);
}
