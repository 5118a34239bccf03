package net.galvelix.service.listener;

import net.galvelix.service.entity.MemberInfo;

/**
 * Result of adding a user to a personal group (called once per group and user).
 */
public interface AddToPersonGroupListener {

	/** @param member the new group member (its dep_code is the group) */
	void onAddToPersonGroupSuccess(MemberInfo member);

	/**
	 * Only a message comes back, with no group or user to tell which add failed.
	 */
	void onFailure(String errMsg);
}
