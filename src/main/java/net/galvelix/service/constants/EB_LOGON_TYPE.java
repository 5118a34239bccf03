package net.galvelix.service.constants;

/**
 * Logon types, used as bits: the type of eb_l_logon. An application authenticates with
 * EB_LOGON_TYPE_APPID; a user logs on with EB_LOGON_TYPE_EMAIL and an account, or with
 * LOGON_TYPE_VISITOR and no account.
 */
public enum EB_LOGON_TYPE {
	/**
	 * Single bits, with 0x02 unassigned here. Test a type with (type & getValue()) != 0.
	 */
	EB_LOGON_TYPE_EMAIL(0x01), // 帐号（邮箱）登录
	EB_LOGON_TYPE_APPID(0x04), // 应用验证
	LOGON_TYPE_VISITOR(0x08); // 游客登录

	private final int value;

	EB_LOGON_TYPE(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
