package net.galvelix.service.listener;

import java.util.List;

import net.galvelix.service.entity.MemberInfo;

/**
 * Result of searching users by a key word.
 */
public interface SearchMemberListener {

	void onSearchMemberSuccess(List<MemberInfo> members);

	void onFailure(String errMsg);
}
