package net.galvelix.service.constants;

/**
 * Kind of a group (the type of eb_dep_edit and GroupInfo.getType()).
 */
public enum EB_GROUP_TYPE {
	/**
	 * No constant has value 1, so compare getValue(), not ordinal().
	 */
	EB_GROUP_TYPE_DEPARTMENT(0), // 企业部门
	EB_GROUP_TYPE_GROUP(2), // 个人群组
	EB_GROUP_TYPE_TEMP(3); // 临时讨论组

	private final int value;

	EB_GROUP_TYPE(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
