/*
 * Builds and sends user, call, video, contact, group, enterprise, department and employee requests
 * as key/value parameter messages. Every method follows the same sequence on the inherited
 * clientService: it gets a default SendData for one EB_CALL_SIGN, attaches the caller's callback
 * to it, adds PvParam pairs and then sends it. No method returns a result, so any response is seen
 * only through the EBCallBack passed in. Optional arguments are handled in one of three ways, per
 * parameter: omitted when null, replaced by 0 when null, or added as given whatever their value.
 */
package net.galvelix.eb.api;

import net.galvelix.eb.callback.EBCallBack;
import net.galvelix.eb.constants.EB_CALL_SIGN;
import net.galvelix.sotp.entity.PvParam;
import net.galvelix.sotp.entity.SendData;

import org.apache.commons.lang3.StringUtils;

/**
 * Stateless apart from the base class, so each call builds a fresh SendData and calls never share
 * a message.
 */
public class EBUserManager extends EBBaseManager implements EBUserManagerInterface {

	/**
	 * The address is handed straight to EBBaseManager, which supplies the clientService used by
	 * every method below.
	 */
	public EBUserManager(String addr) {
		super(addr);
	}

	/**
	 * Registers an account: app_id, app_ok and pwd are always added, while the other fields are
	 * added only when present.
	 */
	@Override
	public void eb_u_reg(Long app_id,String app_ok, String account,Integer resend_reg_mail,Integer enc_pwd, 
			String pwd,String user_ext,Integer gender,Integer birthday,String address,
			String user_name,String ent_name,EBCallBack callback) {
		
		// Every method starts by asking clientService for a message already tagged with its call
		// sign, and the callback is attached to that message before any parameter is added or send
		// runs.
		SendData data = clientService.getDefaultSendData(EB_CALL_SIGN.EB_SIGN_U_REG);
		clientService.addCallBack(data, callback);
		data.addPv(new PvParam("app_id",app_id));
		data.addPv(new PvParam("app_ok",app_ok));
		// A null resend_reg_mail is sent as 0 rather than dropped, so the key is always present;
		// for example, null gives "resend-reg-mail"=0 and 1 gives "resend-reg-mail"=1.
		if(resend_reg_mail!=null)
			data.addPv(new PvParam("resend-reg-mail",resend_reg_mail));
		else
			data.addPv(new PvParam("resend-reg-mail",0));
		if(account!=null)
			data.addPv(new PvParam("account",account));
		// enc_pwd follows the same rule: null becomes "enc-pwd"=0, so the pwd value added next is
		// always paired with an explicit flag.
		if(enc_pwd!=null)
			data.addPv(new PvParam("enc-pwd",enc_pwd));
		else
			data.addPv(new PvParam("enc-pwd",0));
		data.addPv(new PvParam("pwd", pwd));
		// The two name fields use isNotBlank, not a null check, so "" or "   " is left out;
		// user_ext and address below use only a null check, so an empty string is still sent.
		if(StringUtils.isNotBlank(user_name))
			data.addPv(new PvParam("user-name", user_name));
		if(StringUtils.isNotBlank(ent_name))
			data.addPv(new PvParam("ent-name", ent_name));
		if(user_ext!=null)
			data.addPv(new PvParam("user-ext",user_ext));
		if(gender!=null)
			data.addPv(new PvParam("gender",gender));
		if(birthday!=null)
			data.addPv(new PvParam("birthday",birthday));
		if(address!=null)
			data.addPv(new PvParam("address",address));
		clientService.send(data);
		
		
	}

	/**
	 * Updates the user's own profile. Only uid and online-key are required, and each other field
	 * is added only when non-null, so passing null leaves that field out of the request.
	 */
	@Override
	public void eb_u_sinfo(Long uid, String online_key,String user_name,
			String desc,String passwd,String oldpasswd,Integer setting,Long default_emp,EBCallBack callback) {
		
		SendData data = clientService.getDefaultSendData(EB_CALL_SIGN.EB_SIGN_U_SINFO);
		clientService.addCallBack(data, callback);
		data.addPv(new PvParam("uid", uid));
		data.addPv(new PvParam("online-key", online_key));
		if(user_name!=null)
			data.addPv(new PvParam("user-name", user_name));
		if(desc!=null)
			data.addPv(new PvParam("desc", desc));
		// The Java parameter names differ from the keys: passwd goes out as "pwd" and oldpasswd as
		// "old_pwd". Keys are sent exactly as written, mixing hyphens and underscores, so changing
		// one changes what the receiver sees.
		if(passwd!=null)
			data.addPv(new PvParam("pwd", passwd));
		if(oldpasswd!=null)
			data.addPv(new PvParam("old_pwd", oldpasswd));
		if(setting!=null)
			data.addPv(new PvParam("setting", setting));
		if(default_emp!=null)
			data.addPv(new PvParam("default_emp", default_emp));
		clientService.send(data);
		
	}

	/**
	 * Sends all four values with no null checks, so every key is always present, whatever was
	 * passed.
	 */
	@Override
	public void eb_u_shead(Long uid, String online_key,Long dep_code,
			Long res_id,EBCallBack callback) {
		SendData data = clientService.getDefaultSendData(EB_CALL_SIGN.EB_SIGN_U_SHEAD);
		clientService.addCallBack(data, callback);
		data.addPv(new PvParam("uid", uid));
		data.addPv(new PvParam("online-key", online_key));
		data.addPv(new PvParam("dep-code", dep_code));
		data.addPv(new PvParam("res-id", res_id));
		clientService.send(data);
	}

	/**
	 * Sends an online request. type and state are primitives and are always sent.
	 */
	@Override
	public void eb_u_online(Long us_id,int type, Long uid, String online_key,
			int state,EBCallBack callback) {
		SendData data = clientService.getDefaultSendData(EB_CALL_SIGN.EB_SIGN_U_ONLINE);
		clientService.addCallBack(data, callback);
		data.addPv(new PvParam("type",type));
		data.addPv(new PvParam("uid", uid));
		data.addPv(new PvParam("online-key", online_key));
		data.addPv(new PvParam("state", state));
		// us_id is included only when it is non-null and positive, so null, 0 or -5 all leave the
		// key out, while 12 gives "us_id"=12.
		if(us_id!=null&&us_id>0)
			data.addPv(new PvParam("us_id",us_id));
		clientService.send(data);
	}

	/**
	 * The shortest session request: only uid and online-key are sent.
	 */
	@Override
	public void eb_u_offline(Long uid, String online_key,EBCallBack callback) {
		SendData data = clientService.getDefaultSendData(EB_CALL_SIGN.EB_SIGN_U_OFFLINE);
		clientService.addCallBack(data, callback);
		data.addPv(new PvParam("uid", uid));
		data.addPv(new PvParam("online-key", online_key));
		clientService.send(data);
	}

	/**
	 * Requests loading of session data. All int flags are always sent, and only load_ols_gid is a
	 * boxed value.
	 */
	@Override
	public void eb_u_load(Long uid, String online_key, int load_subfunc,
			int load_msg, int load_groupver, Long load_ols_gid,
			int load_ols_con, EBCallBack callback) {
		SendData data = clientService.getDefaultSendData(EB_CALL_SIGN.EB_SIGN_U_LOAD);
		clientService.addCallBack(data, callback);
		data.addPv(new PvParam("uid", uid));
		data.addPv(new PvParam("online-key", online_key));
		data.addPv(new PvParam("load-subfunc", load_subfunc));
		data.addPv(new PvParam("load-groupver", load_groupver));
		data.addPv(new PvParam("load-msg", load_msg));
		// A null group id is sent as 0, so "load-ols-gid" is always present, just like the
		// primitive flags around it.
		if(load_ols_gid==null)
			data.addPv(new PvParam("load-ols-gid", 0));
		else
			data.addPv(new PvParam("load-ols-gid", load_ols_gid));
		// This key uses underscores while the other load keys use hyphens; it is sent exactly as
		// spelled.
		data.addPv(new PvParam("load_ols_con", load_ols_con));
		clientService.send(data);
	}

	/**
	 * Starts or continues a call from from_uid. Of the boxed ids, only from_uid is always added,
	 * and to_uid, dep_code, old_cid and call_id are dropped when null. The primitive c2d is always
	 * sent.
	 */
	@Override
	public void eb_c_call(Long from_uid, Long to_uid, Long dep_code,
			Long old_cid, Long call_id, int c2d,
			EBCallBack callback) {
		SendData data = clientService.getDefaultSendData(EB_CALL_SIGN.EB_SIGN_C_CALL);
		clientService.addCallBack(data, callback);
		data.addPv(new PvParam("from_uid", from_uid));
		if(to_uid!=null)
			data.addPv(new PvParam("to_uid", to_uid));
		if(dep_code!=null)
			data.addPv(new PvParam("dep-code", dep_code));
		if(old_cid!=null)
			data.addPv(new PvParam("old-cid", old_cid));
		if(call_id!=null)
			data.addPv(new PvParam("call-id", call_id));
		data.addPv(new PvParam("c2d", c2d));
		clientService.send(data);
	}

	/**
	 * Enters an existing call: call-id and um-key are always sent, and dep-code only when given.
	 */
	@Override
	public void eb_c_enter(Long from_uid, Long call_id,Long dep_code, String um_key,
			EBCallBack callback) {
		SendData data = clientService.getDefaultSendData(EB_CALL_SIGN.EB_SIGN_C_ENTER);
		clientService.addCallBack(data, callback);
		data.addPv(new PvParam("from_uid", from_uid));
		data.addPv(new PvParam("call-id", call_id));
		if(dep_code!=null)
			data.addPv(new PvParam("dep-code", dep_code));
		data.addPv(new PvParam("um-key", um_key));
		clientService.send(data);
	}

	/**
	 * Answers a call. ack_type is boxed but added without a null check, unlike the optional fields
	 * elsewhere.
	 */
	@Override
	public void eb_c_ack(Long from_uid, Long call_id,
			Integer ack_type,EBCallBack callback) {
		SendData data = clientService.getDefaultSendData(EB_CALL_SIGN.EB_SIGN_C_ACK);
		clientService.addCallBack(data, callback);
		data.addPv(new PvParam("from_uid", from_uid));
		data.addPv(new PvParam("call-id", call_id));
		data.addPv(new PvParam("ack-type", ack_type));
		clientService.send(data);
	}

	/**
	 * Ends a call. The hangup int is always sent along with the call id.
	 */
	@Override
	public void eb_c_hangup(Long from_uid, int hangup, Long call_id,
			EBCallBack callback) {
		SendData data = clientService.getDefaultSendData(EB_CALL_SIGN.EB_SIGN_C_HANGUP);
		clientService.addCallBack(data, callback);
		data.addPv(new PvParam("from_uid", from_uid));
		data.addPv(new PvParam("call-id", call_id));
		data.addPv(new PvParam("hangup", hangup));
		clientService.send(data);
	}

	/**
	 * The video methods identify the sender by a String "from" rather than the Long from_uid used
	 * by the call methods.
	 */
	@Override
	public void eb_v_request(String from, Long call_id, Integer v_type,
			EBCallBack callback) {
		SendData data = clientService.getDefaultSendData(EB_CALL_SIGN.EB_SIGN_V_REQUEST);
		clientService.addCallBack(data, callback);
		data.addPv(new PvParam("from", from));
		data.addPv(new PvParam("call-id", call_id));
		data.addPv(new PvParam("v-type", v_type));
		clientService.send(data);
	}

	/**
	 * Answers a video request with the same ack-type key used by eb_c_ack.
	 */
	@Override
	public void eb_v_ack(String from, Long call_id, Integer ack_type,
			EBCallBack callback) {
		SendData data = clientService.getDefaultSendData(EB_CALL_SIGN.EB_SIGN_V_ACK);
		clientService.addCallBack(data, callback);
		data.addPv(new PvParam("from", from));
		data.addPv(new PvParam("call-id", call_id));
		data.addPv(new PvParam("ack-type", ack_type));
		clientService.send(data);
	}

	/**
	 * Ends video for a call, sending just the sender and call-id.
	 */
	@Override
	public void eb_v_end(String from, Long call_id, 
			EBCallBack callback) {
		SendData data = clientService.getDefaultSendData(EB_CALL_SIGN.EB_SIGN_V_END);
		clientService.addCallBack(data, callback);
		data.addPv(new PvParam("from", from));
		data.addPv(new PvParam("call-id", call_id));
		clientService.send(data);
	}

	/**
	 * Creates or edits a contact. Only uid and online-key are always sent, and each of the other
	 * fourteen fields is added only when non-null.
	 */
	@Override
	public void eb_ab_edit(Long uid, String online_key,
			Long con_id, Long ugid, Long con_uid, String contact, String name,
			Long phone, String email, String address, String description,
			String company, String job_title, String fax, String tel,
			String url,EBCallBack callback) {
		SendData data = clientService.getDefaultSendData(EB_CALL_SIGN.EB_SIGN_AB_EDIT);
		clientService.addCallBack(data, callback);
		data.addPv(new PvParam("uid", uid));
		data.addPv(new PvParam("online-key", online_key));
		// Because null fields are omitted, not sent empty, a null argument here is a different
		// request from an empty string, which is still added.
		if(con_id!=null)
			data.addPv(new PvParam("con_id", con_id));
		if(ugid!=null)
			data.addPv(new PvParam("ugid", ugid));
		if(con_uid!=null)
			data.addPv(new PvParam("con_uid", con_uid));
		if(contact!=null)
			data.addPv(new PvParam("contact", contact));
		if(name!=null)
			data.addPv(new PvParam("name", name));
		if(phone!=null)
			data.addPv(new PvParam("phone", phone));
		if(email!=null)
			data.addPv(new PvParam("email", email));
		if(address!=null)
			data.addPv(new PvParam("address", address));
		if(description!=null)
			data.addPv(new PvParam("description", description));
		if(company!=null)
			data.addPv(new PvParam("company", company));
		if(job_title!=null)
			data.addPv(new PvParam("job_title", job_title));
		if(fax!=null)
			data.addPv(new PvParam("fax", fax));
		if(tel!=null)
			data.addPv(new PvParam("tel", tel));
		if(url!=null)
			data.addPv(new PvParam("url", url));
		clientService.send(data);
	}

	/**
	 * Deletes a contact chosen by con_id and/or con_uid, each sent only when non-null. del_dest is
	 * always sent.
	 */
	@Override
	public void eb_ab_del(Long uid, String online_key,
			Long con_id, Long con_uid, int del_dest,
			EBCallBack callback) {
		SendData data = clientService.getDefaultSendData(EB_CALL_SIGN.EB_SIGN_AB_DEL);
		clientService.addCallBack(data, callback);
		data.addPv(new PvParam("uid", uid));
		data.addPv(new PvParam("online-key", online_key));
		if(con_id!=null)
			data.addPv(new PvParam("con_id", con_id));
		if(con_uid!=null)
			data.addPv(new PvParam("con_uid", con_uid));
		data.addPv(new PvParam("del_dest", del_dest));
		clientService.send(data);
	}

	/**
	 * Loads contacts. Both filters become 0 when null, so the request always carries both keys;
	 * for example, (null, 42) gives only_con_id=0 and only_con_uid=42.
	 */
	@Override
	public void eb_ab_load(Long uid, String online_key,
			Long only_con_id, Long only_con_uid, int offset, 
			EBCallBack callback) {
		SendData data = clientService.getDefaultSendData(EB_CALL_SIGN.EB_SIGN_AB_LOAD);
		clientService.addCallBack(data, callback);
		data.addPv(new PvParam("uid", uid));
		data.addPv(new PvParam("online-key", online_key));
		if(only_con_id ==null )
			data.addPv(new PvParam("only_con_id", 0));
		else
			data.addPv(new PvParam("only_con_id", only_con_id));
		if(only_con_uid ==null)
			data.addPv(new PvParam("only_con_uid", 0));
		else
			data.addPv(new PvParam("only_con_uid", only_con_uid));
		data.addPv(new PvParam("offset", offset));
		clientService.send(data);
	}

	/**
	 * Edits enterprise details. ent_code and ent_name are always added even if null, while the
	 * contact fields are optional.
	 */
	@Override
	public void eb_ent_edit(Long uid, String online_key,
			Long ent_code, String ent_name, String phone,String fax, String email,
			String url, String address, String description,
			EBCallBack callback) {
		SendData data = clientService.getDefaultSendData(EB_CALL_SIGN.EB_SIGN_ENT_EDIT);
		clientService.addCallBack(data, callback);
		data.addPv(new PvParam("uid", uid));
		data.addPv(new PvParam("online-key", online_key));
		data.addPv(new PvParam("ent_code", ent_code));
		data.addPv(new PvParam("ent_name", ent_name));
		if(phone!=null)
			data.addPv(new PvParam("phone", phone));
		if(fax!=null)
			data.addPv(new PvParam("fax", fax));
		if(email!=null)
			data.addPv(new PvParam("email", email));
		if(url!=null)
			data.addPv(new PvParam("url", url));
		if(address!=null)
			data.addPv(new PvParam("address", address));
		if(description!=null)
			data.addPv(new PvParam("description", description));
		clientService.send(data);
	}

	/**
	 * Creates or edits a department; the type int is always sent, at the end of the parameter
	 * list.
	 */
	@Override
	public void eb_dep_edit(Long uid, String online_key,
			Long ent_code,Long dep_code,String dep_name, Long parent_code,
			String phone,String fax, String email, String url,
			String address, String description, int type,
			EBCallBack callback) {
		
		SendData data = clientService.getDefaultSendData(EB_CALL_SIGN.EB_SIGN_DEP_EDIT);
		clientService.addCallBack(data, callback);
		data.addPv(new PvParam("uid", uid));
		data.addPv(new PvParam("online-key", online_key));
		// Null ent_code and dep_code are sent as 0, so both keys are always present. parent_code,
		// by contrast, is omitted when null.
		if(ent_code!=null)
			data.addPv(new PvParam("ent_code", ent_code));
		else
			data.addPv(new PvParam("ent_code", 0));
		if(dep_code!=null)
			data.addPv(new PvParam("dep_code", dep_code));
		else
			data.addPv(new PvParam("dep_code", 0));
		// dep_name has no null check and is always added.
		data.addPv(new PvParam("dep_name", dep_name));
		if(parent_code!=null)
			data.addPv(new PvParam("parent_code", parent_code));
		if(phone!=null)
			data.addPv(new PvParam("phone", phone));
		if(fax!=null)
			data.addPv(new PvParam("fax", fax));
		if(email!=null)
			data.addPv(new PvParam("email", email));
		if(url!=null)
			data.addPv(new PvParam("url", url));
		if(address!=null)
			data.addPv(new PvParam("address", address));
		if(description!=null)
			data.addPv(new PvParam("description", description));
		data.addPv(new PvParam("type", type));
		clientService.send(data);
		
	}

	/**
	 * Deletes a department by dep_code, which is added without a null check.
	 */
	@Override
	public void eb_dep_del(Long uid, String online_key,
			Long dep_code, EBCallBack callback) {
		SendData data = clientService.getDefaultSendData(EB_CALL_SIGN.EB_SIGN_DEP_DEL);
		clientService.addCallBack(data, callback);
		data.addPv(new PvParam("uid", uid));
		data.addPv(new PvParam("online-key", online_key));
		data.addPv(new PvParam("dep_code", dep_code));
		clientService.send(data);
	}

	/**
	 * Creates or edits an employee. uid, online-key, dep_code and need_emp_info are always sent,
	 * and every other field only when non-null.
	 */
	@Override
	public void eb_emp_edit(Long uid,
			String online_key, Long dep_code, Long emp_code, Long emp_uid,
			String emp_account, String username, Integer gender,
			Integer birthday, String job_title, Integer job_position,
			String cell_phone, String fax, String work_phone, String email,
			String address, String description, int need_emp_info,Integer manager_level,
			EBCallBack callback) {
		
		SendData data = clientService.getDefaultSendData(EB_CALL_SIGN.EB_SIGN_EMP_EDIT);
		clientService.addCallBack(data, callback);
		data.addPv(new PvParam("uid", uid));
		data.addPv(new PvParam("online-key", online_key));
		data.addPv(new PvParam("dep_code", dep_code));
		if(emp_code!=null)
			data.addPv(new PvParam("emp_code", emp_code));
		if(emp_uid!=null)
			data.addPv(new PvParam("emp_uid", emp_uid));
		if(emp_account!=null)
			data.addPv(new PvParam("emp_account", emp_account));
		if(username!=null)
			data.addPv(new PvParam("username", username));
		if(gender!=null)
			data.addPv(new PvParam("gender", gender));
		if(birthday!=null)
			data.addPv(new PvParam("birthday", birthday));
		if(job_title!=null)
			data.addPv(new PvParam("job_title", job_title));
		if(job_position!=null)
			data.addPv(new PvParam("job_position", job_position));
		if(cell_phone!=null)
			data.addPv(new PvParam("cell_phone", cell_phone));
		if(fax!=null)
			data.addPv(new PvParam("fax", fax));
		if(work_phone!=null)
			data.addPv(new PvParam("work_phone", work_phone));
		if(email!=null)
			data.addPv(new PvParam("email", email));
		if(address!=null)
			data.addPv(new PvParam("address", address));
		if(description!=null)
			data.addPv(new PvParam("description", description));
		// need_emp_info is a primitive and is always present, placed just before the optional
		// manager_level.
		data.addPv(new PvParam("need_emp_info", need_emp_info));
		if(manager_level!=null)
			data.addPv(new PvParam("manager_level", manager_level));
		clientService.send(data);
		
		
	}

	/**
	 * Deletes an employee. The boolean delete_account is passed to PvParam as is and is always
	 * sent.
	 */
	@Override
	public void eb_emp_del(Long uid,
			String online_key, Long emp_code, boolean delete_account,
			EBCallBack callback) {
		SendData data = clientService.getDefaultSendData(EB_CALL_SIGN.EB_SIGN_EMP_DEL);
		clientService.addCallBack(data, callback);
		data.addPv(new PvParam("uid", uid));
		data.addPv(new PvParam("online-key", online_key));
		data.addPv(new PvParam("emp_code", emp_code));
		data.addPv(new PvParam("delete_account", delete_account));
		clientService.send(data);
		
	}

	/**
	 * Loads enterprise, department and employee data. The five boxed filters are each dropped when
	 * null, while the three offsets and four load flags are always sent.
	 */
	@Override
	public void eb_ent_load(Long uid, String online_key,
			String search_key, Long dep_code, Long ent_code, Long emp_code,
			Long emp_uid, int ent_dep_offset, int my_dep_offset,
			int emp_offset, int load_emp, int load_image, int load_ent_dep,
			int load_my_group, EBCallBack callback) {
		
		SendData data = clientService.getDefaultSendData(EB_CALL_SIGN.EB_SIGN_ENT_LOAD);
		clientService.addCallBack(data, callback);
		data.addPv(new PvParam("uid", uid));
		data.addPv(new PvParam("online-key", online_key));
		if(search_key!=null)
			data.addPv(new PvParam("search-key", search_key));
		if(dep_code!=null)
			data.addPv(new PvParam("dep-code", dep_code));
		if(emp_code!=null)
			data.addPv(new PvParam("emp-code", emp_code));
		if(emp_uid!=null)
			data.addPv(new PvParam("emp-uid", emp_uid));
		if(ent_code!=null)
			data.addPv(new PvParam("ent-code", ent_code));
		// These int values are always added even when 0, so the receiver gets every offset and
		// flag on every call.
		data.addPv(new PvParam("ent-dep-offset", ent_dep_offset));
		data.addPv(new PvParam("my-dep-offset", my_dep_offset));
		data.addPv(new PvParam("emp-offset", emp_offset));
		data.addPv(new PvParam("load-emp", load_emp));
		data.addPv(new PvParam("load-image",load_image));
		data.addPv(new PvParam("load-ent-dep", load_ent_dep));
		data.addPv(new PvParam("load-my-group", load_my_group));
		clientService.send(data);
		
	}

	/**
	 * Loads a function navigation entry. The func_id argument goes out under the key "sub-id".
	 */
	@Override
	public void eb_fnav_load(Long uid, String online_key, Long func_id,
			EBCallBack callback) {
		SendData data = clientService.getDefaultSendData(EB_CALL_SIGN.EB_SIGN_FNAV_LOAD);
		clientService.addCallBack(data, callback);
		data.addPv(new PvParam("uid", uid));
		data.addPv(new PvParam("online-key", online_key));
		data.addPv(new PvParam("sub-id", func_id));
		clientService.send(data);
	}

	/**
	 * Queries account information. q_account_info is added without a null check.
	 */
	@Override
	public void eb_u_query(Long uid, String online_key,
			String q_account_info, EBCallBack callback) {
		
		SendData data = clientService.getDefaultSendData(EB_CALL_SIGN.EB_SIGN_U_QUERY);
		clientService.addCallBack(data, callback);
		data.addPv(new PvParam("uid", uid));
		data.addPv(new PvParam("online-key", online_key));
		data.addPv(new PvParam("q-account-info", q_account_info));
		clientService.send(data);
		
	}

	/**
	 * Acknowledges a message. msg_id is a primitive long here, so it can never be null, unlike the
	 * boxed ids in other methods.
	 */
	@Override
	public void eb_u_mack(Long uid, String online_key, long msg_id,
			int ack_type, EBCallBack callback) {
		
		SendData data = clientService.getDefaultSendData(EB_CALL_SIGN.EB_SIGN_U_MACK);
		clientService.addCallBack(data, callback);
		data.addPv(new PvParam("uid", uid));
		data.addPv(new PvParam("online-key", online_key));
		data.addPv(new PvParam("msg_id", msg_id));
		data.addPv(new PvParam("ack-type", ack_type));
		clientService.send(data);
		
	}

	/**
	 * Creates or edits a group: a null ugid is sent as 0, while a given ugid is passed through as
	 * is, for example 7 gives "ugid"=7.
	 */
	@Override
	public void eb_ug_edit(Long uid, String online_key, Long ugid,
			String groupname, EBCallBack callback) {
		
		SendData data = clientService.getDefaultSendData(EB_CALL_SIGN.EB_SIGN_UG_EDIT);
		clientService.addCallBack(data, callback);
		data.addPv(new PvParam("uid", uid));
		data.addPv(new PvParam("online-key", online_key));
		if(ugid==null)
			data.addPv(new PvParam("ugid", 0));
		else
			data.addPv(new PvParam("ugid", ugid));
		data.addPv(new PvParam("groupname", groupname));
		clientService.send(data);	
		
	}

	/**
	 * Deletes a group. The ugid is added without a null check, unlike in eb_ug_edit above.
	 */
	@Override
	public void eb_ug_del(Long uid, String online_key, Long ugid,
			EBCallBack callback) {
		
		SendData data = clientService.getDefaultSendData(EB_CALL_SIGN.EB_SIGN_UG_DEL);
		clientService.addCallBack(data, callback);
		data.addPv(new PvParam("uid", uid));
		data.addPv(new PvParam("online-key", online_key));
		data.addPv(new PvParam("ugid", ugid));
		clientService.send(data);
		
	}

	/**
	 * Loads groups from the given offset. There are no optional fields, so the request always has
	 * exactly uid, online-key and offset.
	 */
	@Override
	public void eb_ug_load(Long uid, String online_key, int offset,
			EBCallBack callback) {
		
		SendData data = clientService.getDefaultSendData(EB_CALL_SIGN.EB_SIGN_UG_LOAD);
		clientService.addCallBack(data, callback);
		data.addPv(new PvParam("uid", uid));
		data.addPv(new PvParam("online-key", online_key));
		data.addPv(new PvParam("offset", offset));
		clientService.send(data);
		
	}
	

}
