package net.galvelix.service.constants;

/**
 * Bits of a user's setting (AccountInfo.getSetting()): which callers may call the user and whose
 * calls are accepted without asking.
 */
public enum EB_SETTING_VALUE {
	/**
	 * One bit each, and a setting ORs them: for example 0x01 | 0x02 = 0x03 lets external
	 * enterprise users call and accepts them automatically.
	 */
	EB_SETTING_ENABLE_OUTENT_CALL(0x01), // 允许外部企业用户呼叫
	EB_SETTING_AUTO_OUTENT_ACCEPT(0x02), // 自动接受外部企业用户呼叫
	EB_SETTING_ENABLE_USER_CALL(0x04), // 允许注册用户呼叫
	EB_SETTING_AUTO_USER_ACCEPT(0x08), // 自动接受注册用户呼叫
	EB_SETTING_ENABLE_VISITOR_CALL(0x10), // 允许游客呼叫
	EB_SETTING_AUTO_VISITOR_ACCEPT(0x20), // 自动接受游客呼叫
	EB_SETTING_AUTO_CONTACT_ACCEPT(0x40); // 自动接受所有呼叫

	private final int value;

	EB_SETTING_VALUE(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
