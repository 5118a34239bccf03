package net.galvelix.service.constants;

/**
 * Values are the numeric message codes. The high byte groups them, for example 0x10x for groups,
 * 0x11x for line state and 0x14x for contacts.
 */
public enum EB_MSG_TYPE {
	EB_MSG_UNKNOWN(0x00), // 未知种类消息
	EB_MSG_RICH(0x01), // 丰富内容消息 
	EB_MSG_FILE(0x02), // 文件消息
	
	/**
	 * Gaps between the groups are intentional. Reusing a number would change how existing codes
	 * are decoded.
	 */
	EB_MSG_DELETE_GROUP(0x101), // 删除成员群
	EB_MSG_EXIT_GROUP(0x102), // 成员主动退出群
	EB_MSG_UPDATE_GROUP(0x103), // 更新群内容
	EB_MSG_REMOVE_GROUP(0x104), // 从群中剔除成员
	EB_MSG_CALL_2_GROUP(0x105), // 邀请加入群
	EB_MSG_ADD_2_GROUP(0x106), // 添加加入群
	EB_MSG_REQ_ADD_2_GROUP(0x107), // 请求加入群
	EB_MSG_REJECT_ADD_2_GROUP(0x108), // 拒绝加入群
	EB_MSG_INVITE_ADD_2_GROUP(0x109), // 群主动加入群
	
	EB_MSG_USER_LINE_STATE(0x111), // 用户线路状态信息
	EB_MSG_ONLINE_ANOTHER(0x112), // 另一个地方登录信息
	EB_MSG_USER_ONLINE_INCALL(0x113), // 用户在线上后，还在会话信息
	
	EB_MSG_USER_HEAD_CHANGE(0x121), // 头像更新
	EB_MSG_BROADCAST_MESSAGE(0x122), // 广播消息
	
	EB_MSG_DELETE_RESOURCE(0x131), // 删除资源信息
	
	EB_MSG_EMOTION_INFO(0x132), //需要更新自定义表情
	EB_MSG_SUBSCRIBE_FUNC_INFO(0x133), //需要更新订阅号列表
	EB_MSG_ENTGROUP_VER_INFO(0x134), //需要更新公司部门组织架构信息
	EB_MSG_MYGROUP_VER_INFO(0x135), //需要更新自定义分组和联系人信息
	EB_MSG_GROUP_MEMBER_LINESTATE(0x136), //组成员状态更新信息
	
	EB_MSG_REQ_ADD_CONTACT(0x141), // 申请添加自定义分组成员为联系人
	EB_MSG_ACCEPT_ADD_CONTACT(0x142), // 同意添加自定义分组成员为联系人
	EB_MSG_REJECT_ADD_CONTACT(0x143), // 拒绝添加自定义分组成员为联系人
	EB_MSG_DELETE_CONTACT(0x144) // 删除联系人
	;

	private final int value;

	EB_MSG_TYPE(int value) {
		this.value = value;
	}

	/**
	 * Returns the wire value. There is no reverse lookup here.
	 */
	public int getValue() {
		return value;
	}
	
}
