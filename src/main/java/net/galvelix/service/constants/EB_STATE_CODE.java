/*
 * Defines the status codes used for results and connection states, each pairing a numeric value
 * with a Chinese text, and offers two lookups from a raw int. Codes from 1001 upward form a
 * separate range whose texts are prompts about the local network and the server connection. Both
 * lookups scan values() in declaration order, because the numbers have gaps (11 to 15, 78 to 1001)
 * and cannot be found by ordinal.
 */
package net.galvelix.service.constants;

/**
 * @brief 网络状态定义信息
 */
public enum EB_STATE_CODE {
	EB_STATE_OK(0, "成功"),               //成功
	EB_STATE_ERROR(1, "其他错误"),        //错误
	/**
	 * Some texts carry a trailing space, as here, or a leading one, as for code 32; getMessage
	 * returns them unchanged.
	 */
	EB_STATE_NOT_AUTH_ERROR(2, "没有权限 "), //没有权限
	EB_STATE_ACC_PWD_ERROR(3, "帐号或密码错误"), //帐号或密码错误
	EB_STATE_NEED_RESEND(4, "需要重发数据"),  //需要重发数据
	EB_STATE_TIMEOUT_ERROR(5, "超时错误"),   //超时错误
	EB_STATE_EXIST_OFFLINE_MSG(6, "存在离线消息"), //存在离线消息
	EB_STATE_USER_OFFLINE(7, "用户离线状况 "),   //用户离线状况
	EB_STATE_USER_BUSY(8, "用户线路忙 "),       //用户线路忙 
	EB_STATE_USER_HANGUP(9, "用户挂断会话"),     //用户挂断会话
	EB_STATE_OAUTH_FORWARD(10, "OAUTH转发"),   //OAUTH转发
	EB_STATE_UNAUTH_ERROR(11, "未验证错误"),    //未验证错误
	EB_STATE_PARAMETER_ERROR(15, "参数错误"),  //参数错误
	EB_STATE_DATABASE_ERROR(16, "数据库操作错误 "),//数据库操作错误 
	EB_STATE_NEW_VERSION(17, "新版本"),        //新版本
	EB_STATE_ACCOUNT_NOT_EXIST(20, "帐号不存在"),    //帐号不存在
	EB_STATE_ACCOUNT_ALREADY_EXIST(21, "帐号已经存在"), //帐号已经存在
	EB_STATE_ACCOUNT_DISABLE_OFFCALL(22, "禁止离线会话"),//禁止离线会话
	EB_STATE_ACCOUNT_DISABLE_EXTCALL(23, "禁止外部会话"),//禁止外部会话
	EB_STATE_ENTERPRISE_ALREADY_EXIST(30, "公司名称已经存在"),   //公司名称已经存在
	EB_STATE_ENTERPRISE_NOT_EXIST(31, "没有公司信息（企业不存在）"),//没有公司信息（企业不存在）
	EB_STATE_DEP_NOT_EXIST(32, " 不存在群组（部门）"),       //不存在群组（部门）
	EB_STATE_EXIST_SUB_DEPARTMENT(33, "存在子部门"),         //存在子部门
	EB_STATE_DEP_ACC_ERROR(34, "群组或成员不存在 "),         //群组或成员不存在 
	EB_STATE_ENT_ACC_ERROR(35, "企业员工成员不存在 "),       //企业员工成员不存在 
	EB_STATE_CS_MAX_ERROR(36, "超过客服座席最大数量 "),   //超过客服座席最大数量 
	EB_STATE_NOT_CS_ERROR(37, "没有客服座席 "),           //没有客服座席 
	EB_STATE_EXCESS_QUOTA_ERROR(38, "超过最大流量配额"),  //超过最大流量配额
	EB_STATE_ENT_GROUP_ERROR(39, "加入企业部门失败"),    //加入企业部门失败
	EB_STATE_ONLINE_KEY_ERROR(40, "KEY错误"),        //KEY错误
	EB_STATE_UM_KEY_ERROR(41, "用户管理KEY错误"),   //用户管理KEY错误
	EB_STATE_CM_KEY_ERROR(42, "聊天服务KEY错误"),   //聊天服务KEY错误
	EB_STATE_DEVID_KEY_ERROR(43, "开发者帐号KEY错误"),  //开发者帐号KEY错误
	EB_STATE_APPID_KEY_ERROR(44, "应用ID KEY错误"),   //应用ID KEY错误
	EB_STATE_APP_ONLINE_KEY_TIMEOUT(45, "应用ID在线KEY超时，需要重新验证"), //应用ID在线KEY超时，需要重新验证
	EB_STATE_CALL_NOT_EXIST(50, "会话不存在"),            //会话不存在
	EB_STATE_CHAT_NOT_EXIST(51, "聊天不存在"),            //聊天不存在
	EB_STATE_MSG_NOT_EXIST(52, "消息不存在"),             //消息不存在
	EB_STATE_RES_NOT_EXIST(53, "资源不存在"),             //资源不存在
	EB_STATE_NOT_MEMBER_ERROR(54, "没有成员错误"),       //没有成员错误
	EB_STATE_ATTACHMENT_NOT_EXIST(55, "附件不存在"),      //附件不存在
	EB_STATE_FILE_NOT_EXIST(56, "文件不存在"),      //文件不存在
	EB_STATE_NO_UM_SERVER(60, "没有UM服务器"),       //没有UM服务器
	EB_STATE_NO_CM_SERVER(61, "没有CM服务器"),       //没有CM服务器
	EB_STATE_NO_VM_SERVER(62, "没有VM服务器"),       //没有VM服务器
	EB_STATE_NO_AP_SERVER(63, "没有应用服务器"),       //没有应用服务器
	EB_STATE_ENT_BLACKLIST(70, "企业黑名单用户"),      //企业黑名单用户
	EB_STATE_ANOTHER_ENT_ACCOUNT(71, "其他企业帐号"),   //其他企业帐号
	EB_STATE_MAX_CAPACITY_ERROR(72, "最大容量错误"),    //最大容量错误
	EB_STATE_NOT_SUPPORT_VERSION_ERROR(73, "不支持当前版本"),    //不支持当前版本
	EB_STATE_FORWARD_MSG(74, "转发消息"),
	EB_STATE_MAX_RETRY_ERROR(75, "错误次数太多，请稍候再试！"), // 错误次数太多，请稍候再试！
	EB_STATE_TOKEN_ERROR(76, "TOKEN错误"), // token错误
	EB_STATE_MAX_UG_ERROR(77, "超过最大分组数量"), // 超过最大分组数量
	EB_STATE_MAX_CONTACT_ERROR(78, "超过最大联系人数量"),  // 超过最大联系人数量
	
	/**
	 * The values jump to 1001 here, which keeps these connection prompts apart from codes 0 to 78.
	 */
	EB_STATE_OVERTIME(1001, "服务器访问超时！"),      //服务器访问超时
	EB_STATE_SENDFAILURE(1002, "网络发生异常，请检查！"),
	EB_STATE_REONLINE(1003, "正在重新登录，请稍候！"),
	EB_STATE_LOCALNONETWORK(1004, "网络无法连接，请检查设置！"),
	EB_STATE_SERVICENONETWORK(1005, "服务器无法连接，请检查设置！"),
	EB_STATE_OFFLINEONLINE(1006, "服务器已经连接，正在重新登录！"),
	EB_STATE_SERVICESTOP(1007, "服务器正在维护状态，成功后会自动登录！");
	
	private final int value;
	private final String msg;

	/**
	 * Each constant sets both fields once, and the enum has no setters.
	 */
	EB_STATE_CODE(int value, String msg) {
		this.value = value;
		this.msg = msg;
	}

	public int getValue() {
		return value;
	}
	
	public String getMessage() {
		return msg;
	}
	
	/**
	 * Returns the text of the first constant with this value, or the number itself as a string
	 * when none matches: 99 gives "99", and 5 gives the timeout text.
	 */
	public static String getMessage(int value){
		EB_STATE_CODE[] codes =values();
		for(EB_STATE_CODE code:codes){
			if(code.value==value){
				return code.msg;
			}
		}
		return String.valueOf(value);
	}
	
	/**
	 * Runs the same scan but returns the constant, or null for an unknown value such as 12, so
	 * callers must check for null before calling its methods.
	 */
	public static EB_STATE_CODE get(int value){
		EB_STATE_CODE[] codes =values();
		for(EB_STATE_CODE code:codes){
			if(code.value==value){
				return code;
			}
		}
		return null;
	}
}
