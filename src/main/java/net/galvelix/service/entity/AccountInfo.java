/*
 * Holds the logged-on user's session as a mutable serializable bean: identity, the keys issued at
 * logon, server addresses, the setting and logon-type bit masks, and the head-picture resource
 * fields. The accessors do no checking, so nulls and any int pass through unchanged. Long fields
 * stay null and int fields stay 0 until set.
 */
package net.galvelix.service.entity;

import java.io.Serializable;

/**
 * The logged-on user, as eb_l_logon returns it. address is the user manager (UM) server;
 * logon_type, us_id, oauth_key and logonCenterAddr are set by the client.
 */
public class AccountInfo implements Serializable {

	/**
	 * Fixed so that serialized instances stay readable after compatible changes to the class;
	 * changing it makes earlier serialized forms fail to deserialize.
	 */
	private static final long serialVersionUID = -6614783370921165003L;

	private int id;
	private Long uid;
	private String account;
	private String user_name;
	private String description;
	/** UM 服务器地址 */
	private String address;
	private String online_key;
	private String acm_key;
	/** 上线会话编号 */
	private Long us_id;
	/** EB_LOGON_TYPE 位 */
	private int logon_type;
	/** EB_SETTING_VALUE 位 */
	private int setting;
	/** 默认名片（员工编号） */
	private Long default_emp;
	private String oauth_key;
	private String logonCenterAddr;
	private String http_address;
	private String func_url;
	private String group_msg_subid;
	private String find_app_subid;
	/** 头像资源编号 */
	private Long h_r_id;
	private String h_cm_server;
	private String h_cm_httpserver;

	/**
	 * Boxed, so this is null until set; unboxing it into a long before setUid has run throws
	 * NullPointerException.
	 */
	public Long getUid() {
		return uid;
	}

	public void setUid(Long uid) {
		this.uid = uid;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getUser_name() {
		return user_name;
	}

	public void setUser_name(String user_name) {
		this.user_name = user_name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getOnline_key() {
		return online_key;
	}

	public void setOnline_key(String online_key) {
		this.online_key = online_key;
	}

	public String getAcm_key() {
		return acm_key;
	}

	public void setAcm_key(String acm_key) {
		this.acm_key = acm_key;
	}

	public Long getUs_id() {
		return us_id;
	}

	public void setUs_id(Long us_id) {
		this.us_id = us_id;
	}

	public int getLogon_type() {
		return logon_type;
	}

	/**
	 * Replaces the whole mask. Test a kind with a bitwise AND: for example, 0x08 &
	 * LOGON_TYPE_VISITOR.getValue() is nonzero for a visitor logon, and 0x01 marks an e-mail
	 * logon.
	 */
	public void setLogon_type(int logon_type) {
		this.logon_type = logon_type;
	}

	public int getSetting() {
		return setting;
	}

	/**
	 * Stores the whole mask as given. For example, 0x05 sets EB_SETTING_ENABLE_OUTENT_CALL (0x01)
	 * and EB_SETTING_ENABLE_USER_CALL (0x04) and clears every other bit. To change one bit, read
	 * getSetting(), OR in or AND out that bit, and store the result.
	 */
	public void setSetting(int setting) {
		this.setting = setting;
	}

	public Long getDefault_emp() {
		return default_emp;
	}

	public void setDefault_emp(Long default_emp) {
		this.default_emp = default_emp;
	}

	public String getOauth_key() {
		return oauth_key;
	}

	public void setOauth_key(String oauth_key) {
		this.oauth_key = oauth_key;
	}

	public String getLogonCenterAddr() {
		return logonCenterAddr;
	}

	public void setLogonCenterAddr(String logonCenterAddr) {
		this.logonCenterAddr = logonCenterAddr;
	}

	public String getHttp_address() {
		return http_address;
	}

	public void setHttp_address(String http_address) {
		this.http_address = http_address;
	}

	public String getFunc_url() {
		return func_url;
	}

	public void setFunc_url(String func_url) {
		this.func_url = func_url;
	}

	public String getGroup_msg_subid() {
		return group_msg_subid;
	}

	public void setGroup_msg_subid(String group_msg_subid) {
		this.group_msg_subid = group_msg_subid;
	}

	public String getFind_app_subid() {
		return find_app_subid;
	}

	public void setFind_app_subid(String find_app_subid) {
		this.find_app_subid = find_app_subid;
	}

	public Long getH_r_id() {
		return h_r_id;
	}

	public void setH_r_id(Long h_r_id) {
		this.h_r_id = h_r_id;
	}

	public String getH_cm_server() {
		return h_cm_server;
	}

	public void setH_cm_server(String h_cm_server) {
		this.h_cm_server = h_cm_server;
	}

	public String getH_cm_httpserver() {
		return h_cm_httpserver;
	}

	public void setH_cm_httpserver(String h_cm_httpserver) {
		this.h_cm_httpserver = h_cm_httpserver;
	}
}
