/*
 * Declares client calls, none of which returns a value; every method takes an EBCallBack as its
 * last parameter. Most calls carry the user's uid and online_key. The eb_c_ methods instead name
 * the user by from_uid, and the eb_v_ methods name the sender by a String from. Boxed parameters
 * such as Long and Integer can be passed as null, whereas int, long and boolean parameters always
 * carry a value.
 */
package net.galvelix.eb.api;

import net.galvelix.eb.callback.EBCallBack;

public interface EBUserManagerInterface extends EBBaseManagerInterface {
	/**
	 * Parameters pass through exactly as given; callers supply the application's id and password
	 * (app_id, app_ok).
	 */
	public void eb_u_reg(Long app_id, String app_ok, String account, Integer resend_reg_mail,
			Integer enc_pwd, String pwd, String user_ext, Integer gender,
			Integer birthday, String address, String user_name, String ent_name,
			EBCallBack callback);

	/**
	 * All value parameters here are reference types, so any of them, including setting and
	 * default_emp, can be passed as null.
	 */
	public void eb_u_sinfo(Long uid, String online_key, String user_name, String desc,
			String passwd, String oldpasswd, Integer setting,
			Long default_emp, EBCallBack callback);

	public void eb_u_shead(Long uid, String online_key,
			Long dep_code, Long res_id, EBCallBack callback);

	/**
	 * type and state are primitive ints and must always be given, unlike us_id and uid, which are
	 * Longs.
	 */
	public void eb_u_online(Long us_id, int type, Long uid, String online_key,
			int state, EBCallBack callback);

	public void eb_u_offline(Long uid, String online_key, EBCallBack callback);

	/**
	 * The four load_ flags are primitive ints while load_ols_gid is a Long, so only the group id
	 * can be left null.
	 */
	public void eb_u_load(Long uid, String online_key, int load_subfunc, int load_msg,
			int load_groupver, Long load_ols_gid, int load_ols_con, EBCallBack callback);

	/**
	 * from_uid is the calling user and to_uid the user being called; the c2d values are defined by
	 * the server.
	 */
	public void eb_c_call(Long from_uid, Long to_uid, Long dep_code,
			Long old_cid, Long call_id, int c2d,
			EBCallBack callback);

	/**
	 * um_key is taken alongside the Long ids, and no online_key is passed to this call.
	 */
	public void eb_c_enter(Long from_uid, Long call_id, Long dep_code, String um_key,
			EBCallBack callback);

	public void eb_c_ack(Long from_uid, Long call_id, Integer ack_type,
			EBCallBack callback);

	/**
	 * hangup is a primitive int placed before call_id, so it always carries a value.
	 */
	public void eb_c_hangup(Long from_uid, int hangup, Long call_id,
			EBCallBack callback);

	/**
	 * These methods identify the sender by a String from rather than by a Long user id.
	 */
	public void eb_v_request(String from, Long call_id, Integer v_type,
			EBCallBack callback);

	public void eb_v_ack(String from, Long call_id, Integer ack_type,
			EBCallBack callback);

	public void eb_v_end(String from, Long call_id, EBCallBack callback);

	public void eb_ug_edit(Long uid, String online_key, Long ugid, String groupname,
			EBCallBack callback);

	public void eb_ug_del(Long uid, String online_key, Long ugid, EBCallBack callback);

	public void eb_ug_load(Long uid, String online_key, int offset, EBCallBack callback);

	/**
	 * phone is a Long while tel and fax are Strings, so a number with a leading zero or a plus
	 * sign cannot be held in phone.
	 */
	public void eb_ab_edit(Long uid, String online_key, Long con_id, Long ugid,
			Long con_uid, String contact, String name,
			Long phone, String email, String address, String description,
			String company, String job_title, String fax, String tel,
			String url, EBCallBack callback);

	/**
	 * del_dest is an int flag passed unchanged to the server.
	 */
	public void eb_ab_del(Long uid, String online_key, Long con_id, Long con_uid,
			int del_dest, EBCallBack callback);
	//load 刷新用户的数据
	public void eb_ab_load(Long uid, String online_key, Long only_con_id, Long only_con_uid,
			int offset, EBCallBack callback);

	public void eb_ent_edit(Long uid, String online_key, Long ent_code, String ent_name,
			String phone, String fax, String email, String url,
			String address, String description, EBCallBack callback);

	public void eb_dep_edit(Long uid, String online_key, Long ent_code, Long dep_code,
			String dep_name, Long parent_code, String phone, String fax, String email,
			String url, String address, String description,
			int type, EBCallBack callback);

	public void eb_dep_del(Long uid, String online_key, Long dep_code, EBCallBack callback);

	/**
	 * need_emp_info is the only primitive here; gender, birthday, job_position and manager_level
	 * are Integers and may be null.
	 */
	public void eb_emp_edit(Long uid, String online_key, Long dep_code, Long emp_code,
			Long emp_uid, String emp_account, String username, Integer gender, Integer birthday,
			String job_title, Integer job_position, String cell_phone, String fax,
			String work_phone, String email, String address, String description,
			int need_emp_info, Integer manager_level, EBCallBack callback);

	/**
	 * delete_account is a primitive boolean, so it has to be given explicitly.
	 */
	public void eb_emp_del(Long uid, String online_key, Long emp_code, boolean delete_account,
			EBCallBack callback);

	/**
	 * The offsets and load_ flags are primitive ints, while search_key and the id filters are
	 * reference types that can be null.
	 */
	public void eb_ent_load(Long uid, String online_key, String search_key, Long dep_code,
			Long ent_code, Long emp_code, Long emp_uid, int ent_dep_offset, int my_dep_offset,
			int emp_offset, int load_emp, int load_image, int load_ent_dep,int load_my_group, EBCallBack callback);

	public void eb_fnav_load(Long uid, String online_key, Long func_id,
			EBCallBack callback);

	public void eb_u_query(Long uid, String online_key, String q_account_info, EBCallBack callback);

	/**
	 * msg_id is a primitive long, so a null id cannot be passed here.
	 */
	public void eb_u_mack(Long uid, String online_key, long msg_id, int ack_type,
			EBCallBack callback);

}
