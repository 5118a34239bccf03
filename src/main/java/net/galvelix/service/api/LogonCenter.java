/*
 * Drives the client's dealings with the logon center: binding the app id and key, querying users
 * and UM servers, logging users on and off, and recovering passwords. Each request opens a
 * logon-center connection through the service cache and sends one call with an EBCallBack. A
 * non-OK response code is turned into a failure message, and the connection is often closed before
 * the caller is told. initAPPKey has to succeed first, because the query, logon and password calls
 * read the AppAccountInfo it caches and stop early when it is absent. logonAccount chains a user
 * query, the logon-center logon and the user-manager online call, and the oauth_key field carries
 * state between these steps. Addresses, accounts and keys persist in the entboost_config shared
 * preferences.
 */
package net.galvelix.service.api;

import android.content.Context;
import android.content.SharedPreferences;

import com.entboost.utils.MD5;
import com.lidroid.xutils.util.LogUtils;

import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.galvelix.eb.api.EBLogonCenterInterface;
import net.galvelix.eb.callback.EBCallBack;
import net.galvelix.service.EbClientService;
import net.galvelix.service.EntboostCache;
import net.galvelix.service.cache.EbCache;
import net.galvelix.service.cache.SysDataCache;
import net.galvelix.service.constants.EB_LOGON_TYPE;
import net.galvelix.service.constants.EB_STATE_CODE;
import net.galvelix.service.constants.EB_USER_LINE_STATE;
import net.galvelix.service.entity.AccountInfo;
import net.galvelix.service.entity.AppAccountInfo;
import net.galvelix.service.entity.VersionInfo;
import net.galvelix.service.listener.FindPWDListener;
import net.galvelix.service.listener.InitAppKeyListener;
import net.galvelix.service.listener.LogonAccountListener;
import net.galvelix.service.listener.LogoutListener;
import net.galvelix.service.localdatabase.DbDao;
import net.galvelix.sotp.entity.EntityUtils;
import net.galvelix.sotp.entity.Response;
import net.galvelix.utils.CallBackUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 用户或项目登录中心
 *
 */
public class LogonCenter extends BasicService{
    /**
     * A single instance is created eagerly. The private constructor below keeps every caller on
     * this object, so all logons share its oauth_key field.
     */
    private static LogonCenter mInstance = new LogonCenter();

    private LogonCenter(){}

    public static LogonCenter getInstance(){
        return mInstance;
    }
    /**
     * 根据帐号，查询用户登录信息
     * @param account 查询账号
     * @param logonType 登录类型
     */
    public void l_query_userLogon(String account,int logonType,final EBCallBack cb){
        // With no cached app info this only logs and returns, so cb is never called. The
        // connection is left open on both outcomes; logonAccount's next step, or its failure path,
        // closes it.
        AppAccountInfo appinfo = EbCache.getInstance().getSysDataCache().getAppInfo();
        if(appinfo==null){
            LogUtils.e("AppAccountInfo为空，缓存出现问题或服务器连接异常！");
            return;
        }
        getEBServiceCache().getEBLogonCenter(getLogonCenterAddr()).eb_l_query(appinfo.getApp_id(),appinfo.getApp_online_key(),2, logonType, null, account, null, null, null, new EBCallBack() {
            @Override
            public void success(Response res) {
                // A non-OK code is routed through this callback's own failure, so cb receives only
                // the message for that code.
                if(res.getCode()==EB_STATE_CODE.EB_STATE_OK.getValue()){
                    cb.success(res);
                }else{
                    this.failure(EB_STATE_CODE.getMessage(res.getCode()));
                }
            }
            @Override
            public void failure(String err) {
                  cb.failure(err);
            }
        });
    }
    /**
     * UM服务器查询
     * @param csn csn值
     * @param callBack 回调函数
     */
    public void l_query_userUMServer(String csn, final EBCallBack callBack){
        // Same guard as the account query: without cached app info callBack never hears back. The
        // numeric query arguments are passed through unchanged.
        AppAccountInfo appinfo = EbCache.getInstance().getSysDataCache().getAppInfo();
        if(appinfo==null){
            LogUtils.e("AppAccountInfo为空，缓存出现问题或服务器连接异常！");
            return;
        }
        getEBServiceCache().getEBLogonCenter(getLogonCenterAddr()).eb_l_query(appinfo.getApp_id(),appinfo.getApp_online_key(),4, 1, null, csn, null, null, null, new EBCallBack() {
            @Override
            public void success(Response res) {
                // An offline user is found too (callUser reads the code).
                if(res.getCode()==EB_STATE_CODE.EB_STATE_OK.getValue()||res.getCode()==EB_STATE_CODE.EB_STATE_USER_OFFLINE.getValue()){
                    // The logon-center connection is closed on every outcome before the caller is
                    // told, unless another request still waits on it.
                    EbClientService.getInstance().getEbServiceCache().closeEBLogonCenter(getLogonCenterAddr());
                    callBack.success(res);
                }else{
                    this.failure(EB_STATE_CODE.getMessage(res.getCode()));
                }
            }
            @Override
            public void failure(String err) {
                // Transport failures, and rejected codes redirected here from success, both close
                // the connection before reporting.
                EbClientService.getInstance().getEbServiceCache().closeEBLogonCenter(getLogonCenterAddr());
                callBack.failure(err);
            }
        });
    }
    /**
     * UM服务器查询，判断用户是否在此UM服务器注册
     * @param csn csn值
     * @param callBack 回调函数
     */
    public void l_query_userRegUMServer(String csn, final EBCallBack callBack){
        AppAccountInfo appinfo = EbCache.getInstance().getSysDataCache().getAppInfo();
        if(appinfo==null){
            LogUtils.e("AppAccountInfo为空，缓存出现问题或服务器连接异常！");
            return;
        }
        // Same request shape as l_query_userUMServer but with different query arguments. Only an
        // OK code counts as success here, so a user-offline code becomes a failure.
        getEBServiceCache().getEBLogonCenter(getLogonCenterAddr()).eb_l_query(appinfo.getApp_id(),appinfo.getApp_online_key(),1, 0, null, csn, null, null, null, new EBCallBack() {
            @Override
            public void success(Response res) {
                if(res.getCode()==EB_STATE_CODE.EB_STATE_OK.getValue()){
                    EbClientService.getInstance().getEbServiceCache().closeEBLogonCenter(getLogonCenterAddr());
                    callBack.success(res);
                }else{
                    this.failure(EB_STATE_CODE.getMessage(res.getCode()));
                }
            }
            @Override
            public void failure(String err) {
                EbClientService.getInstance().getEbServiceCache().closeEBLogonCenter(getLogonCenterAddr());
                callBack.failure(err);
            }
        });
    }

    /**
     * 部门所在UM服务器查询
     * @param dep_id 部门编号
     * @param callBack 回调函数
     */
    public void l_query_depUMServer(Long dep_id, final EBCallBack callBack){
        // Requires a logged-on user in the cache, since getUid() is called on the result of
        // getUser() to fill both the numeric and the text uid arguments.
        AppAccountInfo appinfo = EbCache.getInstance().getSysDataCache().getAppInfo();
        if(appinfo==null){
            LogUtils.e("AppAccountInfo为空，缓存出现问题或服务器连接异常！");
            return;
        }
        getEBServiceCache().getEBLogonCenter(getLogonCenterAddr()).eb_l_query(appinfo.getApp_id(),
                appinfo.getApp_online_key(),4, 1, getSysDataCache().getUser().getUid(),
                String.valueOf(getSysDataCache().getUser().getUid()), dep_id, null, null, new EBCallBack() {
            @Override
            public void success(Response res) {
                if(res.getCode()==EB_STATE_CODE.EB_STATE_OK.getValue()){
                    EbClientService.getInstance().getEbServiceCache().closeEBLogonCenter(getLogonCenterAddr());
                    callBack.success(res);
                }else{
                    this.failure(EB_STATE_CODE.getMessage(res.getCode()));
                }
            }
            @Override
            public void failure(String err) {
                EbClientService.getInstance().getEbServiceCache().closeEBLogonCenter(getLogonCenterAddr());
                callBack.failure(err);
            }
        });
    }
    /**
     * 压力测试
     * @param test_count 测试个数
     */
    public void load_test(int test_count){
        // Runs with no callback, so no result or error reaches the caller and the connection is
        // not closed here.
        getEBServiceCache().getEBLogonCenter(getLogonCenterAddr()).eb_load_test(test_count, null);
    }
    /**
     * 获取缓存中保存的登录地址
     */
    public String getSharedLogonCenterAddr(){
        // Returns an empty string when nothing was stored. saveLogonCenterAddr writes the same key
        // in the same preferences file.
        Context context = EbCache.getInstance().getContext();
        SharedPreferences sharedPreferences = context.getSharedPreferences("entboost_config", Context.MODE_PRIVATE);
        return  sharedPreferences.getString("logon_serviceAddr", "");
    }
    /**
     * 将登陆地址保存在缓存
     */
    public boolean saveLogonCenterAddr(String addr){
        // A blank address switches the in-memory address to the built-in default, yet is still
        // written to preferences as given, so getSharedLogonCenterAddr later returns it blank. A
        // non-blank address must pass isAddr, or nothing is stored and false is returned.
        if(StringUtils.isBlank(addr)){
            EbCache.getInstance().getSysDataCache().setLogonCenterAddr("logon-center.example:18012");
        }else{
            if(!isAddr(addr)){
                LogUtils.e("服务器地址不符合规范，请检查后重新填写！");
                return false;
            }
        }
        Context context = EbCache.getInstance().getContext();
        SharedPreferences sharedPreferences = context.getSharedPreferences("entboost_config",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("logon_serviceAddr",addr);
        editor.apply();
        // Only a non-blank address replaces the cached one, after apply() has queued the
        // asynchronous preference write.
        if(!StringUtils.isBlank(addr))
          EbCache.getInstance().getSysDataCache().setLogonCenterAddr(addr);
        return true;
    }

    /**
     * 判断地址信息是否准确
     * @param address 测试地址
     * @return 返回布尔值
     */
    public static boolean isAddr(String address)
    {
        String ip = ".*\\.?.*\\..*\\..*:{1}\\d*";	//地址与端口
        Pattern pattern = Pattern.compile(ip);
        Matcher matcher = pattern.matcher(address);
        return matcher.matches();
    }

    /**
     * 初始化appkey
     * @param addr 登录中心地址
     * @param appid app_id
     * @param appkey appkey
     * @param listener
     */
    public void initAPPKey(String addr ,Long appid, String appkey, final InitAppKeyListener listener){
        // Chooses the connection: a blank address uses the built-in default. An address that fails
        // isAddr is reported through the listener, and no request is sent.
        EBLogonCenterInterface ebLogonCenter;
        if(StringUtils.isBlank(addr)){
            ebLogonCenter = getEBServiceCache().getEBLogonCenter("logon-center.example:18012");
        }else{
            if(isAddr(addr)){
                ebLogonCenter = getEBServiceCache().getEBLogonCenter(addr);
            }else{
                if(listener!=null) listener.onFailure("服务器地址不符合规范，请检查后重新填写！");
                return;
            }
        }
        ebLogonCenter.eb_l_logon(EB_LOGON_TYPE.EB_LOGON_TYPE_APPID.getValue(), null,
                appid, null, appkey, null, null, new EBCallBack() {
            @Override
            public void success(Response res) {
                // A non-OK code is handed to failure, which closes the connection opened above and
                // reports the code's message.
                if(res.getCode()!=EB_STATE_CODE.EB_STATE_OK.getValue()){
                    failure(EB_STATE_CODE.getMessage(res.getCode()));
                    return;
                }
                // The app id and key from the arguments are set on the parsed info, overriding
                // whatever the reply carried. The info is then cached for later queries and
                // logons.
                AppAccountInfo appInfo = EntityUtils.getObject(res,AppAccountInfo.class);
                appInfo.setApp_id(appid);
                appInfo.setPwd(appkey);
                getSysDataCache().setAppInfo(appInfo);
                // The address was already checked by isAddr above, so this call stores it, or the
                // default for a blank one, and returns true.
                saveLogonCenterAddr(addr);

                DbDao.saveDeploy_id(appInfo.getDeploy_id());
                DbDao.initAppkeyLoginData();
                EbClientService.getInstance().getEbServiceCache().closeEBLogonCenter(getLogonCenterAddr());
                // The listener hears of success only after the deploy id and local app-key data
                // are stored and the connection is closed.
                if(listener!=null) listener.onInitAppKeySuccess();
            }

            @Override
            public void failure(String err) {
                // The address opened above; a failure leaves the cached one unchanged.
                EbClientService.getInstance().getEbServiceCache().closeEBLogonCenter(StringUtils.isBlank(addr)?"logon-center.example:18012":addr);
                if(listener!=null) listener.onFailure(err);
            }
        });
    }

    /**
     * Convenience form that binds the app key against the current logon-center address.
     */
    public void initAPPKey(Long appid, String appkey, final InitAppKeyListener listener){
        initAPPKey(getLogonCenterAddr(),appid,appkey,listener);
    }

    /**
     * Set by logonAccount and read later by logon and its success callback, after asynchronous
     * replies. It must stay unchanged between those steps, and on success it is copied onto the
     * AccountInfo.
     */
    private String oauth_key=null;

    /**
     * 用户登录
     * @param logonType
     * @param account
     * @param pwd
     */
    public void logonAccount(final int logonType, String account, final String pwd,
                             final LogonAccountListener logonAccountListener){
        SysDataCache sysDataCache = EbCache.getInstance().getSysDataCache();
        final AppAccountInfo appInfo = sysDataCache.getAppInfo();
        // Without the app info cached by initAPPKey no logon request can be built, so the attempt
        // ends here.
        if(appInfo==null){
            logonAccountListener.onFailure("网络通讯问题，请退出程序后重新验证一次服务!");
            return;
        }
        String account_prefix = appInfo.getAccount_prefix();
        // Adds the app's account prefix when it is missing. With prefix "ab", "123" becomes
        // "ab123", while "ab123" stays as it is; a null account is left for the stored default
        // below.
        if(account!=null&&StringUtils.isNotBlank(account_prefix)&& !StringUtils.startsWith(account,account_prefix))
            account=account_prefix + account;
        oauth_key=null;
        Context context =  EbCache.getInstance().getContext();
        SharedPreferences sharedPreferences = context.getSharedPreferences("entboost_config", Context.MODE_PRIVATE);
        // The visitor bit is tested by masking, so a logonType with other bits also set still
        // counts as a visitor logon. Non-visitor logons with no account fall back to the account
        // saved under the service id.
        if((logonType&EB_LOGON_TYPE.LOGON_TYPE_VISITOR.getValue())!=EB_LOGON_TYPE.LOGON_TYPE_VISITOR.getValue()){
            if(account==null){
                account= sharedPreferences.getString(sysDataCache.getServiceId() + "Account", "");
                if(StringUtils.isBlank(account)){
                    logonAccountListener.onFailure("默认登录失败，缓存数据可能已经清除，请重新登录!");
                    return;
                }
            }
        }
        // -1 is the value when no earlier session id was stored under the service id. It is
        // forwarded unchanged to the online call.
        final Long old_us_id = sharedPreferences.getLong(sysDataCache.getServiceId()+"us_id",-1L);


        // A stored oauth_key for this service and account is reused. Otherwise a new one is made
        // from the MD5 of a random UUID.
        oauth_key = sharedPreferences.getString(sysDataCache.getServiceId()+"oauth_key"+account,"");
        if(StringUtils.isBlank(oauth_key)) oauth_key = MD5.GetMD5Code(UUID.randomUUID().toString());

        final String logonAccount = account;

            // Visitors skip the account query and log on with no account, uid or password. Other
            // logon types first resolve the account's uid.
            if((logonType&EB_LOGON_TYPE.LOGON_TYPE_VISITOR.getValue())==EB_LOGON_TYPE.LOGON_TYPE_VISITOR.getValue()){
            logon(logonType, null, null, appInfo, old_us_id, null, logonAccountListener);
        }else{
            l_query_userLogon(account, logonType, new EBCallBack() {
                @Override
                public void success(Response res) {
                    // The cast requires the reply's uid value to be a Long, or null when absent.
                    Long uid = (Long) CallBackUtils.getPvValue(res,"uid");
                    logon(logonType, logonAccount, uid, appInfo, old_us_id, pwd, logonAccountListener);
                }

                @Override
                public void failure(String err) {
                    EbClientService.getInstance().getEbServiceCache().closeEBLogonCenter(getLogonCenterAddr());
                    if(logonAccountListener!=null) logonAccountListener.onFailure(err);
                }
            });
        }
    }

    private void logon(final int logonType, final String logonAccount, final Long uid, final AppAccountInfo appInfo,
                       final Long old_us_id, String pwd, final LogonAccountListener logonAccountListener){
        // Logs on at the logon center, then takes the user online at the user-manager address
        // named in the reply.
        getEBServiceCache().getEBLogonCenter(getLogonCenterAddr()).
                eb_l_logon(logonType, uid,
                        appInfo.getApp_id(), oauth_key, pwd, null, appInfo.getApp_online_key(), new EBCallBack() {
                    @Override
                    public void success(Response res) {
                        // Every reply closes the logon-center connection first, since the
                        // remaining step talks only to the user manager.
                        EbClientService.getInstance().getEbServiceCache().closeEBLogonCenter(getLogonCenterAddr());
                        if(res.getCode()!=EB_STATE_CODE.EB_STATE_OK.getValue()){
                            if(logonAccountListener!=null) logonAccountListener.onFailure(EB_STATE_CODE.getMessage(res.getCode()));
                            return;
                        }
                        // The parsed user is given the logon type, oauth_key and logon-center
                        // address, made the cached user, and only then is the cache cleared and
                        // the online call sent.
                        AccountInfo user = EntityUtils.getObject(res,AccountInfo.class);
                        user.setLogon_type(logonType);
                        user.setOauth_key(oauth_key);
                        user.setLogonCenterAddr(getLogonCenterAddr());
                        SysDataCache sysDataCache = EbCache.getInstance().getSysDataCache();
                        sysDataCache.setUser(user);
                        sysDataCache.clear();
                        // Goes online at the address from the logon reply, using the old session
                        // id read in logonAccount and the online key just received.
                        getEBServiceCache().getEBUserManager(user.getAddress()).
                                eb_u_online(old_us_id,logonType,user.getUid(),user.getOnline_key(),
                                        EB_USER_LINE_STATE.EB_LINE_STATE_ONLINE.getValue(), new EBCallBack() {
                            @Override
                            public void success(Response res) {
                                // Re-reads the cached user set above and records the session id
                                // returned by the online call.
                                AccountInfo user = getSysDataCache().getUser();
                                Long us_id = (Long) CallBackUtils.getPvValue(res, "us_id");
                                user.setUs_id(us_id);
                                user.setLogon_type(logonType);

                                // The local database is opened for this uid before version info
                                // and chat messages are written or deleted.
                                DbDao.getInstance().init(user.getUid());
                                //保存版本信息
                                VersionInfo versionInfo = EntityUtils.getObject(res,VersionInfo.class);
                                DbDao.getInstance().saveVersionInfo(versionInfo);
                                AppAccountInfo appInfo = EntboostCache.getAppInfo();
                                if(appInfo!=null&&2==appInfo.getSave_conversations()){
                                    //不保存聊天记录，将之前的记录删除
                                    DbDao.getInstance().deleteChatMsgs();
                                }

                                // Visitor logons with a listener stop here, skipping stored login
                                // data, the default-logon flag and the service data load.
                                if((logonType&EB_LOGON_TYPE.LOGON_TYPE_VISITOR.getValue())==EB_LOGON_TYPE.LOGON_TYPE_VISITOR.getValue()
                                        && logonAccountListener!=null){
                                    logonAccountListener.onLogonSuccess(user);
                                    return;
                                }
                                // Full logons persist login data, the user and the logon account,
                                // mark default logon, and load service data before reporting
                                // success.
                                DbDao.getInstance().initLoginData();
                                DbDao.getInstance().saveUser();
                                EbCache.getInstance().getSysDataCache().setDefaulLogon(true);
                                DbDao.getInstance().saveLoginInfo(logonAccount);
                                //加载服务数据
                                UserCenter.getInstance().logonLoadServiceData();
                                if(logonAccountListener!=null) logonAccountListener.onLogonSuccess(user);
                            }

                            @Override
                            public void failure(String err) {
                                // An online failure is reported while the user set above stays
                                // cached.
                                if(logonAccountListener!=null) logonAccountListener.onFailure(err);
                            }
                        });
                    }

                    @Override
                    public void failure(String err) {
                        EbClientService.getInstance().getEbServiceCache().closeEBLogonCenter(getLogonCenterAddr());
                        if(logonAccountListener!=null) logonAccountListener.onFailure(err);
                    }
                });

    }

    /**
     * 找回密码
     *
     * @param account  账号
     * @param listener
     */
    public void findPwd(final String account, final FindPWDListener listener) {
        // Password recovery also depends on the cached app info; without it the listener is told
        // and no request is made.
        AppAccountInfo appInfo = EbCache.getInstance().getSysDataCache().getAppInfo();
        if (appInfo == null) {
            listener.onFailure("网络通讯问题，请退出程序后重新验证一次服务!");
            return;
        }
        getEBServiceCache().getEBLogonCenter(getLogonCenterAddr()).
                eb_l_findpwd(appInfo.getApp_id(), appInfo.getApp_online_key(), account, new EBCallBack() {
                    @Override
                    public void success(Response res) {
                        // Both outcomes close the connection before the listener is notified.
                        EbClientService.getInstance().getEbServiceCache().closeEBLogonCenter(getLogonCenterAddr());
                        if(listener!=null) listener.onFindPWDSuccess();
                    }

                    @Override
                    public void failure(String err) {
                        EbClientService.getInstance().getEbServiceCache().closeEBLogonCenter(getLogonCenterAddr());
                        if(listener!=null) listener.onFailure(err);
                    }
                });
    }

    /**
     * 用户退出
     * @param listener
     */
    public void logout(final LogoutListener listener){
        // Without a current user the listener gets a failure and no offline request is sent.
        AccountInfo user = UserCenter.getInstance().getUser();
        if(user==null){
            if(listener!=null) listener.onFailure("退出时出现异常！");
            return;
        }
        getEBServiceCache().getEBUserManager(user.getAddress()).
                eb_u_offline(user.getUid(), user.getOnline_key(), new EBCallBack() {
                    @Override
                    public void success(Response res) {
                        // The whole cache is cleared on both outcomes, so the local session ends
                        // even when the server call fails.
                        EbCache.getInstance().clear();
                        if(listener!=null) listener.onLogout();
                    }

                    @Override
                    public void failure(String err) {
                        EbCache.getInstance().clear();
                        if(listener!=null) listener.onFailure(err);
                    }
                });
    }
}
