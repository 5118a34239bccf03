package net.galvelix.service.listener;

/**
 * Result of adding or editing a contact group, personal group or department.
 */
public interface EditGroupListener {

	/** @param groupid the group's id: ugid for a contact group, dep_code otherwise */
	void onEditGroupSuccess(Long groupid);

	void onFailure(String errMsg);
}
