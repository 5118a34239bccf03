package net.galvelix.service.listener;

/**
 * Result of removing a member from a group.
 */
public interface DelMemberListener {

	/**
	 * No member comes back; callers removing several must tell the results apart themselves.
	 */
	void onDelMemberSuccess();

	void onFailure(String errMsg);
}
