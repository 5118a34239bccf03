/*
 * Keeps one encrypted Client connection to a server address and routes what comes back from it.
 * The constructor parses "host:port", builds the Client, creates the sign callback that matches
 * the pop name and registers the inner EbClientCallBack. start runs the Client and a
 * callback-expiry loop on their own threads, then sends the session-open request. A caller stores
 * its callback with addCallBack before calling send; receive finds it again by the key
 * CallBackUtils derives from the Response, and hands pushed signs to the role's sign callback.
 * When the session turns invalid, the session is reopened and, after a random wait, logged on
 * again if reOnline is still set.
 */
package net.galvelix.eb.api;

import android.os.Message;

import com.lidroid.xutils.util.LogUtils;

import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.galvelix.eb.callback.EBAppCenterSignCallBack;
import net.galvelix.eb.callback.EBCallBack;
import net.galvelix.eb.callback.EBChatManagerSignCallBack;
import net.galvelix.eb.callback.EBUserManagerSignCallBack;
import net.galvelix.eb.callback.impl.AppCenterSignCallBack;
import net.galvelix.eb.callback.impl.ChatManagerSignCallBack;
import net.galvelix.eb.callback.impl.UserManagerSignCallBack;
import net.galvelix.eb.constants.EB_CALL_SIGN;
import net.galvelix.service.EbClientService;
import net.galvelix.service.EntboostCache;
import net.galvelix.service.EntboostLC;
import net.galvelix.service.cache.EbCache;
import net.galvelix.service.cache.UIHandler;
import net.galvelix.service.constants.EB_STATE_CODE;
import net.galvelix.service.constants.EB_USER_LINE_STATE;
import net.galvelix.service.entity.AccountInfo;
import net.galvelix.service.entity.AppAccountInfo;
import net.galvelix.service.entity.ChatRoomRichMsg;
import net.galvelix.service.localdatabase.DbDao;
import net.galvelix.sotp.api.Client;
import net.galvelix.sotp.api.ClientCallBack;
import net.galvelix.sotp.entity.EntityUtils;
import net.galvelix.sotp.entity.Response;
import net.galvelix.sotp.entity.SendData;
import net.galvelix.utils.CallBackUtils;
import net.galvelix.utils.InetAddressUtils;
import net.galvelix.utils.Log;
import net.galvelix.utils.SendDataUtils;

public class EBClient {
	private Client client;
	private EBUserManagerSignCallBack userManagerCallBack;
	private EBChatManagerSignCallBack chatManagerCallBack;
	private EBAppCenterSignCallBack appCenterCallBack;
	/**
	 * Static, so it is shared by every EBClient; it is set by noNetwork and sendErrorNetwork and
	 * cleared by network.
	 */
	public static boolean noNetwork=false;
	/**
	 * Static flag set when a session is found invalid and cleared only when reLogin's online call
	 * succeeds; start and detectInvaildSessionAndReopen check it to decide whether to log on
	 * again.
	 */
	public static boolean reOnline = false;
	/**
	 * Role name: it picks which sign callback exists, goes into the session-open request, and
	 * decides what reLogin does.
	 */
	private String pop;
	
	/**
	 * Registers no callback; a caller that needs the reply calls addCallBack with the same data
	 * first, as EBLogonCenter does.
	 */
	public void send(SendData data){
		client.send(data);
	}
	
	/**
	 * Null when no Client was built, for example after the address failed to parse.
	 */
	public String getsessionId(){
		if(client != null){
			return client.getSessionIdCur();
		}
		return null;
	}
	
	public String getsessionCallId(){
		if(client != null){
			return client.getSessionCallIdCur();
		}
		return null;
	}
	
	/**
	 * The key comes from the request here and from the Response in receive, and the two must match
	 * for the reply to reach this callback; a null callback stores nothing, so its reply is
	 * ignored.
	 */
	public void addCallBack(SendData data,EBCallBack callback){
		if(callback!=null){
			EbCache.getInstance().getTempCache().getCallBacks().put(CallBackUtils.getCallBackKey(data), callback);
		}
	}
	
	public EBClient(String addr,String pop) {
		try {
			String[] parts = addr.split(":");
			final String host = parts[0];
			final int port = Integer.parseInt(parts[1]);
			client = new Client(InetAddressUtils.getInstance().getInetAddress(host),port);
			//开启加密
			client.setEncrypt(true);
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.e("服务器地址格式不正确！");
		}
		this.pop = pop;
		if(pop.equals("POPAppCenter")){
			appCenterCallBack = new AppCenterSignCallBack();
		}else if(pop.equals("POPChatManager")){
			chatManagerCallBack = new ChatManagerSignCallBack();
		}else if(pop.equals("POPUserManager")){
			userManagerCallBack = new UserManagerSignCallBack();
		}
		client.registerCallback(new EbClientCallBack());
	}
	
	/**
	 * 休眠
	 * @param time
	 */
	private void sleep(long time) {
		try {
			Thread.sleep(time);
		} catch (InterruptedException ex) {
			Log.err("休眠InterruptedException："+ex.getMessage());
		}
	}

	/**
	 * Only the user manager and chat manager roles act here; any other pop does nothing.
	 */
	private void reLogin(){
		if("POPUserManager".equals(pop)){
			//应用相关资料
			final AppAccountInfo appinfo = EntboostCache.getAppInfo();
			//上次用户信息
			final AccountInfo olduser = EbCache.getInstance().getSysDataCache().getUser();
			//清除聊天数据与群组信息
			EbCache.getInstance().getChatCache().clear();
			// On OK the logon-center connection is closed and the returned user takes the logon
			// type, us_id, oauth key, logon center address, func url and group message sub id from
			// the old user before it goes online at its own address; other codes, apart from the
			// app key timeout, are ignored.
			EBCallBack callBack = new EBCallBack() {
				
				@Override
				public void success(final Response res) {
					
					if (res.getCode() == EB_STATE_CODE.EB_STATE_OK.getValue()) 
					{
						EbClientService.getInstance().getEbServiceCache().closeEBLogonCenter(EbCache.getInstance().getSysDataCache().getLogonCenterAddr());
						//开始上线
						final AccountInfo user = EntityUtils.getObject(res, AccountInfo.class);
						user.setLogon_type(olduser.getLogon_type());
						user.setUs_id(olduser.getUs_id());
						user.setOauth_key(olduser.getOauth_key());
						user.setLogonCenterAddr(olduser.getLogonCenterAddr());
						user.setFunc_url(olduser.getFunc_url());
						user.setGroup_msg_subid(olduser.getGroup_msg_subid());
						EbCache.getInstance().getSysDataCache().setUser(user);
						EbClientService.getInstance().getEbServiceCache().getEBUserManager(user.getAddress())
								.eb_u_online(user.getUs_id(), user.getLogon_type(), user.getUid(), user.getOnline_key(), EB_USER_LINE_STATE.EB_LINE_STATE_ONLINE.getValue(), new EBCallBack() {
							
							@Override
							public void success(Response res) {
								// Clearing the flag keeps a later start or a wake-up in
								// detectInvaildSessionAndReopen from logging on again.
								reOnline = false;
								UIHandler handle = EbCache.getInstance().getHandler();
								handle.sendEmptyMessage(16);
							}
							
							@Override
							public void failure(String err) {

							}
						});
						
					}else if(res.getCode() == EB_STATE_CODE.EB_STATE_APP_ONLINE_KEY_TIMEOUT.getValue()){
						//重新验证应用
						EntboostLC.initAPPKey(appinfo.getApp_id(), appinfo.getPwd(), null);
					}
				}
				
				@Override
				public void failure(String err) {
					// reOnline stays set, so the next start tries reLogin again.
					EbClientService.getInstance().getEbServiceCache().closeEBLogonCenter(EbCache.getInstance().getSysDataCache().getLogonCenterAddr());
				}
			};
			// Logs on again with the stored acm key instead of a password.
			EbClientService.getInstance().getEbServiceCache().getEBLogonCenter(EbCache.getInstance().getSysDataCache().getLogonCenterAddr())
					.eb_l_logon_again(olduser.getLogon_type(), olduser.getUid(), appinfo.getApp_id(), null, olduser.getAcm_key(), null, appinfo.getApp_online_key(), callBack);
	
		}else if("POPChatManager".equals(pop)){
			//清除聊天数据缓存
			EbCache.getInstance().getChatCache().clear();
		}
	}
	

	
	/**
	 * Each event posts a message to the shared UIHandler and does not touch UI objects directly.
	 */
	class EbClientCallBack implements ClientCallBack {

		public void sendErrorNetwork(SendData senddata) {
			noNetwork = true;
			//无可用网络：操作超时
			UIHandler handle = EbCache.getInstance().getHandler();
			Message msg = handle.obtainMessage();
			msg.what = 3;
			msg.obj = senddata;
			handle.sendMessage(msg);
		}

		/**
		 * Dispatches on the "Sign" parameter; pushed signs go to the sign callback created for
		 * this pop and are dropped for other roles.
		 */
		public void receive(Response res) {
			String sign = res.getParam("Sign");
			if (EB_CALL_SIGN.EB_SIGN_FU_MSG.equalsSign(sign)) {
				if(userManagerCallBack!=null){
					userManagerCallBack.eb_sign_fu_msg(res);
				}
			} else if (EB_CALL_SIGN.EB_SIGN_FDEP_INFO.equalsSign(sign)
					|| EB_CALL_SIGN.EB_SIGN_FENT_INFO.equalsSign(sign)
					|| EB_CALL_SIGN.EB_SIGN_FEMP_INFO.equalsSign(sign)
					|| EB_CALL_SIGN.EB_SIGN_UG_LOAD.equalsSign(sign)
					|| EB_CALL_SIGN.EB_SIGN_AB_LOAD.equalsSign(sign)
					|| EB_CALL_SIGN.EB_SIGN_FNAV_LOAD.equalsSign(sign)) {
				// Load and info replies with an OK code go to receiveTemp; any other code is
				// posted to the handler with the Response. The callback stays in the cache until
				// the expiry loop removes it.
				EBCallBack callBack = EbCache.getInstance().getTempCache().getCallBacks().get(CallBackUtils.getCallBackKey(res));
				if (callBack != null) {
					if (res.getCode() == EB_STATE_CODE.EB_STATE_OK.getValue()) {
						callBack.receiveTemp(res);
					} else {
						UIHandler handle = EbCache.getInstance().getHandler();
						Message msg = handle.obtainMessage();
						msg.what = 0;
						msg.obj = res;
						handle.sendMessage(msg);
					}
				}
			} else if (EB_CALL_SIGN.EB_SIGN_FC_CALL.equalsSign(sign)) {
				if(userManagerCallBack!=null){
					userManagerCallBack.eb_sign_fc_call(res);
				}
			} else if (EB_CALL_SIGN.EB_SIGN_FC_ACK.equalsSign(sign)) {
				if(userManagerCallBack!=null){
					userManagerCallBack.eb_sign_fc_ack(res);
				}
			} else if (EB_CALL_SIGN.EB_SIGN_FC_HANGUP.equalsSign(sign)) {
				if(userManagerCallBack!=null){
					userManagerCallBack.eb_sign_fc_hangup(res);
				}
			} else if (EB_CALL_SIGN.EB_SIGN_FCM_ENTER.equalsSign(sign)) {
				if(chatManagerCallBack!=null){
					chatManagerCallBack.sign_fcm_enter(res);
				}
			} else if (EB_CALL_SIGN.EB_SIGN_FCM_EXIT.equalsSign(sign)) {
				if(chatManagerCallBack!=null){
					chatManagerCallBack.sign_fcm_exit(res);
				}
			} else if (EB_CALL_SIGN.EB_SIGN_FCM_MSG.equalsSign(sign)) {
				if(chatManagerCallBack!=null){
					chatManagerCallBack.sign_fcm_msg(res);
				}
			} else if (EB_CALL_SIGN.EB_SIGN_FCM_MACK.equalsSign(sign)) {
				if(chatManagerCallBack!=null){
					chatManagerCallBack.sign_fcm_mack(res);
				}
			} else if (EB_CALL_SIGN.EB_SIGN_FDS_SEND.equalsSign(sign)) {
				if(chatManagerCallBack!=null){
					chatManagerCallBack.sign_fds_send(res);
				}
			} else if (EB_CALL_SIGN.EB_SIGN_FA_MSG.equalsSign(sign)) {
				if(appCenterCallBack!=null){
					appCenterCallBack.sign_fa_msg(res);
				}
			} else if (EB_CALL_SIGN.EB_SIGN_DS_SEND.equalsSign(sign)) {//更新文件发送进度
				// Only a file message already present in the chat cache gets its percent updated,
				// saved to the database and posted.
				Float percent = (Float)CallBackUtils.getPvValue(res, "percent");
				Long msg_id = (Long)CallBackUtils.getPvValue(res, "msg-id");
				ChatRoomRichMsg msg = EbCache.getInstance().getChatCache().getChatMsgById(msg_id);
				if(msg != null){
					if(msg.getType() == ChatRoomRichMsg.TYPE_FILE){
						msg.setPercent(percent);
						DbDao.getInstance().saveOrUpdateChatMsg(msg);
						Message m = EbCache.getInstance().getHandler().obtainMessage();
						m.what = 25;
						m.obj = msg;
						EbCache.getInstance().getHandler().sendMessage(m);
					}
				}
			} else {
				// Replies whose callback is missing or has already expired are ignored.
				EBCallBack callBack = EbCache.getInstance().getTempCache().getCallBacks().get(CallBackUtils.getCallBackKey(res));
				if (callBack != null) {
					UIHandler handle = EbCache.getInstance().getHandler();
					Message msg = handle.obtainMessage();	
					msg.what = 0;
					msg.obj = res;
					handle.sendMessage(msg);
					
					Log.debug(Log.API_INFO,
							"接收协议" + res.getSeq() + ":"
									+ EB_CALL_SIGN.getFunctionName(Integer.parseInt(sign))
									+ EB_STATE_CODE.getMessage(res.getCode()));
				}
			}
		}

		public void onError(Response res) {
			// 断线控制程序
			UIHandler handle = EbCache.getInstance().getHandler();
			Message msg = handle.obtainMessage();
			msg.what = 3;
			msg.obj = res;
			handle.sendMessage(msg);
		}

		public void detectInvaildSessionAndReopen(Response res) {
			// Locking on the EBClient makes concurrent invalid-session reports run one after
			// another, each with its own wait.
			synchronized (EBClient.this) {
				reOnline = true;
				//断线了
				UIHandler handle = EbCache.getInstance().getHandler();
				handle.sendEmptyMessage(23);
				Log.err("服务器返回" + res.getCode()+ ",开始重启监听并自动登录！"+pop);// 打印日志
				// Every connection opens its session again at once: a request queued before the OPEN
				// would hold it back. Only the logon again waits its turn.
				openSession();
				// The wait is 10 s plus the remainder of a random number divided by 30, in
				// seconds; a draw of 47 gives 47 % 30 = 17, so 27 000 ms.
				sleep((10 + (Math.abs(new Random().nextInt()) % 30 ))*1000 );
				// Skips reLogin if a successful online cleared the flag during the wait.
				if(reOnline){
					reLogin();
				}
			}
		}
		
		public void noNetwork() {
			noNetwork = true;
			//无可用网络提示
			UIHandler handle = EbCache.getInstance().getHandler();
			handle.sendEmptyMessage(1);	
		}

		public void overTime(SendData data) {
			//操作超时
			UIHandler handle = EbCache.getInstance().getHandler();
			Message msg = handle.obtainMessage();
			msg.what = 4;
			msg.obj = data;
			handle.sendMessage(msg);
		}
		

		public void network() {
			noNetwork = false;
			//连接服务器成功
			UIHandler handle = EbCache.getInstance().getHandler();
			handle.sendEmptyMessage(16);
		}
	}

	/**
	 * Unlike getsessionId, these two calls assume a Client was built.
	 */
	public boolean isOpen() {
		return client.isOpen();
	}

	public boolean isWaiting() {
		return client.isWaiting();
	}

	/**
	 * openSession and reLogin run on the caller's thread; reLogin runs here only when an earlier
	 * invalid session left reOnline set.
	 */
	public void start() {
		// Each executor is shut down once given its task, so its thread ends with the task.
		ExecutorService clientThread = Executors.newSingleThreadExecutor();
		clientThread.execute(client);
		clientThread.shutdown();
		ExecutorService removerThread = Executors.newSingleThreadExecutor();
		removerThread.execute(new RemoveApiCidKeyRunnable());
		removerThread.shutdown();

		openSession();
		if(reOnline) {
			reLogin();
		}
	}

	public void stop() {
		client.close();
	}
	
	/**
	 * Drops callbacks whose recorded time is 15 000 ms or older, checking every 5 000 ms, so a
	 * callback stored at 0 s is gone somewhere between 15 s and 20 s.
	 */
	private class RemoveApiCidKeyRunnable implements Runnable {

		public void run() {
			// The client thread opens the client after this starts, so the first check comes after a round.
			do {
				ConcurrentHashMap<String, Long> callBackTimes = EbCache.getInstance().getTempCache().getCallBackTimes();
				// Iterating a ConcurrentHashMap while removing keys from it does not throw, so
				// keys can be removed inside the loop.
				synchronized (callBackTimes) {
					for (String key : callBackTimes.keySet()) {
						if ((System.currentTimeMillis() - callBackTimes.get(key)) >= 15000L) {
							EbCache.getInstance().getTempCache().getCallBacks().remove(key);
							callBackTimes.remove(key);
						}
					}
				}
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} while (client.isOpen());
		}

	}
	
	/**
	 * Sends the open request only while the Client holds no session id; in encrypted mode it first
	 * makes a new RSA key pair and sends its public key with the pop name.
	 */
	public void openSession() {
		if(client.getSessionIdCur()==null){
			if(client.isEncrypt()){
				client.getRsaEncrypt().genKeyPair();
				client.send(SendDataUtils.openEncryptSession(pop, client.getRsaEncrypt().getPublicKey()));
			}else{
				client.send(SendDataUtils.openSession(pop));
			}
		}
	}
	
	/**
	 * The sign id goes in as a decimal string, together with the sign's function name.
	 */
	public SendData getDefaultSendData(EB_CALL_SIGN sign){
		return SendDataUtils.getDefaultSendData(String.valueOf(sign.getSign_id()), sign.getFunction_name());
	}
	
	public SendData getDefaultSendDataNackUnresponse(EB_CALL_SIGN sign){
		return SendDataUtils.getDefaultSendDataNackUnresponse(String.valueOf(sign.getSign_id()), sign.getFunction_name());
	}

}
