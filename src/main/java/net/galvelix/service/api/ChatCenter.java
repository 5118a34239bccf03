/*
 * Sends chat messages and files, places and ends calls to users and groups, and enters the chats
 * those calls open, all through one shared instance. A send to a uid first stores the message in
 * the chat cache and the news feed. If a ChatInfo is cached for the target, the message goes
 * straight to that chat's manager; otherwise it is parked in the send cache and a call is placed.
 * callUser and callGroup find the UM server and cache a CallInfo; enterChat and enterGroupChat
 * then open the chat, and when eb_cm_enter succeeds, sendMsgs or sendGroupMsgs flush the parked
 * messages. File accept, reject and cancel acknowledge with eb_cm_mack and save the new status
 * through DbDao.
 */
package net.galvelix.service.api;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Message;
import android.os.PowerManager;

import com.entboost.voice.ExtAudioRecorder;
import com.entboost.voice.RecordHelper;
import com.lidroid.xutils.util.LogUtils;

import java.util.List;
import java.util.Vector;

import net.galvelix.eb.api.runnable.PicSendQueue;
import net.galvelix.eb.callback.EBCallBack;
import net.galvelix.service.EbClientService;
import net.galvelix.service.cache.ChatCache;
import net.galvelix.service.cache.EbCache;
import net.galvelix.service.cache.FileCacheUtils;
import net.galvelix.service.constants.EB_MSG_TYPE;
import net.galvelix.service.constants.EB_STATE_CODE;
import net.galvelix.service.constants.EB_USER_LINE_STATE;
import net.galvelix.service.entity.AccountInfo;
import net.galvelix.service.entity.CallInfo;
import net.galvelix.service.entity.ChatInfo;
import net.galvelix.service.entity.ChatRoomRichMsg;
import net.galvelix.service.entity.DynamicNews;
import net.galvelix.service.entity.GroupInfo;
import net.galvelix.service.entity.MemberInfo;
import net.galvelix.service.listener.CallUserListener;
import net.galvelix.service.listener.LoadMemberListener;
import net.galvelix.service.localdatabase.DbDao;
import net.galvelix.sotp.entity.Response;
import net.galvelix.utils.CallBackUtils;
import net.galvelix.utils.Log;

import org.apache.commons.lang3.StringUtils;

/**
 * Singleton that holds no fields of its own beyond the instance; all call and chat state is read
 * from and written to the chat cache and the system data cache.
 */
public class ChatCenter extends BasicService{
	/**
	 * Created eagerly when the class loads, so getInstance never returns null and every caller
	 * works on the same instance.
	 */
	private static ChatCenter mInstance = new ChatCenter();
	
	private ChatCenter() {
		
	}
	
	public static ChatCenter getInstance() {
		return mInstance;
	}

	/**
	 * 根据chatInfo 获取消息记录
	 * @param to
	 * @return
	 */
	public Vector<ChatRoomRichMsg> getChatMsgs(Long to){
		// Delegates to the chat cache, the same store that sendMsg appends each outgoing message
		// to with addChatMsgs.
		return getChatCache().getChatMsgs(to);
	}
	
	/**
	 * 发送文件
	 * @param to
	 * @param file
	 */
	public void sendFile(Long to,String file){
		ChatRoomRichMsg pRichMsg = new ChatRoomRichMsg(to);
		pRichMsg.setFilePath(file);
		pRichMsg.setChatType(0);
		// Status 9 is set before sendMsg so that sendMsg keeps it instead of overwriting it with
		// 1; the file then goes as EB_MSG_FILE with off_file 0.
		pRichMsg.setStatus(9);
		sendMsg(to,pRichMsg,EB_MSG_TYPE.EB_MSG_FILE.getValue(),0);
	}
	
	/**
	 * 发送图片
	 * @param to
	 * @param pic
	 */
	public void sendPic(Long to,String pic){
		ChatRoomRichMsg pRichMsg = new ChatRoomRichMsg(to);
		pRichMsg.setPicPath(pic);
		pRichMsg.setChatType(0);
		sendMsg(to,pRichMsg,EB_MSG_TYPE.EB_MSG_RICH.getValue(),0);
	}
	
	/**
	 * 根据账号发送图片
	 * @param account
	 * @param pic
	 */
	public void sendPic(String account,String pic){
		// No uid is known yet; sendUserMessage sets it from the cached CallInfo, or from the
		// callee uid once the call alerts.
		ChatRoomRichMsg pRichMsg = new ChatRoomRichMsg();
		pRichMsg.setPicPath(pic);
		pRichMsg.setChatType(0);
		sendUserMessage(account, pRichMsg, EB_MSG_TYPE.EB_MSG_RICH.getValue(),0);
	}
	
	/**
	 * 发送语音
	 * @param to
	 * @param voice
	 */
	public void sendVoice(Long to,String voice){
		ChatRoomRichMsg pRichMsg = new ChatRoomRichMsg(to);
		pRichMsg.setChatType(0);
		pRichMsg.setVoicePath(voice);
		// Voice, like text and pictures, goes as EB_MSG_RICH; only the path field set on the
		// message differs.
		sendMsg(to,pRichMsg,EB_MSG_TYPE.EB_MSG_RICH.getValue(),0);
	}
	
	/**
	 * 根据账号发送语音
	 * @param account
	 * @param voice
	 */
	public void sendVoice(String account,String voice){
		ChatRoomRichMsg pRichMsg = new ChatRoomRichMsg();
		pRichMsg.setChatType(0);
		pRichMsg.setVoicePath(voice);
		sendUserMessage(account, pRichMsg, EB_MSG_TYPE.EB_MSG_RICH.getValue(),0);
	}
	
	/**
	 * 发送文本
	 * @param to
	 * @param text
	 */
	public void sendText(Long to,String text){
		ChatRoomRichMsg pRichMsg = new ChatRoomRichMsg(to);
		pRichMsg.setText(text);
		pRichMsg.setChatType(0);
		sendMsg(to,pRichMsg,EB_MSG_TYPE.EB_MSG_RICH.getValue(),0);
	}
	
	/**
	 * 根据账号发送文本
	 * @param account
	 * @param text
	 */
	public void sendText(String account,String text){
		ChatRoomRichMsg pRichMsg = new ChatRoomRichMsg();
		pRichMsg.setText(text);
		pRichMsg.setChatType(0);
		sendUserMessage(account, pRichMsg, EB_MSG_TYPE.EB_MSG_RICH.getValue(),0);
	}
	
	/**
	 * 发送群组图片
	 * @param to
	 * @param pic
	 */
	public void sendGroupPic(final Long to,String pic){
		ChatRoomRichMsg pRichMsg = new ChatRoomRichMsg(to);
		pRichMsg.setPicPath(pic);
		pRichMsg.setDepCode(to);
		// Chat type 1 makes sendMsg file the news as TYPE_GROUPCHAT, call callGroup instead of
		// callUser, and send with a null receiver; the depCode is the group id itself.
		pRichMsg.setChatType(1);
		sendMsg(to,pRichMsg,EB_MSG_TYPE.EB_MSG_RICH.getValue(),0);
	}

	/**
	 * 发送群组语音
	 * @param to
	 * @param voice
	 */
	public void sendGroupVoice(Long to,String voice){
		ChatRoomRichMsg pRichMsg = new ChatRoomRichMsg(to);
		pRichMsg.setChatType(1);
		pRichMsg.setDepCode(to);
		pRichMsg.setVoicePath(voice);
		sendMsg(to,pRichMsg,EB_MSG_TYPE.EB_MSG_RICH.getValue(),0);
	}
	
	/**
	 * 发送群组文本
	 * @param to
	 * @param text
	 */
	public void sendGroupText(final Long to,String text){
		ChatRoomRichMsg pRichMsg = new ChatRoomRichMsg(to);
		pRichMsg.setText(text);
		pRichMsg.setDepCode(to);
		pRichMsg.setChatType(1);
		sendMsg(to,pRichMsg,EB_MSG_TYPE.EB_MSG_RICH.getValue(),0);
	}
	
	/**
	 * A resend in an entered chat goes out as EB_MSG_RICH with off_file 0, whatever type the
	 * message had. Without a ChatInfo it is queued as a new message is, and a call or a group
	 * call is started to send it once the chat is entered.
	 */
	public void reSendMsg(final ChatRoomRichMsg pRichMsg){
		// A true result from checkNetwork is treated as no network: the message is marked 3 and
		// nothing is queued or sent.
		if(UserCenter.getInstance().checkNetwork()){
			LogUtils.e(EB_STATE_CODE.EB_STATE_SENDFAILURE.getMessage());	
			pRichMsg.setStatusWithChanged(3);
			
			return;
		}
		
		final ChatCache chatCache = getChatCache();
		ChatInfo chatInfo = chatCache.getChatInfo(pRichMsg.getToUid());
		// Status 1 is set only after the network check, so a resend that fails there keeps status
		// 3.
		pRichMsg.setStatusWithChanged(1);
		if(chatInfo==null){
			// The message is parked under its uid or group id and goes out from sendMsgs or
			// sendGroupMsgs once a chat for that id is entered.
			chatCache.addSendChatMsgsCache(pRichMsg.getToUid(), pRichMsg);
			// Only failure matters here: a failed call marks the message 3, and alerting does
			// nothing because the parked message waits for the chat.
			CallUserListener callUserListener = new CallUserListener(){

				@Override
				public void onCalling() {
					
				}

				@Override
				public void onCallAlerting(Long uid, Long callid) {
					
				}

				@Override
				public void onFailure(String errMsg) {
					pRichMsg.setStatusWithChanged(3);
				}
				
			};
			if(pRichMsg.getChatType()==0){
				callUser(pRichMsg.getToUid(),callUserListener);
			}else{
				callGroup(pRichMsg.getToUid(),callUserListener);
			}
		}else{//处理在线消息
			if(pRichMsg.getChatType()==0){
				// The receiver uid is passed only for a one-to-one chat; a group chat passes null,
				// so the chat id alone addresses it.
				getEBServiceCache().getEBChatManager(chatInfo.getCm_server())
				.send(UserCenter.getInstance().getUserid(),pRichMsg.getToUid(), 0, chatInfo.getChatId(), EB_MSG_TYPE.EB_MSG_RICH.getValue(), 0,pRichMsg);

			}else{
				getEBServiceCache().getEBChatManager(chatInfo.getCm_server())
				.send(UserCenter.getInstance().getUserid(),null, 0, chatInfo.getChatId(), EB_MSG_TYPE.EB_MSG_RICH.getValue(), 0,pRichMsg);
			}
			
		}
		
	}
	
	/**
	 * Sends to an account instead of a uid, keyed by the account's CallInfo. Without a call that
	 * has both a call id and a ChatInfo, the message is handed to onCallAlerting, either at once
	 * when a cached call already names its callee, or after callUser(account) alerts. There it is
	 * bound to the uid, stored, filed in the news feed, and sent if a chat exists or parked
	 * otherwise. With a full call it is stored and sent in place.
	 */
	private void sendUserMessage(String account, final ChatRoomRichMsg pRichMsg,int msg_type,int off_file){
		// Status 1 is set before the network check here, unlike in reSendMsg; the check overwrites
		// it with 3 on failure.
		pRichMsg.setStatusWithChanged(1);
		final ChatCache chatCache = getChatCache();
		
		CallInfo call = getChatCache().getCallInfo(account);
		if(call==null||call.getCallid()==null||call.getChatInfo()==null){//处理离线消息
			if(UserCenter.getInstance().checkNetwork()){
				LogUtils.e(EB_STATE_CODE.EB_STATE_SENDFAILURE.getMessage());	
				pRichMsg.setStatusWithChanged(3);
				
				return;
			}
			
			
			CallUserListener callUserListener = new CallUserListener(){

				@Override
				public void onCalling() {
					
				}

				@Override
				public void onCallAlerting(Long uid, Long callid) {
					// The uid from the call is written into the message, so later lookups such as
					// reSendMsg find its chat.
					pRichMsg.setToUid(uid);
					chatCache.addChatMsgs(uid, pRichMsg);
                    DynamicNews news = new DynamicNews(uid);
					// The news entry takes the cached display name of the uid and the message's
					// tip html, tip text and time.
					news.init(EbCache.getInstance().getSysDataCache().getName(uid), 
	                		pRichMsg.getTipHtml(), 
	                		pRichMsg.getTipText(), 
	                		pRichMsg.getMsgTime(), DynamicNews.TYPE_USERCHAT);
					news.initCardInfo(uid);
					EbCache.getInstance().getSysDataCache().addDynamicNews(news);
					ChatInfo chat = chatCache.getChatInfo(uid);
					if(chat!=null){// the user's call already has its chat
						getEBServiceCache().getEBChatManager(chat.getCm_server())
						.send(UserCenter.getInstance().getUserid(),uid, 0, chat.getChatId(), msg_type, off_file,pRichMsg);
					}else{
						// No chat yet for this uid: the message is parked and goes out with the
						// others when enterChat flushes them.
						chatCache.addSendChatMsgsCache(uid, pRichMsg);
					}
					
				}

				@Override
				public void onFailure(String errMsg) {
					pRichMsg.setStatusWithChanged(3);
				}
				
			};
			if(call!=null&&call.getCallTo()!=null){
				// A call to the account is being placed: the message waits for its chat.
				callUserListener.onCallAlerting(call.getCallTo(), call.getCallid());
			}else{
				// callUser(account) places or joins a call and calls onCallAlerting with the
				// callee uid and call id once a call exists.
				callUser(account,callUserListener);
			}
		}else{//处理在线消息
			// A full call already knows the callee uid and the chat, so the message is stored and
			// filed in the news feed before the network check, with the call's card info.
			pRichMsg.setToUid(call.getCallTo());
			
			chatCache.addChatMsgs(call.getCallTo(), pRichMsg);
			
            DynamicNews news = new DynamicNews(call.getCallTo());
			news.init(EbCache.getInstance().getSysDataCache().getName(call.getCallTo()), 
            		pRichMsg.getTipHtml(), 
            		pRichMsg.getTipText(), 
            		pRichMsg.getMsgTime(), DynamicNews.TYPE_USERCHAT,call.getCardInfo());
			
			EbCache.getInstance().getSysDataCache().addDynamicNews(news);
			// A network failure here still leaves the message in the cache and the news feed,
			// marked 3.
			if(UserCenter.getInstance().checkNetwork()){
				LogUtils.e(EB_STATE_CODE.EB_STATE_SENDFAILURE.getMessage());	
				pRichMsg.setStatusWithChanged(3);
				
				return;
			}
			getEBServiceCache().getEBChatManager(call.getChatInfo().getCm_server())
			.send(UserCenter.getInstance().getUserid(),call.getCallTo(), 0, call.getChatInfo().getChatId(), msg_type, off_file,pRichMsg);
			
				
		}
		
	}
	
	
	/**
	 * 发送消息
	 * @param to
	 * @param pRichMsg
	 */
	private void sendMsg(Long to,final ChatRoomRichMsg pRichMsg,int msg_type,int off_file){
		// A file keeps 9 (waiting for the receiver) or 10 (offline: its data goes at once).
		if(pRichMsg.getStatus()!=9&&pRichMsg.getStatus()!=10) pRichMsg.setStatusWithChanged(1);
		
		final ChatCache chatCache = getChatCache();
		// The ChatInfo is read before anything is stored; whether it is null alone decides between
		// the direct send and the park-and-call path below.
		ChatInfo chatInfo = chatCache.getChatInfo(to);
		
		// The message is stored and filed in the news feed before the network check, so even a
		// send that fails at once shows in the chat with status 3.
		chatCache.addChatMsgs(to, pRichMsg);
		
		DynamicNews news = new DynamicNews(to);
		
		// Example: sendGroupText sets chat type 1, so the entry is TYPE_GROUPCHAT; every other
		// public sender here sets 0 and gets TYPE_USERCHAT.
		int type = DynamicNews.TYPE_USERCHAT;
		if(pRichMsg.getChatType() == 1){
			type = DynamicNews.TYPE_GROUPCHAT;
		}
		news.init(EbCache.getInstance().getSysDataCache().getName(to), 
        		pRichMsg.getTipHtml(), 
        		pRichMsg.getTipText(), 
        		pRichMsg.getMsgTime(), type);
		news.initCardInfo(to);
		EbCache.getInstance().getSysDataCache().addDynamicNews(news);
		if(UserCenter.getInstance().checkNetwork()){
			LogUtils.e(EB_STATE_CODE.EB_STATE_SENDFAILURE.getMessage());	
			pRichMsg.setStatusWithChanged(3);
			
			return;
		}

		if(chatInfo==null){//处理离线消息
			// Parked before the call starts, so the chat entered for this id finds the message in
			// the send cache when eb_cm_enter succeeds.
			chatCache.addSendChatMsgsCache(to, pRichMsg);
			CallUserListener callUserListener = new CallUserListener(){

				@Override
				public void onCalling() {
					
				}

				@Override
				public void onCallAlerting(Long uid, Long callid) {
					
				}

				@Override
				public void onFailure(String errMsg) {
					pRichMsg.setStatusWithChanged(3);
				}
				
			};
			// callUser(Long) and callGroup return without any callback when a CallInfo for the id
			// is already cached; the parked message then waits for that call's chat.
			if(pRichMsg.getChatType()==0){
				callUser(to,callUserListener);
			}else{
				callGroup(to,callUserListener);
			}
		}else{//处理在线消息
			if(pRichMsg.getChatType()==0){
				// msg_type and off_file come from the caller; for example sendOfflineFile passes
				// EB_MSG_FILE with off_file 1, while all other public senders pass off_file 0.
				getEBServiceCache().getEBChatManager(chatInfo.getCm_server())
				.send(UserCenter.getInstance().getUserid(),to, 0, chatInfo.getChatId(), msg_type, off_file,pRichMsg);

			}else{
				getEBServiceCache().getEBChatManager(chatInfo.getCm_server())
				.send(UserCenter.getInstance().getUserid(),null, 0, chatInfo.getChatId(), msg_type, off_file,pRichMsg);
			}
		}
	}
	
	/**
	 * 发送存储在本地的消息内容
	 * @param dep_code
	 * @param cm_server
	 * @param cm_id
	 */
	private void sendGroupMsgs(Long dep_code,String cm_server,Long cm_id) {
		// Called from the eb_cm_enter callbacks of enterGroupChat and enterChat; returns at once
		// when nothing was parked for the group.
		List<ChatRoomRichMsg> msgs = EbCache.getInstance().getChatCache().getSendChatMsgsCache(dep_code);
		if(msgs==null){
			return;
		}
		// The loop runs while holding the list's own monitor, which guards only against other code
		// that also locks this list.
		synchronized (msgs) {
			for(ChatRoomRichMsg msg : msgs) {
				// File messages go as EB_MSG_FILE and all others as EB_MSG_RICH, each with
				// off_file 0 and a null receiver, as a group send.
				if(msg.getType() == ChatRoomRichMsg.TYPE_FILE){
					EbClientService.getInstance().getEbServiceCache()
					.getEBChatManager(cm_server)
					.send(EbCache.getInstance().getSysDataCache().getUser().getUid(), null, 0, cm_id,
							EB_MSG_TYPE.EB_MSG_FILE.getValue(), 0,msg);
				}else{
					EbClientService.getInstance().getEbServiceCache()
					.getEBChatManager(cm_server)
					.send(EbCache.getInstance().getSysDataCache().getUser().getUid(), null, 0, cm_id,
							EB_MSG_TYPE.EB_MSG_RICH.getValue(), 0,msg);
				}
				
			}
			// The list is emptied in place and stays registered under dep_code. sendMsgs instead
			// removes it from the cache.
			msgs.clear();
		}
	}
	
	
	/**
	 * 进入群组
	 * @param um_server
	 * @param callid
	 * @param um_key
	 * @param dep_code
	 */
	private void enterGroupChat(String um_server,final Long callid,String um_key, final Long dep_code) {
		// The call id is recorded under the group before eb_c_enter, so callHangup and callExit,
		// which act only on a CallInfo with a call id, can reach this call.
		final AccountInfo user = EbCache.getInstance().getSysDataCache().getUser();
		EbCache.getInstance().getChatCache().setCallId(dep_code, callid);
		EbClientService.getInstance().getEbServiceCache()
		.getEBUserManager(um_server).eb_c_enter(user.getUid(), callid, dep_code, um_key, new EBCallBack(){
			@Override
			public void success(Response res) {
				// The reply gives the chat server, chat id and chat key; the ChatInfo built from
				// them is cached under the group id, which is the key sendMsg and reSendMsg look
				// up to send directly.
				final String cm_server = (String)CallBackUtils.getPvValue(res, "cm-server");
				final Long cm_id = (Long)CallBackUtils.getPvValue(res, "cm-id");
				String cm_key = (String)CallBackUtils.getPvValue(res, "cm-key");
				
				ChatInfo chat = new ChatInfo();
				chat.setChatId(cm_id);
				chat.setCm_server(cm_server);
				chat.setChatkey(cm_key);
				
				EbCache.getInstance().getChatCache().addChatInfo(dep_code, chat);
				
				// Parked group messages are flushed only after eb_cm_enter succeeds, using the
				// server and chat id from the enter reply.
				EbClientService.getInstance().getEbServiceCache()
				.getEBChatManager(cm_server).eb_cm_enter(
						user.getLogon_type(),user.getUid(), dep_code, null, callid, cm_id, cm_key,
						new EBCallBack(){

							@Override
							public void success(Response res) {
								sendGroupMsgs(dep_code,cm_server,cm_id);
							}
					
				});
								
				// Handler message 10 is posted right after eb_cm_enter is issued, without waiting
				// for its result; unlike in enterChat it carries no obj.
				Message m = new Message();
				m.what = 10;
				
				EbCache.getInstance().getHandler().sendMessage(m);
			
			}
		});
		
	}
	
	/**
	 * 呼叫群组
	 * @param groupid
	 * @param listener
	 */
	public void callGroup(final Long groupid,final CallUserListener listener){
		
		// Each early exit reports through the listener when one is given, and nothing is cached
		// before every check has passed.
		if(UserCenter.getInstance().checkNetwork()){
			if(listener!=null){
				listener.onFailure(EB_STATE_CODE.EB_STATE_SENDFAILURE.getMessage());
			}
			return;
		}
		
		final AccountInfo user = UserCenter.getInstance().getUser();
		if( groupid == null){
			if(listener!=null){
				listener.onFailure("呼叫用户时，呼叫群组号码不能为空！");
			}
			return;
		}
		
		if( user == null){
			if(listener!=null){
				listener.onFailure("呼叫群组时，必须先登录！");
			}
			return;
		}	
		
		GroupInfo groupInfo = EbCache.getInstance().getSysDataCache().getGroupInfo(groupid);
		
		if(groupInfo==null){
			if(listener!=null){
				listener.onFailure("帐号不存在，无法进行会话！");
			}
			return;
		}else if(groupInfo.getMy_emp_id()==null||groupInfo.getMy_emp_id()<=0){
			if(listener!=null){
				listener.onFailure("不是该群组成员，不能发起会话！");
			}
			return;
		}
		final ChatCache chatCache = getChatCache();
		
		// A cached call to the group ends the method with no callback at all, not even onCalling.
		if(chatCache.getCallInfo(groupid)!=null){//如果有呼叫请求，不处理
			return;
		}
		
		if(listener!=null){
			listener.onCalling();
		}
		
		// The chain runs loadMembers, then the group's UM server query, then eb_c_call with the
		// group id; a failure at any step reaches the listener's onFailure.
		UserCenter.getInstance().loadMembers(groupid,new LoadMemberListener(){

			@Override
			public void onFailure(String errMsg) {
				if(listener!=null){
					listener.onFailure(errMsg);
				}
			}

			@Override
			public void onLoadMemberSuccess() {
				LogonCenter.getInstance().l_query_depUMServer(groupid,new EBCallBack(){
					@Override
					public void success(Response res) {
						String umServer = (String)CallBackUtils.getPvValue(res, "um-server");
						final String um_key = (String)CallBackUtils.getPvValue(res, "um-key");

						getEBServiceCache().getEBUserManager(umServer)
						.eb_c_call(user.getUid(), null, groupid, null, null, 0, new EBCallBack(){
							@Override
							public void success(Response res) {
								
								Long callid = (Long)CallBackUtils.getPvValue(res, "call-id");
								// The group's CallInfo is created only here, after eb_c_call
								// succeeds, followed by its UM server and the chat entry;
								// onCallAlerting is not called on this path.
								chatCache.addGroupCall(groupid);
								chatCache.setCallUmServer(groupid, umServer);
								enterGroupChat(umServer, callid, um_key, groupid);
							}
							
							@Override
							public void failure(String err) {
								if(listener!=null){
									listener.onFailure(err);
								}
							}
						
						});
						
					}
					
					@Override
					public void failure(String err) {
						if(listener!=null){
							listener.onFailure(err);
						}
					};

				});
			}
			
		});

	}
	
	/**
	 * 呼叫用户
	 * @param uid
	 */
	public void callUser(final Long uid,final CallUserListener listener){
		// called keeps the requested uid for the lookup callbacks, where a local uid read from the
		// reply shadows the parameter.
		final Long called = uid;
		if(UserCenter.getInstance().checkNetwork()){
			listener.onFailure(EB_STATE_CODE.EB_STATE_SENDFAILURE.getMessage());
			return;
		}
		
		final AccountInfo user = UserCenter.getInstance().getUser();
		if( uid == null){
			if(listener!=null){
				listener.onFailure("帐号不存在，无法进行会话！");
			}
			return;
		}
		
		if( user == null){
			if(listener!=null){
				listener.onFailure("呼叫用户时，必须先登录！");
			}
			return;
		}	
		
		// The subtraction compares the two values after unboxing; for example calling uid 1001
		// while logged in as 1001 gives 0 and fails here.
		if(uid-user.getUid()==0){
			if(listener!=null){
				listener.onFailure("不能呼叫用户自己！");
			}
			return;
		}

		String umServer = null;
		
		// A cached CallInfo for the uid means a call is being placed or is live; this returns with
		// no callback.
		CallInfo call = getChatCache().getCallInfo(uid);
		if(call!=null){//如果有呼叫请求，不处理
			return ;
		}
			
		final MemberInfo member = EbCache.getInstance().getSysDataCache().getMember(uid);
		// A cached member with a UM server gets its CallInfo at once and skips the server lookup.
		if(member!=null){
			umServer = member.getUm_server();
		
			if(uid!=null&&umServer!=null){
			
				CallInfo callinfo = new CallInfo();
				callinfo.setCallTo(uid);
				callinfo.setUmServer(umServer);
				getChatCache().addUserCall(callinfo);
			}
		}

		if(uid!=null&&umServer != null){
			callUser(uid,umServer,listener);
		}else{//如果群组成员为空，则通过获取账号对应的服务地址进行呼叫
			// This path is taken when the member is not cached or has no UM server. The server is
			// looked up by account, here the uid as a string. The CallInfo is cached first, so that
			// sends made while the lookup runs wait for this call instead of placing their own.
			getChatCache().addUserCall(uid);
			LogonCenter.getInstance().l_query_userUMServer(String.valueOf(uid), new EBCallBack(){

				@Override
				public void success(Response res) {
					Long uid = (Long)CallBackUtils.getPvValue(res, "uid");
					String umServer = (String)CallBackUtils.getPvValue(res, "um-server");
					
					// A blank UM server in the reply falls back to the user's own address.
					if(StringUtils.isBlank(umServer)){
						umServer = user.getAddress();
					}
					
					// An unknown account removes the placeholder CallInfo stored under the
					// requested uid before the failure is reported.
					if(res.getCode()==EB_STATE_CODE.EB_STATE_ACCOUNT_NOT_EXIST.getValue()){
						getChatCache().removeCall(called);
						if(listener!=null){
							listener.onFailure(EB_STATE_CODE.EB_STATE_ACCOUNT_NOT_EXIST.getMessage());
						}
						
						return;
					}
					
					// Any code other than user offline marks the user online, and the call goes
					// ahead in both cases.
					if(res.getCode()==EB_STATE_CODE.EB_STATE_USER_OFFLINE.getValue()){
						getChatCache().changeUserLineState(uid, EB_USER_LINE_STATE.EB_LINE_STATE_OFFLINE.getValue());
					}else{
						getChatCache().changeUserLineState(uid, EB_USER_LINE_STATE.EB_LINE_STATE_ONLINE.getValue());
					}

					// The CallInfo is looked up under the uid from the reply and created when none
					// is cached there, before the UM server is set on it.
					CallInfo callinfo = getChatCache().getCallInfo(uid);
					if(callinfo==null){
						callinfo = new CallInfo();
						callinfo.setCallTo(uid);
						getChatCache().addUserCall(callinfo);
					}
					callinfo.setUmServer(umServer);
					
					callUser(uid,umServer,listener);
				}

				@Override
				public void failure(String err) {
					getChatCache().removeCall(called);
					if(listener!=null){
						listener.onFailure(err);
					}
					
				}
				
			});
		}
	}
	
	/**
	 * Places the actual call once a CallInfo exists. It returns silently without a CallInfo,
	 * reports onCallAlerting at once when the call already has an id, and otherwise sends
	 * eb_c_call, storing the call id from the reply on the CallInfo cached at that moment.
	 */
	private void callUser(final Long uid,String umServer,final CallUserListener listener){
		AccountInfo user = UserCenter.getInstance().getUser();
		
		CallInfo call = getChatCache().getCallInfo(uid);
		if(call==null){//没有呼叫信息，不处理
			return ;
		}
		
		if(call.getCallid()!=null){
			if(listener!=null){
				listener.onCallAlerting(uid,call.getCallid());
			}
			return;
		}
		
		
		getEBServiceCache().getEBUserManager(umServer)
		.eb_c_call(user.getUid(), uid, null, null, null, 0, new EBCallBack(){
			@Override
			public void success(Response res) {
				
				Long callid = (Long)CallBackUtils.getPvValue(res, "call-id");
				
				CallInfo call = getChatCache().getCallInfo(uid);
				// If the CallInfo was removed while eb_c_call ran, the listener gets the overtime
				// message and the new call id is not stored.
				if(call==null){
					listener.onFailure(EB_STATE_CODE.EB_STATE_OVERTIME.getMessage());
					return;
				}else{
					call.setCallid(callid);
				}
				
				if(listener!=null){
					listener.onCallAlerting(uid, callid);
				}
				
			}
			
			@Override
			public void failure(String err) {
				// A failed call removes its CallInfo, so a later send to the same uid places a
				// fresh call.
				getChatCache().removeCall(uid);
				if(listener!=null){
					listener.onFailure(err);
				}
				
			}
		
		});
		
	}
	
	
	/**
	 * 呼叫用户
	 * @param account
	 * @param listener
	 */
	public void callUser(String account,final CallUserListener listener){
		
		if(UserCenter.getInstance().checkNetwork()){
			listener.onFailure(EB_STATE_CODE.EB_STATE_SENDFAILURE.getMessage());
			return;
		}
		
		final AccountInfo user = UserCenter.getInstance().getUser();
		if( account == null){
			if(listener!=null){
				listener.onFailure("呼叫用户时，呼叫用户帐号不能为空！");
			}
			return;
		}
		
		if( user == null){
			if(listener!=null){
				listener.onFailure("呼叫用户时，必须先登录！");
			}
			return;
		}	
		
		// StringUtils.equals is null-safe: the own account is matched only when both strings are
		// equal, and the null account was already rejected above.
		if(StringUtils.equals(account, user.getAccount())){
			if(listener!=null){
				listener.onFailure("不能呼叫用户自己！");
			}
			return;
		}

		Long uid = null;
		String umServer = null;
		// Calls are looked up by account here; a CallInfo found this way stops the method with no
		// callback.
		CallInfo call = getChatCache().getCallInfo(account);
		if(call!=null){//如果有呼叫请求，不处理
			return ;
		}
			
		MemberInfo member = EbCache.getInstance().getSysDataCache().getMemberByAccount(account);
		if(member!=null){
			uid = member.getEmp_uid();
			umServer = member.getUm_server();
		
			if(uid!=null&&umServer!=null){
				// A call already cached under the member's uid, for example one placed by uid, is
				// taken over instead of placing a second one.
				if(joinCall(uid, account, listener)){
					return;
				}
				CallInfo callinfo = new CallInfo();
				callinfo.setCallTo_account(account);
				callinfo.setCallTo(uid);
				callinfo.setUmServer(umServer);
				// onCalling fires before the CallInfo is cached; on the lookup path below it fires
				// before the query starts.
				listener.onCalling();
				getChatCache().addUserCall(callinfo);
			}
		}

		if(uid!=null&&umServer != null){
			callUser(uid,umServer,listener);
		}else{//如果群组成员为空，则通过获取账号对应的服务地址进行呼叫
			listener.onCalling();
			LogonCenter.getInstance().l_query_userUMServer(account, new EBCallBack(){
				@Override
				public void success(Response res) {
								
					// A missing account stores no CallInfo on this path, so nothing needs
					// removing.
					if(res.getCode()==EB_STATE_CODE.EB_STATE_ACCOUNT_NOT_EXIST.getValue()){
						if(listener!=null){
							listener.onFailure(EB_STATE_CODE.EB_STATE_ACCOUNT_NOT_EXIST.getMessage());
						}
						
						return;
					}
					
					// Offline and online replies differ only in the line state recorded; both join
					// an existing call or cache a new CallInfo with account, uid and UM server,
					// then place the call.
					if(res.getCode()==EB_STATE_CODE.EB_STATE_USER_OFFLINE.getValue()){
						Long uid = (Long)CallBackUtils.getPvValue(res, "uid");
						String umServer = (String)CallBackUtils.getPvValue(res, "um-server");
								
						getChatCache().changeUserLineState(uid, EB_USER_LINE_STATE.EB_LINE_STATE_OFFLINE.getValue());
						if(joinCall(uid, account, listener)){
							return;
						}

						CallInfo callinfo = new CallInfo();
						callinfo.setCallTo_account(account);
						callinfo.setCallTo(uid);
						callinfo.setUmServer(umServer);
						getChatCache().addUserCall(callinfo);
						
						callUser(uid,umServer,listener);
						
						return;
					}
					Long uid = (Long)CallBackUtils.getPvValue(res, "uid");
					String umServer = (String)CallBackUtils.getPvValue(res, "um-server");
							
					getChatCache().changeUserLineState(uid, EB_USER_LINE_STATE.EB_LINE_STATE_ONLINE.getValue());
					if(joinCall(uid, account, listener)){
						return;
					}
					
					CallInfo callinfo = new CallInfo();
					callinfo.setCallTo_account(account);
					callinfo.setCallTo(uid);
					callinfo.setUmServer(umServer);
					getChatCache().addUserCall(callinfo);
					
					callUser(uid,umServer,listener);
				}
				
				@Override
				public void failure(String err) {
					if(listener!=null){
						listener.onFailure(err);
					}
				}
				
			});
		}
	}
	
	/**
	 * A call with the user that is placed or going on already serves the account too: the
	 * listener is told of it, and no second call is placed.
	 */
	private boolean joinCall(Long uid, String account, CallUserListener listener) {
		CallInfo call = getChatCache().getCallInfo(uid);
		if(call==null){
			return false;
		}
		call.setCallTo_account(account);
		if(listener!=null){
			// The call id passed may still be null when the uid's call is only being placed.
			listener.onCallAlerting(uid, call.getCallid());
		}
		return true;
	}
	
	/**
	 * <pre>
	 * 发送方请求发送文件：由发送方调用 eb_cm_mack(3)，接收方收到 eb_c_msg 中的
	 * MSG_FILE_REQUEST 及 file-send-type=1 后，可 再调用 eb_cm_mack(3)来拒绝或接受此文
	 * 件请求；
	 * </pre>
	 * @param msg
	 */
	public void acceptFile(ChatRoomRichMsg msg){
		// When checkNetwork is true the request is dropped silently, with no status change.
		if(UserCenter.getInstance().checkNetwork()){
			return;
		}
		
		if(msg ==null){
			return;
		}
		
		// The chat is found by the message's chat id; status 5 is saved and ack type 3 sent only
		// when that chat is cached.
		ChatInfo chat = getChatCache().getChatInfoFromChatId(msg.getChatid());
		if(chat!=null){
				msg.setStatus(5);
				DbDao.getInstance().saveOrUpdateChatMsg(msg);
				getEBServiceCache().getEBChatManager(chat.getCm_server())
					.eb_cm_mack(UserCenter.getInstance().getUserid(), msg.getChatid(), null,msg.getMsgid(), 3, null);
		}
	}
	
	/**
	 * 处理离线文件请求，从服务器下载文件
	 * @param msg
	 */
	public void acceptOfflineFile(ChatRoomRichMsg msg){
		if(UserCenter.getInstance().checkNetwork()){
			return;
		}

		if(msg==null){
			return;
		}
		
		// Status 5 is saved before the download starts, the same value acceptFile uses; the
		// resource is fetched by id from the message's resource server.
		msg.setStatus(5);
		DbDao.getInstance().saveOrUpdateChatMsg(msg);
		UserCenter.getInstance().loadResource(msg.getRes_id(), msg.getRes_cm_server());
	}
	
	/**
	 * <pre>
	 * 改为离线发送文件：先调用 eb_cm_mack(2) 取消在线发送，
	 * 再以离线文件方式重新发送。
	 * </pre>
	 * @param msg
	 */
	public void sendOfflineFile(ChatRoomRichMsg msg){
		if(UserCenter.getInstance().checkNetwork()||msg==null){
			LogUtils.e("网络异常或者会话对象为空！");
			return;
		}
		
		// Unlike acceptFile, the chat is looked up by the receiver uid.
		ChatInfo chat = getChatCache().getChatInfo(msg.getToUid());
		if(chat!=null){
			// Ack type 2 ends the online transfer first; then the message leaves PicSendQueue and
			// a new message with the same path is sent with status 10, EB_MSG_FILE and off_file 1.
			getEBServiceCache().getEBChatManager(chat.getCm_server())
				.eb_cm_mack(UserCenter.getInstance().getUserid(), chat.getChatId(), null,msg.getMsgid(), 2, null);
			
			//移出发送队列，再以离线文件方式重新发送
			PicSendQueue.getInstance().removeQueue(msg.getMsgid());
			ChatRoomRichMsg pRichMsg = new ChatRoomRichMsg(msg.getToUid());
			pRichMsg.setFilePath(msg.getFilePath());
			pRichMsg.setChatType(0);
			pRichMsg.setStatus(10);
			sendMsg(pRichMsg.getToUid(),pRichMsg,EB_MSG_TYPE.EB_MSG_FILE.getValue(),1);
		}else{
			LogUtils.e("会话缓存为空！");
			return;
		}
		
		// The original message is set to status 14 and the UI is notified once it was resent.
		msg.setStatus(14);
		DbDao.getInstance().saveOrUpdateChatMsg(msg);
		Message m = EbCache.getInstance().getHandler().obtainMessage();
		m.what =24;
		m.obj  = msg;
		EbCache.getInstance().getHandler().sendMessage(m);
	}
	
	/**
	 * 取消发送文件
	 * @param msg
	 */
	public void cancelSendFile(ChatRoomRichMsg msg){
		if(UserCenter.getInstance().checkNetwork()){
			return;
		}
		
		if(msg==null){
			return;
		}
		
		ChatInfo chat = getChatCache().getChatInfo(msg.getToUid());
		if(chat!=null){
			getEBServiceCache().getEBChatManager(chat.getCm_server())
				.eb_cm_mack(UserCenter.getInstance().getUserid(), chat.getChatId(), null,msg.getMsgid(), 2, null);
		}
		
		// Queue removal, status 13 and the handler message 24 happen even when no chat is cached,
		// so the transfer stops locally regardless.
		PicSendQueue.getInstance().removeQueue(msg.getMsgid());
		msg.setStatus(13);
		DbDao.getInstance().saveOrUpdateChatMsg(msg);
		Message m = EbCache.getInstance().getHandler().obtainMessage();
		m.what =24;
		m.obj  = msg;
		EbCache.getInstance().getHandler().sendMessage(m);
	}
		
	/**
	 * 取消接收文件
	 * @param msg
	 */
	public void cancelReceiveFile(ChatRoomRichMsg msg){
		if(UserCenter.getInstance().checkNetwork()){
			return;
		}
		
		if(msg==null){
			return;
		}
		
		// The chat server comes from the cached chat when there is one, else from the message's
		// resource server.
		ChatInfo chat = getChatCache().getChatInfoFromChatId(msg.getChatid());
		String cmserver = null;
		if(chat!=null){
			cmserver = chat.getCm_server();
		}else{
			cmserver = msg.getRes_cm_server();
		}

		// A message with a resource server is cancelled by resource id without a chat id.
		// Otherwise the chat id is used, when the chat is cached; the local status is set either way.
		if(msg.getRes_cm_server()!=null){
			getEBServiceCache().getEBChatManager(cmserver)
			.eb_cm_mack(UserCenter.getInstance().getUserid(), null, msg.getRes_id(),msg.getMsgid(), 2, null);
				
		}else if(chat!=null){
			getEBServiceCache().getEBChatManager(cmserver)
			.eb_cm_mack(UserCenter.getInstance().getUserid(), chat.getChatId(), null,msg.getMsgid(), 2, null);
		}
		
		// Status 8 is saved and message 24 posted whichever ack was sent, including when none was.
		msg.setStatus(8);
		DbDao.getInstance().saveOrUpdateChatMsg(msg);
		Message m = EbCache.getInstance().getHandler().obtainMessage();
		m.what =24;
		m.obj  = msg;
		EbCache.getInstance().getHandler().sendMessage(m);
	}
		
	/**
	 * 接受方拒绝接受文件
	 * @param msg
	 */
	public void rejectFile(ChatRoomRichMsg msg){
		if(UserCenter.getInstance().checkNetwork()){
			return;
		}
		
		if(msg==null){
			return;
		}
		
		ChatInfo chat = getChatCache().getChatInfoFromChatId(msg.getChatid());
		if(chat!=null){
			// Status 8 is saved before ack type 2 is sent, and both happen only when the chat is
			// cached.
			msg.setStatus(8);	
			DbDao.getInstance().saveOrUpdateChatMsg(msg);

			getEBServiceCache().getEBChatManager(chat.getCm_server())
				.eb_cm_mack(UserCenter.getInstance().getUserid(), msg.getChatid(), null,msg.getMsgid(), 2, null);
		}

	}
	
	/**
	 * 把会话人拉进会话 
	 * @param to_uid 被呼叫用户账号
	 */
	public void call2Group(final Long to_uid,final CallUserListener listener) {
		final AccountInfo user = UserCenter.getInstance().getUser();
		// These early exits only log; the listener is not told.
		if(to_uid == null) {
			Log.err("创建临时讨论组时，呼叫帐号不能为空！");
			return;
		}
		
		if(user == null) {
			Log.err("创建临时讨论组时，必须先登录！");
			return;
		}
				
		// onCalling fires before the state of the user call is known.
		if(listener!=null) {
			listener.onCalling();
		}
		
		CallInfo call = getChatCache().getCallInfo(to_uid);
		// With a live call to the user, eb_c_call is sent with that call id and 1 as its last
		// argument, and the reply names a group that enterCall2Group enters.
		if(call!=null && call.getCallid()!=null) {
			getEBServiceCache().getEBUserManager(call.getUmServer())
			.eb_c_call(user.getUid(), to_uid, null, null, call.getCallid(), 1, new EBCallBack(){
				@Override
				public void success(Response res) {
					
					Long callid = (Long)CallBackUtils.getPvValue(res, "call-id");
					enterCall2Group(res);
					
					if(listener!=null){
						listener.onCallAlerting(to_uid, callid);
					}
					
				}
				
				@Override
				public void failure(String err) {
					if(listener!=null){
						listener.onFailure(err);
					}
					
				}
			
			});
		}else{
			// Otherwise a call to the user is placed first; once it alerts, the same eb_c_call is
			// made on the CallInfo's UM server with the call id just obtained.
			callUser(to_uid, new CallUserListener(){

				@Override
				public void onCalling() {
					
				}

				@Override
				public void onCallAlerting(final Long uid, Long callid) {
					// callUser(Long) caches the CallInfo before it alerts, so the lookup here
					// finds the call that just alerted.
					getEBServiceCache().getEBUserManager(getChatCache().getCallInfo(uid).getUmServer())
						.eb_c_call(user.getUid(), to_uid, null, null, callid, 1, new EBCallBack(){

						@Override
						public void success(Response res) {
							Long callid = (Long)CallBackUtils.getPvValue(res, "call-id");
							enterCall2Group(res);
							if(listener!=null){
								listener.onCallAlerting(to_uid, callid);
							}
						}
							
						@Override
						public void failure(String err) {
							if(listener!=null){
								listener.onFailure(err);
							}
						}
						
					});
				}

				@Override
				public void onFailure(String errMsg) {
					if(listener!=null){
						listener.onFailure(errMsg);
					}
				}
				
			});
			
		}
	}
	
	
	/**
	 * Enters the chat of the group that call2Group made (the reply gives its dep-code, um-server
	 * and um-key), as callGroup does, and loads the new group.
	 */
	private void enterCall2Group(Response res) {
		Long dep_code = (Long)CallBackUtils.getPvValue(res, "dep-code");
		String umServer = (String)CallBackUtils.getPvValue(res, "um-server");
		// loadGroup starts before the call is cached and the chat entered; the steps after it
		// match callGroup's success path.
		UserCenter.getInstance().loadGroup(dep_code);
		getChatCache().addGroupCall(dep_code);
		getChatCache().setCallUmServer(dep_code, umServer);
		enterGroupChat(umServer, (Long)CallBackUtils.getPvValue(res, "call-id"), (String)CallBackUtils.getPvValue(res, "um-key"), dep_code);
	}
	
	/**
	 * 会话挂断
	 * @param to
	 */
	public void callHangup(final Long to){
		final AccountInfo user = UserCenter.getInstance().getUser();
				
		if(to == null) {
			Log.err("挂断会话时，呼叫编号不能为空！");
			return;
		}
		
		if(user == null) {
			Log.err("挂断会话时，必须先登录！");
			return;
		}
	
		ChatCache chatCache = getChatCache();
		CallInfo call = chatCache.getCallInfo(to);

		// Only a call with a call id is hung up and removed; one still being placed stays cached.
		if(call!=null&&call.getCallid()!=null){
			// callHangup passes 1 where callExit passes 0 as the second argument of eb_c_hangup.
			getEBServiceCache().getEBUserManager(call.getUmServer())
				.eb_c_hangup(user.getUid(), 1, call.getCallid(), null);
			
			chatCache.removeCall(to);
		}
	}
	
	
	/**
	 * 会话挂断
	 * @param account
	 */
	public void callHangup(final String account){
		final AccountInfo user = UserCenter.getInstance().getUser();
		
		if(account == null) {
			Log.err("挂断会话时，呼叫帐号不能为空！");
			return;
		}
		
		if(user == null) {
			Log.err("挂断会话时，必须先登录！");
			return;
		}
	
		ChatCache chatCache = getChatCache();
		CallInfo call = chatCache.getCallInfo(account);

		if(call!=null&&call.getCallid()!=null){
			getEBServiceCache().getEBUserManager(call.getUmServer())
				.eb_c_hangup(user.getUid(), 1, call.getCallid(), null);
			
			// removeCall is given the callee uid of the CallInfo that was found by account.
			chatCache.removeCall(call.getCallTo());
		}
	}
		
	/**
	 * 会话退出
	 * @param to
	 */
	public void callExit(final Long to) {
		final AccountInfo user = UserCenter.getInstance().getUser();
				
		if(to == null) {
			Log.err("退出会话时，呼叫编号不能为空！");
			return;
		}
		
		if(user == null) {
			Log.err("退出会话时，必须先登录！");
			return;
		}
	
		ChatCache chatCache = getChatCache();
		CallInfo call = chatCache.getCallInfo(to);

		// Exit also needs a UM server on the CallInfo, which hangup does not check.
		if(call!=null&&call.getCallid()!=null&&call.getUmServer()!=null){
			getEBServiceCache().getEBUserManager(call.getUmServer())
				.eb_c_hangup(user.getUid(), 0, call.getCallid(), null);
			
			chatCache.removeCall(to);
		}
		
	}
	
	/**
	 * ------------------------------------------------------------
	 *						发送 文件消息
	 * ------------------------------------------------------------
	 * @param sCallId : 话呼ID.
	 * @param sFilePath : 文件路径.
	 * @param sTo : 接收方.
	 * @param bPrivate : 是否私有消息.
	 */
	public void sendFile(String sCallId, String sFilePath, String sTo, boolean bPrivate) {
	}

	/**
	 * ------------------------------------------------------------
	 *						开始录音.
	 * ------------------------------------------------------------
	 * @return
	 */
	public ExtAudioRecorder startRecording() {
		ExtAudioRecorder recorder;
		// The file is named by the current time in milliseconds inside the chat voice folder; for
		// example a time of 1234 ms gives 1234.wav.
		recorder = ExtAudioRecorder.getInstanse(false);
		recorder.recordChat(FileCacheUtils.getChatVoicePath(), System.currentTimeMillis() + ".wav");
		return recorder;
	}
	
	/**
	 * ------------------------------------------------------------
	 *						开始录音.
	 * ------------------------------------------------------------
	 * @return
	 */
	@SuppressLint("Wakelock") 
	public RecordHelper startRecording(final Context ctx) {
		PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
		// The wake lock dims but keeps the screen on; it is held while the recorder reports state
		// 1 or 2 and released on any other state if held.
		final PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "SoundRecorder");
		RecordHelper recorder = new RecordHelper();
		recorder.setOnStateChangedListener(new RecordHelper.OnStateChangedListener() {
			@Override
			public void onStateChanged(int state) {
				if (state == 2 || state == 1)
					wakeLock.acquire(); // we don't want to go to sleep while recording or playing
				else if (wakeLock.isHeld()) wakeLock.release();
			}

			@Override
			public void onError(int error) {
			}
		});
		// The listener is attached before recording starts, so the first state change already
		// drives the lock.
		recorder.startRecording(ctx);
		return recorder;
	}

	/**
	 * 登录会话
	 */
	public void enterChat(String um_server,final Long callid,String um_key,final Long toId,final Long dep_code) {
		final AccountInfo user = EbCache.getInstance().getSysDataCache().getUser();
		EbClientService.getInstance().getEbServiceCache()
			.getEBUserManager(um_server).eb_c_enter(user.getUid(), callid, dep_code, um_key, new EBCallBack(){
					@Override
					public void success(Response res) {
						// Any other code only logs its message; no ChatInfo is cached, so later
						// sends to this id keep parking and calling.
						if(res.getCode()==EB_STATE_CODE.EB_STATE_OK.getValue()){
							final String cm_server = (String)CallBackUtils.getPvValue(res, "cm-server");
							final Long cm_id = (Long)CallBackUtils.getPvValue(res, "cm-id");
							String cm_key = (String)CallBackUtils.getPvValue(res, "cm-key");
							
							ChatInfo chat = new ChatInfo();
							chat.setChatId(cm_id);
							chat.setCm_server(cm_server);
							chat.setChatkey(cm_key);
							
			
							Long offuser = null;
							if(dep_code!=null&&dep_code>0){
								EbCache.getInstance().getChatCache().addChatInfo(dep_code, chat);
							}else if(toId!=null){
								EbCache.getInstance().getChatCache().addChatInfo(toId, chat);
								// A callee whose cached state reads false is passed to eb_cm_enter
								// as offuser; a group chat always passes null.
								if(!EbCache.getInstance().getChatCache().getChatUserState(toId)){
									offuser = toId;
								}
							}
							
							EbClientService.getInstance().getEbServiceCache()
							.getEBChatManager(cm_server).eb_cm_enter(
									user.getLogon_type(),user.getUid(), dep_code, offuser, callid, cm_id, cm_key,
									new EBCallBack(){

										@Override
										public void success(Response res) {
											if(dep_code!=null&&dep_code>0){
												sendGroupMsgs(dep_code,cm_server,cm_id);
											}else if(toId!=null){
												sendMsgs(toId,cm_server,cm_id);
											}
											
										}
								
							});
											
							// Handler message 10 carries toId and is posted without waiting for
							// eb_cm_enter.
							Message m = new Message();
							m.what = 10;
							m.obj = toId;
							EbCache.getInstance().getHandler().sendMessage(m);
						}else{
							LogUtils.e(EB_STATE_CODE.getMessage(res.getCode()));
						}
					
					}
		});
					
	}
	
	/**
	 * Same flush as sendGroupMsgs but addressed to to_uid, while holding the list's monitor;
	 * afterwards the list is removed from the cache under the same lock.
	 */
	private void sendMsgs(Long to_uid,String cm_server,Long cm_id) {
		List<ChatRoomRichMsg> msgs = EbCache.getInstance().getChatCache().getSendChatMsgsCache(to_uid);
		if(msgs==null){
			return;
		}
		
		synchronized (msgs) {
			for(ChatRoomRichMsg msg : msgs) {
				if(msg.getType() == ChatRoomRichMsg.TYPE_FILE){
					EbClientService.getInstance().getEbServiceCache()
					.getEBChatManager(cm_server)
					.send(EbCache.getInstance().getSysDataCache().getUser().getUid(), to_uid, 0, cm_id,
							EB_MSG_TYPE.EB_MSG_FILE.getValue(), 0,msg);
				}else{
					EbClientService.getInstance().getEbServiceCache()
					.getEBChatManager(cm_server)
					.send(EbCache.getInstance().getSysDataCache().getUser().getUid(), to_uid, 0, cm_id,
							EB_MSG_TYPE.EB_MSG_RICH.getValue(), 0,msg);
				}
			} 
			EbCache.getInstance().getChatCache().removeSendChatMsgsCache(to_uid);
		}
	}
	
	/**
	 * 接听通知
	 * @param bAccept true 接听  false 拒绝
	 */
	public void callAnswer(final Long callid, boolean bAccept,final Long to,final Long groupid) {
		// Ack type 1 accepts and 2 refuses; for example bAccept false sends 2.
		int ack_type = 2;
		if(bAccept){
			ack_type = 1;
		}
		
		final AccountInfo user = EbCache.getInstance().getSysDataCache().getUser();
		// eb_c_ack goes to the user's own address as UM server.
		EbClientService.getInstance().getEbServiceCache()
			.getEBUserManager(user.getAddress()).eb_c_ack(user.getUid(), callid, ack_type, new EBCallBack(){
					@Override
					public void success(Response res) {
						String um_server = (String)CallBackUtils.getPvValue(res, "um-server");
						String um_key = (String)CallBackUtils.getPvValue(res, "um-key");
						// A blank UM server falls back to the user's own address before it is stored.
						if(StringUtils.isBlank(um_server)){
							um_server = user.getAddress();
						}
						Long callUid = null;
						// groupid takes precedence over to, so a group invitation stores the UM
						// server under the group.
						if(groupid!=null){
							EbCache.getInstance().getChatCache().setCallUmServer(groupid, um_server);
							callUid = groupid;
						}else if(to!=null){
							EbCache.getInstance().getChatCache().setCallUmServer(to, um_server);
							callUid = to;
						}
						
						if(callUid!=null){
							CallInfo callInfo = EbCache.getInstance().getChatCache().getCallInfo(callUid);
							if(callInfo!=null){
								if(bAccept){
									callInfo.setType(CallInfo.TYPE_ACCEPT);
								}else{
									callInfo.setType(CallInfo.TYPE_REJECT);
									// A refused call is over: a new call from the same user starts afresh.
									EbCache.getInstance().getChatCache().removeCall(callUid);
								}
							}
						}
						
						// enterChat runs after every ack reply, with the server and key from the
						// reply and groupid passed as dep_code.
						enterChat(um_server, callid, um_key, to, groupid);
					}
		});
	}
	
}
