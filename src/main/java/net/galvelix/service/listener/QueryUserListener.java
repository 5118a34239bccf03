package net.galvelix.service.listener;

import net.galvelix.service.entity.MemberInfo;

/**
 * Result of loading an account's default card.
 */
public interface QueryUserListener {

	/** @param member the account's default card */
	void onQueryUserSuccess(MemberInfo member);

	void onFailure(String errMsg);
}
