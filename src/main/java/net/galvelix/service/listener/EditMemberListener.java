package net.galvelix.service.listener;

import net.galvelix.service.entity.MemberInfo;

/**
 * Result of adding, editing or moving an employee.
 */
public interface EditMemberListener {

	void onEditMemberSuccess(MemberInfo member);

	void onFailure(String errMsg);
}
