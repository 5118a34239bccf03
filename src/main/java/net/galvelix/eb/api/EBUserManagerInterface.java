package net.galvelix.eb.api;

import net.galvelix.eb.callback.EBCallBack;

/**
 * The methods below take a callback that receives the result, so callers do not wait on a return
 * value.
 */
public interface EBUserManagerInterface extends EBBaseManagerInterface {
	/**
	 * Parameters pass through exactly as given; callers supply the uid and key of the current
	 * session.
	 */
	public void eb_u_reg(Long uid, String key, String loginname, Integer name,
			Integer sex, String age, String phone, Integer ename,
			Integer endformat, String dtime, String time, String extra,
			EBCallBack callback);

	public void eb_u_sinfo(Long uid, String key, String name, String sign,
			String email, String address, Integer sbinfo,
			Long time, EBCallBack callback);

	public void eb_u_shead(Long uid, String key,
			Long headsize, Long time, EBCallBack callback);

	/**
	 * Unlike most methods here, no key is passed; the session is identified by uid, serial and
	 * sid.
	 */
	public void eb_u_online(Long uid, int type, Long time, String serial,
			int sid, EBCallBack callback);

	public void eb_u_offline(Long uid, String sn, EBCallBack callback);

	public void eb_u_load(Long uid, String key, int loadType, int timeType,
			int loadFlag, Long time, int fid, EBCallBack callback);

	/**
	 * fuid is the calling user and tuid the user being called; the call_type values are defined by
	 * the server.
	 */
	public void eb_c_call(Long fuid, Long tuid, Long t_was_ent_id,
			Long acc_dep_code, Long acc_code, int call_type,
			EBCallBack callback);

	public void eb_c_enter(Long fuid, Long tuid, Long ttdid, String sn,
			EBCallBack callback);

	public void eb_c_ack(Long fuid, Long tuid, Integer result,
			EBCallBack callback);

	public void eb_c_hangup(Long fuid, int reason, Long tuid,
			EBCallBack callback);

	/**
	 * These methods identify the session by callid string rather than by user id.
	 */
	public void eb_v_request(String callid, Long tuid, Integer slaveNum,
			EBCallBack callback);

	public void eb_v_ack(String callid, Long tuid, Integer result,
			EBCallBack callback);

	public void eb_v_end(String callid, Long tuid, EBCallBack callback);

	public void eb_ug_edit(Long uid, String key, Long ugid, String name,
			EBCallBack callback);

	public void eb_ug_del(Long uid, String key, Long ugid, EBCallBack callback);

	public void eb_ug_load(Long uid, String key, int startnum, EBCallBack callback);

	public void eb_ab_edit(Long uid, String key, Long ab_id, Long ta_ab_id,
			Long ab_type, String ab_format, String ab_account_id,
			Long eb_owner_uid, String eb_nick_name, String mobile, String tel,
			String faxes, String email, String hkhyq_id, String groupnames,
			String my_remark, EBCallBack callback);

	/**
	 * return_sql is an int flag passed unchanged to the server.
	 */
	public void eb_ab_del(Long uid, String key, Long ab_id, Long tab_id,
			int return_sql, EBCallBack callback);
	//load 刷新用户的数据
	public void eb_ab_load(Long uid, String key, Long loadtime, Long uptime,
			int timeintervl, EBCallBack callback);

	public void eb_ent_edit(Long uid, String key, Long pid, String name,
			String description, String addr, String post, String tel,
			String fax, String email, EBCallBack callback);

	public void eb_dep_edit(Long uid, String key, Long eid, Long did,
			String name, Long pid, String code, String post, String tel,
			String fax, String email, String address,
			int CID, EBCallBack callback);

	public void eb_dep_del(Long uid, String key, Long did, EBCallBack callback);

	public void eb_emp_edit(Long uid, String key, Long eid, Long did,
			Long acc_id, String account, String pwd, Integer name, Integer sex,
			String age, Integer post, String pinyin, String phone,
			String email, String address, String acc_info, String acc_info2,
			int disable, Integer type, EBCallBack callback);

	public void eb_emp_del(Long uid, String key, Long acc_id, boolean enterpwd,
			EBCallBack callback);

	/**
	 * The int arguments are passed unchanged as request flags; their accepted values are set by
	 * the server.
	 */
	public void eb_ent_load(Long uid, String key, String name, Long ename,
			Long cid, Long fname, Long find_uid, int capacity, int order_old,
			int timetick, int get_old, int sub_eid, int get_top,int get_uid, EBCallBack callback);

	public void eb_fnav_load(Long uid, String key, Long fid,
			EBCallBack callback);

	public void eb_u_query(Long uid, String key, String query, EBCallBack callback);

	/**
	 * msgid is a primitive long, so a null id cannot be passed here.
	 */
	public void eb_u_mack(Long uid, String key, long msgid, int flagb,
			EBCallBack callback);

}
