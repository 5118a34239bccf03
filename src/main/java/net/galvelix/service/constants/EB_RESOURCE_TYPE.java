package net.galvelix.service.constants;

/**
 * Kind of a resource, as Resource.getRes_type(), which holds the ordinal: the order of the
 * constants must stay as it is.
 */
public enum EB_RESOURCE_TYPE {
	/**
	 * Ordinal 0, so a res_type of 0 reads as unknown.
	 */
	EB_RESOURCE_UNKNOWN, // 未知
	EB_RESOURCE_HEAD, // 头像
	EB_RESOURCE_EMOTION, // 表情
	EB_RESOURCE_FILE // 文件
}
