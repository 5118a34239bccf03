package net.galvelix.service.entity;

import java.io.Serializable;

/**
 * The authenticated application, as the application logon (eb_l_logon with EB_LOGON_TYPE_APPID)
 * returns it; app_id and pwd (the app key) are set by the client.
 */
public class AppAccountInfo implements Serializable {

	/**
	 * Keep this value while serialized instances must still be read; a new one makes them fail to
	 * deserialize.
	 */
	private static final long serialVersionUID = 3092217845114470813L;

	private int id;
	private Long app_id;
	/** 应用在线 KEY */
	private String app_online_key;
	/** 应用密钥 */
	private String pwd;
	/** 部署编号 */
	private Long deploy_id;
	/** 帐号前缀 */
	private String account_prefix;
	/** 2 表示不保存聊天记录 */
	private int save_conversations;

	public Long getApp_id() {
		return app_id;
	}

	public void setApp_id(Long app_id) {
		this.app_id = app_id;
	}

	public String getApp_online_key() {
		return app_online_key;
	}

	public void setApp_online_key(String app_online_key) {
		this.app_online_key = app_online_key;
	}

	public String getPwd() {
		return pwd;
	}

	public void setPwd(String pwd) {
		this.pwd = pwd;
	}

	public Long getDeploy_id() {
		return deploy_id;
	}

	public void setDeploy_id(Long deploy_id) {
		this.deploy_id = deploy_id;
	}

	public String getAccount_prefix() {
		return account_prefix;
	}

	public void setAccount_prefix(String account_prefix) {
		this.account_prefix = account_prefix;
	}

	/**
	 * 0 when never set, while 2 turns off saving chat records.
	 */
	public int getSave_conversations() {
		return save_conversations;
	}

	public void setSave_conversations(int save_conversations) {
		this.save_conversations = save_conversations;
	}
}
