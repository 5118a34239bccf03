package net.galvelix.eb.api;

import net.galvelix.eb.callback.EBCallBack;

/**
 * All calls are asynchronous and answer through the callback. A null callback sends the request
 * but registers no handler, so its reply is dropped. eb_l_logon never sends pwd in plain text,
 * only as an MD5 hash. eb_l_logon_again sends acm_key only when uid is non-null.
 */
public interface EBLogonCenterInterface extends EBBaseManagerInterface{
	/**
	 * 测试协议
	 * @param test_count
	 * @param callback
	 */
	public void eb_load_test(int test_count,EBCallBack callback);
	
	/**
	 * 用户初次登录
	 * @param type   登录类型
	 * @param uid    用户ID
	 * @param app_id 应用ID
	 * @param oauth_key OAUTH认证返回密钥
	 * @param pwd       用户密码
	 * @param req_code  请求验证码
	 * @param app_ok    应用密码
	 * @param callback
	 */
	public void eb_l_logon(int type, Long uid,Long app_id,String oauth_key,String pwd,String req_code,String app_ok,EBCallBack callback);
	
	/**
	 * 用户再次登录（无需验证码）
	 * @param type      登录类型
	 * @param uid       用户ID
	 * @param app_id    应用ID 
	 * @param oauth_key 参数可为空
	 * @param acm_key   用户验证码
	 * @param req_code  请求验证码
	 * @param app_ok    应用密码
	 * @param callback
	 */
	public void eb_l_logon_again(int type, Long uid,Long app_id,String oauth_key,String acm_key,String req_code,String app_ok,EBCallBack callback);
	
	/**
	 * 查询
	 * @param appid     系统应用ID
	 * @param app_ok    应用密码
	 * @param rt        查询类型
	 * @param st        查询返回类型
	 * @param from_uid  请求人UID
	 * @param account   查询账号 
	 * @param dep_code  组织结构部门ID 
	 * @param member_code 员工ID 
	 * @param call_key  消息key
	 * @param callback
	 */
	public void eb_l_query(Long appid,String app_ok,int rt,int st,Long from_uid,String account,Long dep_code,Long member_code,String call_key,EBCallBack callback);

	/**
	 * 用户注册
	 * @param app_id     系统应用ID
	 * @param app_ok     应用密码
	 * @param account    用户账号
	 * @param reg_code   用户注册使用验证码
	 * @param reset_pwd  已存在用户重新设置密码（可为空）
	 * @param callback
	 */
	public void eb_l_regauth(Long app_id,String app_ok,String account,int reg_code,String reset_pwd,EBCallBack callback);
	
	/**
	 * 用户找回密码
	 * @param app_id   系统应用ID
	 * @param app_ok   应用密码
	 * @param account  用户账号
	 * @param callback
	 */
	public void eb_l_findpwd(Long app_id,String app_ok,String account,EBCallBack callback);
}
