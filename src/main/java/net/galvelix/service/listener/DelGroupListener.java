package net.galvelix.service.listener;

/**
 * Result of deleting a contact group, personal group or department.
 */
public interface DelGroupListener {

	/**
	 * No id comes back; callers deleting several groups must tell the results apart themselves.
	 */
	void onDelGroupSuccess();

	void onFailure(String errMsg);
}
