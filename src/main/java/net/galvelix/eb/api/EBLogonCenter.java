/*
 * Builds and sends logon-center requests over the clientService inherited from EBBaseManager. Each
 * method takes the default SendData for its call sign, stores the callback against that request,
 * adds its parameters and sends it. Optional arguments are added only when they are non-null, so
 * an absent value is left out of the request rather than sent empty.
 */
package net.galvelix.eb.api;

import com.entboost.utils.MD5;

import net.galvelix.eb.callback.EBCallBack;
import net.galvelix.eb.constants.EB_CALL_SIGN;
import net.galvelix.sotp.entity.PvParam;
import net.galvelix.sotp.entity.SendData;

public class EBLogonCenter extends EBBaseManager implements EBLogonCenterInterface{
	/**
	 * addr is passed to EBBaseManager, which connects to it.
	 */
	public EBLogonCenter(String addr) {
		super(addr);
	}

	@Override
	public void eb_load_test(int test_count, EBCallBack callback) {
		SendData data = clientService.getDefaultSendData(EB_CALL_SIGN.EB_LOAD_TEST);
		clientService.addCallBack(data, callback);
		data.addPv(new PvParam("test-count", test_count));
		clientService.send(data);
	}

	/**
	 * The password is sent as the MD5 of the id joined to the plain password; uid 1001 with pwd
	 * "abc" hashes "1001abc". With an app id and no app_ok, a second "pwd" is built the same way
	 * from app_id.
	 */
	@Override
	public void eb_l_logon(int type, Long uid, Long app_id, String oauth_key,
			String pwd, String req_code, String app_ok, EBCallBack callback) {
		SendData data = clientService.getDefaultSendData(EB_CALL_SIGN.EB_SIGN_L_LOGON);
		clientService.addCallBack(data, callback);
		data.addPv(new PvParam("type", type));
		if(uid != null){
			data.addPv(new PvParam("uid", uid));
			if(pwd!=null) {
				String pwdMd5 = MD5.GetMD5Code(uid+pwd);
				data.addPv(new PvParam("pwd", pwdMd5));
			}
		}
		if(app_id != null){
			data.addPv(new PvParam("app_id", app_id));
			if(app_ok ==null){
				String pwdMd5 = MD5.GetMD5Code(app_id+pwd);
				data.addPv(new PvParam("pwd", pwdMd5));
			}
		}
		if(oauth_key!=null)
			data.addPv(new PvParam("oauth_key", oauth_key));
		if(req_code!=null)
			data.addPv(new PvParam("req_code", req_code));
		if(app_ok!=null)
			data.addPv(new PvParam("app_ok", app_ok));
		clientService.send(data);
	}

	@Override
	public void eb_l_logon_again(int type, Long uid, Long app_id,
			String oauth_key, String acm_key, String req_code, String app_ok,
			EBCallBack callback) {
		SendData data = clientService.getDefaultSendData(EB_CALL_SIGN.EB_SIGN_L_LOGON);
		clientService.addCallBack(data, callback);
		data.addPv(new PvParam("type", type));
		if(uid != null){
			data.addPv(new PvParam("uid", uid));
			data.addPv(new PvParam("acm-key", acm_key));
		}
		if(app_id != null){
			data.addPv(new PvParam("app_id", app_id));
		}
		if(oauth_key!=null)
			data.addPv(new PvParam("oauth_key", oauth_key));
		if(req_code!=null)
			data.addPv(new PvParam("req_code", req_code));
		if(app_ok!=null)
			data.addPv(new PvParam("app_ok", app_ok));
		clientService.send(data);
	}

	@Override
	public void eb_l_query(Long appid, String app_ok, int rt, int st,
			Long from_uid, String account, Long dep_code, Long member_code,
			String call_key, EBCallBack callback) {
		SendData data = clientService.getDefaultSendData(EB_CALL_SIGN.EB_SIGN_L_QUERY);
		clientService.addCallBack(data, callback);
		data.addPv(new PvParam("app_id", appid));
		data.addPv(new PvParam("app_ok", app_ok));
		data.addPv(new PvParam("rt", rt));
		data.addPv(new PvParam("st", st));
		if(from_uid!=null)
			data.addPv(new PvParam("from_uid", from_uid));
		if(account != null)
			data.addPv(new PvParam("account", account));
		if(member_code != null)
			data.addPv(new PvParam("member_code", member_code));
		if(dep_code != null)
			data.addPv(new PvParam("dep_code", dep_code));
		if(call_key != null)
			data.addPv(new PvParam("call_key", call_key));
		clientService.send(data);
	}

	@Override
	public void eb_l_regauth(Long app_id, String app_ok, String account,
			int reg_code, String reset_pwd, EBCallBack callback) {
		SendData data = clientService.getDefaultSendData(EB_CALL_SIGN.EB_SIGN_L_REGAUTH);
		clientService.addCallBack(data, callback);
		data.addPv(new PvParam("account", account));
		data.addPv(new PvParam("app_id", app_id));
		data.addPv(new PvParam("app_ok", app_ok));
		data.addPv(new PvParam("reg_code", reg_code));
		if(reset_pwd != null)
			data.addPv(new PvParam("reset_pwd", reset_pwd));
		clientService.send(data);
	}

	@Override
	public void eb_l_findpwd(Long app_id, String app_ok, String account,
			EBCallBack callback) {
		SendData data = clientService.getDefaultSendData(EB_CALL_SIGN.EB_SIGN_L_FINDPWD);
		clientService.addCallBack(data, callback);
		data.addPv(new PvParam("account", account));
		data.addPv(new PvParam("app_id", app_id));
		data.addPv(new PvParam("app_ok", app_ok));
		clientService.send(data);
	}

}
