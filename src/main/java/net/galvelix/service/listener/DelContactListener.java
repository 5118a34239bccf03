package net.galvelix.service.listener;

/**
 * Result of deleting a contact.
 */
public interface DelContactListener {

	void onDelContactSuccess();

	void onFailure(String errMsg);
}
