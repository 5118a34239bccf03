/*
 * Handles the signalling callbacks pushed to a signed-in user: incoming call requests, answers to
 * calls, hang-ups and system messages. Each method reads named values from a Response with
 * CallBackUtils.getPvValue, or maps it to a SysMessage. It then updates the shared EbCache
 * singletons: the chat cache of calls and cards, and the system data cache of groups, members,
 * contacts and dynamic news. Finally it posts an android Message with a what code to EbCache's
 * handler. Calls are answered or entered through ChatCenter, and group, member and contact data
 * are fetched through UserCenter. Steps that need members or a contact loaded first run inside the
 * load listener's success callback, while persistent values go through DbDao.
 */
package net.galvelix.eb.callback.impl;

import android.os.Message;

import com.lidroid.xutils.util.LogUtils;

import java.util.List;
import java.util.Map;

import net.galvelix.eb.callback.EBUserManagerSignCallBack;
import net.galvelix.service.EbClientService;
import net.galvelix.service.api.ChatCenter;
import net.galvelix.service.api.UserCenter;
import net.galvelix.service.cache.ChatCache;
import net.galvelix.service.cache.EbCache;
import net.galvelix.service.cache.SysDataCache;
import net.galvelix.service.cache.UIHandler;
import net.galvelix.service.constants.EB_ACCOUNT_TYPE;
import net.galvelix.service.constants.EB_MSG_TYPE;
import net.galvelix.service.constants.EB_SETTING_VALUE;
import net.galvelix.service.constants.EB_USER_LINE_STATE;
import net.galvelix.service.entity.AccountInfo;
import net.galvelix.service.entity.BroadcastMessage;
import net.galvelix.service.entity.CallInfo;
import net.galvelix.service.entity.CardInfo;
import net.galvelix.service.entity.ContactInfo;
import net.galvelix.service.entity.DynamicNews;
import net.galvelix.service.entity.FuncInfo;
import net.galvelix.service.entity.GroupInfo;
import net.galvelix.service.entity.MemberInfo;
import net.galvelix.service.entity.PersonGroupInfo;
import net.galvelix.service.entity.Resource;
import net.galvelix.service.entity.SysMessage;
import net.galvelix.service.listener.LoadContactListener;
import net.galvelix.service.listener.LoadMemberListener;
import net.galvelix.service.localdatabase.DbDao;
import net.galvelix.sotp.entity.EntityUtils;
import net.galvelix.sotp.entity.Response;
import net.galvelix.utils.CallBackUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds no fields of its own, so every piece of state these callbacks touch lives in the EbCache,
 * UserCenter, ChatCenter and DbDao singletons.
 */
public class UserManagerSignCallBack implements EBUserManagerSignCallBack {

	/**
	 * A zero or missing dep-code means a one-to-one call, which is cached and then auto-accepted,
	 * auto-rejected or shown to the user according to the user's setting bitmask. Otherwise it is
	 * a group call, which is registered and accepted only after the group's members load.
	 */
	@Override
	public void eb_sign_fc_call(Response res) {
		Long call_id = (Long) CallBackUtils.getPvValue(res, "call-id");
		// The sender's uid comes from "from_uid" but is held as to_uid, because every reply and
		// cache entry for this call is keyed by that peer.
		Long to_uid = (Long) CallBackUtils.getPvValue(res, "from_uid");
		Long groupid = (Long) CallBackUtils.getPvValue(res, "dep-code");
		String finfo = (String) CallBackUtils.getPvValue(res, "f-info");
		if (groupid == null || groupid == 0) {// 普通用户
			// A one-to-one call with no sender uid, or a zero one, is dropped before anything is
			// cached.
			if (to_uid == null || to_uid == 0) {
				return;
			}
			CardInfo cardInfo = new CardInfo(finfo);
			cardInfo.setTo_card(to_uid);
			// A new call from the same user replaces the one kept for it (refused, ended or left).
			CallInfo kept = EbCache.getInstance().getChatCache().getCallInfo(to_uid);
			// Subtracting compares the two Long values numerically, whereas == on Long objects
			// would compare references. For example, a kept id of 500 and a new id of 501 give -1,
			// so call 500 is removed, while equal ids leave the entry in place.
			if (kept != null && kept.getCallid() != null && kept.getCallid() - call_id != 0) {
				EbCache.getInstance().getChatCache().removeCallByCallid(kept.getCallid());
			}
			// addUserCall has to run before the getCallInfo below, because the card is attached to
			// the CallInfo that this call creates or updates for the same uid.
			EbCache.getInstance().getChatCache().addUserCall(to_uid, call_id);
			AccountInfo user = EbCache.getInstance().getSysDataCache().getUser();
			CallInfo callinfo = EbCache.getInstance().getChatCache().getCallInfo(to_uid);
			callinfo.setCardInfo(cardInfo);
			if (cardInfo != null) {
				// Each flag test masks the setting with the flag and compares the result with the
				// flag, so it holds only when every bit of the flag is set. An in-enterprise
				// caller is always accepted, and external-enterprise, registered and visitor
				// callers are accepted when both their enable-call and auto-accept flags are set.
				// Any caller is accepted when AUTO_CONTACT_ACCEPT is set. For example, a visitor
				// with only ENABLE_VISITOR_CALL set fails its own test and reaches the else branch
				// unless AUTO_CONTACT_ACCEPT is set.
				if (cardInfo.getT() == EB_ACCOUNT_TYPE.EB_ACCOUNT_TYPE_IN_ENT.ordinal()//企业内部人员
						|| (cardInfo.getT() == EB_ACCOUNT_TYPE.EB_ACCOUNT_TYPE_OUT_ENT.ordinal()//外部企业
								&& ((user.getSetting() & EB_SETTING_VALUE.EB_SETTING_ENABLE_OUTENT_CALL.getValue()) 
										== EB_SETTING_VALUE.EB_SETTING_ENABLE_OUTENT_CALL.getValue())
									&& ((user.getSetting() & EB_SETTING_VALUE.EB_SETTING_AUTO_OUTENT_ACCEPT.getValue()) 
											== EB_SETTING_VALUE.EB_SETTING_AUTO_OUTENT_ACCEPT.getValue()))
						|| (cardInfo.getT() == EB_ACCOUNT_TYPE.EB_ACCOUNT_TYPE_USER.ordinal()//注册用户
							&&  ((user.getSetting() & EB_SETTING_VALUE.EB_SETTING_ENABLE_USER_CALL.getValue()) 
									== EB_SETTING_VALUE.EB_SETTING_ENABLE_USER_CALL.getValue())
								&& ((user.getSetting() & EB_SETTING_VALUE.EB_SETTING_AUTO_USER_ACCEPT.getValue()) 
										== EB_SETTING_VALUE.EB_SETTING_AUTO_USER_ACCEPT.getValue()))
						|| (cardInfo.getT() == EB_ACCOUNT_TYPE.EB_ACCOUNT_TYPE_VISITOR.ordinal()//游客
								&& ((user.getSetting() & EB_SETTING_VALUE.EB_SETTING_ENABLE_VISITOR_CALL.getValue()) 
										== EB_SETTING_VALUE.EB_SETTING_ENABLE_VISITOR_CALL.getValue())
									&& ((user.getSetting() & EB_SETTING_VALUE.EB_SETTING_AUTO_VISITOR_ACCEPT.getValue()) 
											== EB_SETTING_VALUE.EB_SETTING_AUTO_VISITOR_ACCEPT.getValue()))
						|| ((user.getSetting() & EB_SETTING_VALUE.EB_SETTING_AUTO_CONTACT_ACCEPT.getValue()) 
								== EB_SETTING_VALUE.EB_SETTING_AUTO_CONTACT_ACCEPT.getValue())) {// 自动接受
					ChatCenter.getInstance().callAnswer(call_id, true, to_uid, null);
				} else {
					// A call is refused when the caller's type has its enable-call flag cleared,
					// which makes the masked value zero. A caller whose type is enabled but not
					// auto-accepted, or whose type matches none of these tests, goes on to the
					// notification path.
					if ((cardInfo.getT() == EB_ACCOUNT_TYPE.EB_ACCOUNT_TYPE_OUT_ENT.ordinal() //外部企业
								&& (user.getSetting() & EB_SETTING_VALUE.EB_SETTING_ENABLE_OUTENT_CALL.getValue()) == 0)
							|| (cardInfo.getT() == EB_ACCOUNT_TYPE.EB_ACCOUNT_TYPE_USER.ordinal()//注册用户
								&&  (user.getSetting() & EB_SETTING_VALUE.EB_SETTING_ENABLE_USER_CALL.getValue()) == 0)
							|| (cardInfo.getT() == EB_ACCOUNT_TYPE.EB_ACCOUNT_TYPE_VISITOR.ordinal()//游客
								&& (user.getSetting() & EB_SETTING_VALUE.EB_SETTING_ENABLE_VISITOR_CALL.getValue()) == 0)) {
						ChatCenter.getInstance().callAnswer(call_id, false, to_uid, null);
					} else{
						// 动态消息
						DynamicNews news = new DynamicNews(DynamicNews.SENDERKEY_CALL);
						// Calls waiting for the user become an unread call-type news item that
						// carries the caller's card. The same card is posted to the handler with
						// what 7.
						news.init("会话请求", cardInfo.getNa() + "发来会话请求", System.currentTimeMillis(), DynamicNews.TYPE_CALL, cardInfo);
						news.noRead();
						EbCache.getInstance().getSysDataCache().addDynamicNews(news, false);
						Message m = new Message();
						m.what = 7;
						m.obj = cardInfo;
						EbCache.getInstance().getHandler().sendMessage(m);
					}
				}
				// The card is cached after the decision, whichever of the three outcomes was
				// taken.
				EbCache.getInstance().getChatCache().addCardInfo(cardInfo);
			}
		} else {// 群组
			// Registering and accepting a group call waits for the group's members to load. If the
			// load fails, only the error is logged, and the call is neither cached nor answered.
			UserCenter.getInstance().loadMembers(groupid, new LoadMemberListener() {

				@Override
				public void onLoadMemberSuccess() {
					EbCache.getInstance().getChatCache().addGroupCall(groupid, call_id);
					// Group calls skip the setting checks used for one-to-one calls and are always
					// accepted, with both the caller uid and the group id passed.
					ChatCenter.getInstance().callAnswer(call_id, true, to_uid, groupid);

				}

				@Override
				public void onFailure(String errMsg) {
					LogUtils.e(errMsg);
				}
			});
		}
	}

	/**
	 * Handles the answer to a call request. Ack-type 0, 2 and 4 remove the call, and 2 and 4 also
	 * mark the CallInfo as rejected or timed out and post what 8 or 9. Ack-type 1 and 3 accept the
	 * call and enter the chat. Any other value only refreshes the call's time and card.
	 */
	@Override
	public void eb_sign_fc_ack(Response res) {
		Long call_id = (Long) CallBackUtils.getPvValue(res, "call-id");
		Long to_uid = (Long) CallBackUtils.getPvValue(res, "from_uid");
		// ack-type is unboxed straight into an int.
		int ack_type = (Integer) CallBackUtils.getPvValue(res, "ack-type");
		String um_key = (String) CallBackUtils.getPvValue(res, "um-key");
		String finfo = (String) CallBackUtils.getPvValue(res, "f-info");
		CardInfo cardInfo = new CardInfo(finfo);
		cardInfo.setTo_card(to_uid);
		// The call id and the card are cached before the null check below. When no CallInfo exists
		// for the uid, these two updates are all that happens.
		EbCache.getInstance().getChatCache().setCallId(to_uid, call_id);
		EbCache.getInstance().getChatCache().addCardInfo(cardInfo);
		CallInfo callInfo = EbCache.getInstance().getChatCache().getCallInfo(to_uid);
		if (callInfo == null) {
			return;
		}
		callInfo.setTime(System.currentTimeMillis());
		callInfo.setCardInfo(cardInfo);
		if (ack_type == 0) {// 系统拒绝
			// removeCall drops the entry from the cache, but the local callInfo reference is still
			// held, so the rejected and timeout branches set their type on the object after
			// removing it.
			EbCache.getInstance().getChatCache().removeCall(to_uid);
		} else if (ack_type == 2) {// 对方拒绝
			EbCache.getInstance().getChatCache().removeCall(to_uid);
			callInfo.setType(CallInfo.TYPE_REJECT);
			Message m = new Message();
			m.what = 8;
			m.obj = cardInfo;
			EbCache.getInstance().getHandler().sendMessage(m);
		} else if (ack_type == 4) {// 超时
			EbCache.getInstance().getChatCache().removeCall(to_uid);
			callInfo.setType(CallInfo.TYPE_TIMEOUT);
			Message m = new Message();
			m.what = 9;
			m.obj = cardInfo;
			EbCache.getInstance().getHandler().sendMessage(m);
		} else if (ack_type == 1 || ack_type == 3) {// 接受
			// Ack-type 3 means the peer is not online, yet the call is still accepted; the peer's
			// line state is only set to offline in the chat cache first.
			if (ack_type == 3) {// 对方不在线
				EbCache.getInstance().getChatCache().changeUserLineState(to_uid, EB_USER_LINE_STATE.EB_LINE_STATE_OFFLINE.getValue());
			}
			callInfo.setType(CallInfo.TYPE_ACCEPT);
			// The UM server comes from the cached CallInfo rather than from this response, and it
			// is passed together with the response's um-key to enterChat.
			String um_server = callInfo.getUmServer();
			ChatCenter.getInstance().enterChat(um_server, call_id, um_key, to_uid, null);
		}
	}

	/**
	 * Removes the call kept for the peer and posts the peer's uid with what 11.
	 */
	@Override
	public void eb_sign_fc_hangup(Response res) {
		Long to_uid = (Long) CallBackUtils.getPvValue(res, "from_uid");
		EbCache.getInstance().getChatCache().removeCall(to_uid);
		Message m = new Message();
		m.what = 11;
		m.obj = to_uid;
		EbCache.getInstance().getHandler().sendMessage(m);
	}

	/**
	 * Dispatches on msg_type through an if-else chain. Most branches add a DynamicNews item and
	 * post the message with what 101, and any type without a branch is posted with what 15.
	 */
	@Override
	public void eb_sign_fu_msg(Response res) {
		SysMessage message = EntityUtils.getObject(res, SysMessage.class);
		SysDataCache sysDataCache = EbCache.getInstance().getSysDataCache();
		Integer emo_count = (Integer) CallBackUtils.getPvValue(res, "emo-count");
		// emo-count is stored before the user check, so it is cached even when UserCenter has no
		// user. With no user, nothing after that check runs.
		if (emo_count != null) {
			EbCache.getInstance().getTempCache().setEmotionsNum(emo_count);
		}
		AccountInfo user = UserCenter.getInstance().getUser();
		if (user == null) {
			return;
		}
		Map<String, String> msg_contentMap = message.getMsg_content();
		if (EB_MSG_TYPE.EB_MSG_DELETE_GROUP.getValue() == message.getMsg_type()) {
			// 管理员解散了群
			LogUtils.d("收到解散群消息");
			// The group is deleted from the cache first, which is why the notice takes its name
			// from the content map's DepName rather than from a cached GroupInfo.
			sysDataCache.delGroupInfo(message.getDep_code());
			String depName = msg_contentMap.get("DepName");
			
			DynamicNews news = new DynamicNews(DynamicNews.SENDERKEY_MYSYSTEMMESSAGE);
			news.init("系统通知", "群[" + depName + "]已经被管理员解散", System.currentTimeMillis(), DynamicNews.TYPE_MYSYSTEMMESSAGE);
			sysDataCache.addDynamicNews(news);
			Message m = EbCache.getInstance().getHandler().obtainMessage();
			m.what = 101;
			m.obj = message;
			EbCache.getInstance().getHandler().sendMessage(m);
		} else if (EB_MSG_TYPE.EB_MSG_EXIT_GROUP.getValue() == message.getMsg_type()) {
			// 主动退出了群
			LogUtils.d("收到主动退出群消息");
			// Long.valueOf throws NumberFormatException when ExitAccount-UID is missing or not
			// numeric.
			Long exitAccount_UID = Long.valueOf(msg_contentMap.get("ExitAccount-UID"));
			GroupInfo group = sysDataCache.getGroupInfo(message.getDep_code());
			MemberInfo memberInfo = sysDataCache.getMember(exitAccount_UID, message.getDep_code());
			DynamicNews news = new DynamicNews(DynamicNews.SENDERKEY_MYSYSTEMMESSAGE);
			// There are three cases: the user left, a cached member left a cached group, or the
			// group or member is unknown, in which case the raw uid and dep code are used. When
			// the user leaves, the cached group is removed only if it is a PersonGroupInfo, and
			// instanceof is false for a null group.
			if (exitAccount_UID - user.getUid() == 0) {
				news.init("系统通知", "你已经退出群[" + (group != null ? group.getDep_name() : message.getDep_code()) + "]", System.currentTimeMillis(), DynamicNews.TYPE_MYSYSTEMMESSAGE);
				if(group instanceof PersonGroupInfo){
					sysDataCache.delGroupInfo(message.getDep_code());
				}
			} else if (group != null && memberInfo != null) {
				news.init("系统通知", "成员(" + memberInfo.getUsername() + ")已经退出群[" + group.getDep_name() + "]", System.currentTimeMillis(), DynamicNews.TYPE_MYMESSAGE);
				// The member is removed from the group's cache only when both the group and the
				// member were found.
				sysDataCache.exitGroup(message.getDep_code(), exitAccount_UID);
			} else {
				news.init("我的消息", "成员(" + exitAccount_UID + ")已经退出群[" + (group != null ? group.getDep_name() : message.getDep_code()) + "]", System.currentTimeMillis(), DynamicNews.TYPE_MYMESSAGE);
			}
			sysDataCache.addDynamicNews(news);
			Message m = EbCache.getInstance().getHandler().obtainMessage();
			m.what = 101;
			m.obj = message;
			EbCache.getInstance().getHandler().sendMessage(m);
		} else if (EB_MSG_TYPE.EB_MSG_UPDATE_GROUP.getValue() == message.getMsg_type()) {
			// 群资料已经修改
			LogUtils.d("群资料已经修改，需要重新加载群资料");
			GroupInfo group = sysDataCache.getGroupInfo(message.getDep_code());
			DynamicNews news = new DynamicNews(DynamicNews.SENDERKEY_MYSYSTEMMESSAGE);
			if(group == null){
				news.init("系统通知", "新增群[" + message.getDep_code() + "]",  System.currentTimeMillis(), DynamicNews.TYPE_MYSYSTEMMESSAGE);
			}else{
				news.init("系统通知", "群[" + group.getDep_name() + "]资料已经修改，重新加载群资料",  System.currentTimeMillis(), DynamicNews.TYPE_MYMESSAGE);
			}
			sysDataCache.addDynamicNews(news);
			// The group is reloaded from the server whether it was known or new; only the notice
			// text differs, and an unknown group is announced by its dep code.
			UserCenter.getInstance().loadGroup(message.getDep_code());
			Message m = EbCache.getInstance().getHandler().obtainMessage();
			m.what = 101;
			m.obj = message;
			EbCache.getInstance().getHandler().sendMessage(m);
		} else if (EB_MSG_TYPE.EB_MSG_REMOVE_GROUP.getValue() == message.getMsg_type()) {
			// 被管理员移出群
			LogUtils.d("被管理员移出群");
			Long removeAccount_UID = Long.valueOf(msg_contentMap.get("RemoveAccount-UID"));
			GroupInfo group = sysDataCache.getGroupInfo(message.getDep_code());
			MemberInfo memberInfo = sysDataCache.getMember(removeAccount_UID, message.getDep_code());
			DynamicNews news = new DynamicNews(DynamicNews.SENDERKEY_MYSYSTEMMESSAGE);
			// This follows the same three cases as the exit branch, but every notice here uses the
			// system-message type.
			if (removeAccount_UID - user.getUid()==0){
				news.init("系统通知", "你被管理员移除群[" + (group != null ? group.getDep_name() : message.getDep_code()) + "]", System.currentTimeMillis(), DynamicNews.TYPE_MYSYSTEMMESSAGE);
				if(group instanceof PersonGroupInfo){
					sysDataCache.delGroupInfo(message.getDep_code());
				}
			}else if (group != null && memberInfo != null) {
				news.init("系统通知", "成员(" + memberInfo.getUsername() + ")被管理员移除群[" + group.getDep_name() + "]", System.currentTimeMillis(), DynamicNews.TYPE_MYSYSTEMMESSAGE);
				sysDataCache.exitGroup(message.getDep_code(), removeAccount_UID);
			}else{			
				news.init("系统通知", "成员(" + removeAccount_UID + ")被管理员移除[" + (group != null ? group.getDep_name() : message.getDep_code()) + "]", System.currentTimeMillis(), DynamicNews.TYPE_MYSYSTEMMESSAGE);
			}
			sysDataCache.addDynamicNews(news);
			Message m = EbCache.getInstance().getHandler().obtainMessage();
			m.what = 101;
			m.obj = message;
			EbCache.getInstance().getHandler().sendMessage(m);
		} else if (EB_MSG_TYPE.EB_MSG_ADD_2_GROUP.getValue() == message.getMsg_type()) {
			// 有新的成员添加进群组(部门)
			LogUtils.d("有新的成员添加进群组(部门)");
			GroupInfo group = sysDataCache.getGroupInfo(message.getDep_code());
			StringBuffer name = new StringBuffer();
			if (group == null) {
				// 如果群不存在，先加载群
				UserCenter.getInstance().loadGroup(message.getDep_code());
				name.append(message.getDep_code());
			} else {
				name.append(group.getDep_name());
			}
			DynamicNews news = new DynamicNews(DynamicNews.SENDERKEY_MYSYSTEMMESSAGE);
			if (StringUtils.isNotBlank(message.getContent())) {
				// The content must split on ";" into exactly two parts, with the first passed to
				// loadMemberByCode and the second compared with the user's uid. For example,
				// "123;45" with a user uid of 45 gives the "you were added" notice. Blank content
				// or any other part count gives no notice and no post.
				String[] args = message.getContent().split(";");
				if (args.length == 2) {
					if (StringUtils.equals(args[1], String.valueOf(user.getUid()))) {
						news.init("系统通知", "你已经被管理员添加进群[" + name.toString() + "]", System.currentTimeMillis(), DynamicNews.TYPE_MYSYSTEMMESSAGE);
					} else {
						news.init("系统通知", "有新的成员添加进群[" + name.toString() + "]", System.currentTimeMillis(), DynamicNews.TYPE_MYSYSTEMMESSAGE);
					}
					sysDataCache.addDynamicNews(news);
					Message m = EbCache.getInstance().getHandler().obtainMessage();
					m.what = 101;
					m.obj = message;
					EbCache.getInstance().getHandler().sendMessage(m);
					// The member count is raised locally. The new member is fetched only when the
					// group's member list is already cached and not empty, so an uncached list is
					// left untouched.
					if (group != null) {
						group.setEmp_count(group.getEmp_count()+1);
						List<MemberInfo> gms = sysDataCache.getGroupMemberInfos(message.getDep_code());
						if(gms != null && gms.size() != 0){
							UserCenter.getInstance().loadMemberByCode(Long.valueOf(args[0]), null);
						}
					}
				}
			}
		} else if (EB_MSG_TYPE.EB_MSG_REQ_ADD_2_GROUP.getValue() == message.getMsg_type()) {
			// 申请进入群组(部门)
			LogUtils.d("申请进入群组(部门)");
			GroupInfo group = sysDataCache.getGroupInfo(message.getDep_code());
			DynamicNews news = new DynamicNews(DynamicNews.SENDERKEY_MYMESSAGE);
			if (group == null) {
				news.init("我的消息", "有新的成员申请进入群[" + message.getDep_code() + "]", System.currentTimeMillis(), DynamicNews.TYPE_MYMESSAGE);
			} else {
				news.init("我的消息", "有新的成员申请进入群[" + group.getDep_name() + "]", System.currentTimeMillis(), DynamicNews.TYPE_MYMESSAGE);
			}
			// Join requests and invitations are marked unread, while the rejection notice below is
			// not.
			news.noRead();
			sysDataCache.addDynamicNews(news);
			Message m = EbCache.getInstance().getHandler().obtainMessage();
			m.what = 101;
			m.obj = message;
			EbCache.getInstance().getHandler().sendMessage(m);
		} else if (EB_MSG_TYPE.EB_MSG_REJECT_ADD_2_GROUP.getValue() == message.getMsg_type()) {
			// 拒绝进入群组(部门)
			LogUtils.d("拒绝进入群组(部门)");
			GroupInfo group = sysDataCache.getGroupInfo(message.getDep_code());
			DynamicNews news = new DynamicNews(DynamicNews.SENDERKEY_MYSYSTEMMESSAGE);
			if (group == null) {
				news.init("系统通知", "被管理员拒绝加入群[" + message.getDep_code() + "]", System.currentTimeMillis(), DynamicNews.TYPE_MYSYSTEMMESSAGE);
			} else {
				news.init("系统通知", "被管理员拒绝加入群[" + group.getDep_name() + "]", System.currentTimeMillis(), DynamicNews.TYPE_MYSYSTEMMESSAGE);
			}
			sysDataCache.addDynamicNews(news);
			Message m = EbCache.getInstance().getHandler().obtainMessage();
			m.what = 101;
			m.obj = message;
			EbCache.getInstance().getHandler().sendMessage(m);
		} else if (EB_MSG_TYPE.EB_MSG_INVITE_ADD_2_GROUP.getValue() == message.getMsg_type()) {
			// 邀请添加进群组(部门)
			LogUtils.d("邀请添加进群组(部门)");
			GroupInfo group = sysDataCache.getGroupInfo(message.getDep_code());
			DynamicNews news = new DynamicNews(DynamicNews.SENDERKEY_MYMESSAGE);
			if (group == null) {
				news.init("我的消息", "邀请添加进群[" + message.getDep_code() + "]", System.currentTimeMillis(), DynamicNews.TYPE_MYMESSAGE);
			} else {
				news.init("我的消息", "邀请添加进群[" + group.getDep_name() + "]", System.currentTimeMillis(), DynamicNews.TYPE_MYMESSAGE);
			}
			news.noRead();
			sysDataCache.addDynamicNews(news);
			Message m = EbCache.getInstance().getHandler().obtainMessage();
			m.what = 101;
			m.obj = message;
			EbCache.getInstance().getHandler().sendMessage(m);
		} else if (EB_MSG_TYPE.EB_MSG_REQ_ADD_CONTACT.getValue() == message.getMsg_type()) {
			// 申请好友
			LogUtils.d("申请好友");
			DynamicNews news = new DynamicNews(DynamicNews.SENDERKEY_MYMESSAGE);
			news.init("我的消息", message.getContent(), System.currentTimeMillis(), DynamicNews.TYPE_MYMESSAGE);
			news.noRead();
			sysDataCache.addDynamicNews(news);
			Message m = EbCache.getInstance().getHandler().obtainMessage();
			m.what = 101;
			m.obj = message;
			EbCache.getInstance().getHandler().sendMessage(m);
		} else if (EB_MSG_TYPE.EB_MSG_ACCEPT_ADD_CONTACT.getValue() == message.getMsg_type()) {
			// 接受加好友
			LogUtils.d("接受加好友");
			String content = message.getContent();
			if (StringUtils.isNotBlank(content)) {
				// The content is expected as "contactId,version". For example, "88,12" loads
				// contact 88, and only if that load succeeds is version 12 saved and the notice
				// built from the cached contact's name. Any other part count does nothing.
				String[] parts = content.split(",");
				if (parts.length == 2) {
					String con_id = parts[0];
					String version = parts[1];
					UserCenter.getInstance().loadContact(Long.valueOf(con_id), new LoadContactListener() {

						@Override
						public void onLoadContactSuccess() {
							DbDao.getInstance().saveNew_contact_info_ver(Long.valueOf(version));
							DynamicNews news = new DynamicNews(DynamicNews.SENDERKEY_MYSYSTEMMESSAGE);
							ContactInfo con = sysDataCache.getContactInfoById(Long.valueOf(con_id));
							news.init("系统通知", con.getName() + "同意加为好友！", System.currentTimeMillis(), DynamicNews.TYPE_MYSYSTEMMESSAGE);
							sysDataCache.addDynamicNews(news);
							Message m = EbCache.getInstance().getHandler().obtainMessage();
							m.what = 101;
							m.obj = message;
							EbCache.getInstance().getHandler().sendMessage(m);
						}

						@Override
						public void onFailure(String errMsg) {
							LogUtils.e(errMsg);
						}
					});
				}
			}
		} else if (EB_MSG_TYPE.EB_MSG_REJECT_ADD_CONTACT.getValue() == message.getMsg_type()) {
			// 拒绝加好友
			LogUtils.d("拒绝加好友");
			DynamicNews news = new DynamicNews(DynamicNews.SENDERKEY_MYSYSTEMMESSAGE);
			news.init("系统通知", message.getContent(), System.currentTimeMillis(), DynamicNews.TYPE_MYSYSTEMMESSAGE);
			sysDataCache.addDynamicNews(news);
			Message m = EbCache.getInstance().getHandler().obtainMessage();
			m.what = 101;
			m.obj = message;
			EbCache.getInstance().getHandler().sendMessage(m);
		} else if (EB_MSG_TYPE.EB_MSG_DELETE_CONTACT.getValue() == message.getMsg_type()) {
			// 对方要求删除联系人
			LogUtils.d("对方要求删除联系人");
			if (message.getContent() != null) {
				// The content is "flag,version". The sender's contact is deleted only when the
				// flag is 1 and a from_uid is present, while the version is saved whenever there
				// are at least two parts. For example, "1,30" deletes the contact and saves 30,
				// and "0,30" only saves 30.
				String[] parts = message.getContent().split(",");
				if (parts != null && parts.length >= 2) {
					if ( Integer.valueOf(parts[0])==1 && message.getFrom_uid() != null){
						EbCache.getInstance().getSysDataCache().delContactInfoByUId(message.getFrom_uid());
					}
					Long new_contact_info_ver = Long.valueOf(parts[1]);
					DbDao.getInstance().saveNew_contact_info_ver(new_contact_info_ver);
				}
			}
		} else if (EB_MSG_TYPE.EB_MSG_ENTGROUP_VER_INFO.getValue() == message.getMsg_type() 
				|| EB_MSG_TYPE.EB_MSG_MYGROUP_VER_INFO.getValue() == message.getMsg_type()
				|| EB_MSG_TYPE.EB_MSG_GROUP_MEMBER_LINESTATE.getValue() == message.getMsg_type()) {
			// 企业群组(部门)信息，群组(部门)内联系人(部门成员)，群组（部门）内联系人(部门成员)在线状态
			UIHandler handle = EbCache.getInstance().getHandler();
			// These three types post the whole Response, rather than the parsed SysMessage, with
			// what 0, and they add no news item.
			Message msg = handle.obtainMessage();
			msg.what = 0;
			msg.obj = res;
			handle.sendMessage(msg);
		} else if (EB_MSG_TYPE.EB_MSG_SUBSCRIBE_FUNC_INFO.getValue() == message.getMsg_type()) {
			// 订购功能信息
			LogUtils.d("订购功能信息");
			String func_url = msg_contentMap.get("func_url");
			String group_msg_subid = msg_contentMap.get("group_msg_subid");
			String find_app_subid = msg_contentMap.get("find_app_subid");
			// Each subscription id is saved as soon as it is set, so one message can trigger up to
			// three saveUser calls. When func_url is blank, the content map is converted to a
			// FuncInfo and cached instead.
			if (StringUtils.isNotBlank(group_msg_subid)) {
				user.setGroup_msg_subid(group_msg_subid);
				DbDao.getInstance().saveUser();
			}
			if (StringUtils.isNotBlank(find_app_subid)) {
				user.setFind_app_subid(find_app_subid);
				DbDao.getInstance().saveUser();
			}
			if (StringUtils.isNotBlank(func_url)) {
				user.setFunc_url(func_url);
				DbDao.getInstance().saveUser();
			} else {
				FuncInfo funcInfo = EntityUtils.getObject(msg_contentMap, FuncInfo.class);
				sysDataCache.addFuncInfo(funcInfo);
			}
		} else if (EB_MSG_TYPE.EB_MSG_CALL_2_GROUP.getValue() == message.getMsg_type()) {
			// 一对一会话转换为多人讨论组
			LogUtils.d("一对一会话转换为多人讨论组");
			GroupInfo group = sysDataCache.getPersonGroupInfo(message.getDep_code());
			// When the personal group is cached, a missing sender is requested with no listener,
			// and callGroup runs at once without waiting for that load. When the group is not
			// cached, it is only loaded, and no call is made for this message.
			if (group != null) {
				// 缓存发送者
				MemberInfo member = EbCache.getInstance().getSysDataCache().getMemberInfo(message.getDep_code(), message.getFrom_uid());
				if (member == null) {
					UserCenter.getInstance().loadMember(message.getDep_code(), message.getFrom_uid());
				}
				ChatCenter.getInstance().callGroup(message.getDep_code(), null);
			} else {
				UserCenter.getInstance().loadGroup(message.getDep_code());
			}
		} else if (EB_MSG_TYPE.EB_MSG_USER_ONLINE_INCALL.getValue() == message.getMsg_type()) {
			// 用户上线，邀请用户进现有会话
			LogUtils.d("用户上线，邀请用户进现有会话");
		} else if (EB_MSG_TYPE.EB_MSG_ONLINE_ANOTHER.getValue() == message.getMsg_type()) {
			// 通知自己，已经在其他地方登录，退出前一个连接
			LogUtils.d("通知自己，已经在其他地方登录，退出前一个连接");
			// This posts what 104 with no object attached.
			Message m = EbCache.getInstance().getHandler().obtainMessage();
			m.what = 104;
			EbCache.getInstance().getHandler().sendMessage(m);
		} else if (EB_MSG_TYPE.EB_MSG_USER_HEAD_CHANGE.getValue() == message.getMsg_type()) {
			// 用户修改头像资源
			LogUtils.d("用户修改头像资源");
		} else if (EB_MSG_TYPE.EB_MSG_BROADCAST_MESSAGE.getValue() == message.getMsg_type()) {
			// 广播消息
			LogUtils.d("广播消息");
			// The broadcast is saved to the database first, and its send time is reused for the
			// unread news item. It is then posted with what 102 and acknowledged to the server
			// through the user's EBUserManager with the message id.
			BroadcastMessage bmsg = new BroadcastMessage();
			bmsg.setMsg_content(message.getContent());
			bmsg.setMsg_name(message.getMsg_name());
			bmsg.setSendTime(System.currentTimeMillis());
			DbDao.getInstance().saveBroadcastMessage(bmsg);
			DynamicNews news = new DynamicNews(DynamicNews.SENDERKEY_BMESSAGE);
			news.init("广播消息",message.getMsg_name(), bmsg.getSendTime(), DynamicNews.TYPE_BMESSAGE);
			news.noRead();
			sysDataCache.addDynamicNews(news);
			Message m = EbCache.getInstance().getHandler().obtainMessage();
			m.what = 102;
			m.obj = bmsg;
			EbCache.getInstance().getHandler().sendMessage(m);
			EbClientService.getInstance().getEbServiceCache().getEBUserManager(user.getAddress()).eb_u_mack(user.getUid(), user.getOnline_key(), message.getMsg_id(), 1, null);
		} else if (EB_MSG_TYPE.EB_MSG_EMOTION_INFO.getValue() == message.getMsg_type()) {
			// 缓存资源
			Resource emotions = new Resource();
			emotions.setCmAppname(msg_contentMap.get("CMAppName"));
			emotions.setCmServer(msg_contentMap.get("CMServer"));
			if (msg_contentMap.get("ent_code") != null) {
				emotions.setEnt_code(Long.valueOf(msg_contentMap.get("ent_code")));
			}
			if (msg_contentMap.get("description") != null) {
				emotions.setDescription(msg_contentMap.get("description"));
			}
			if (msg_contentMap.get("res_md5") != null) {
				emotions.setRes_md5(msg_contentMap.get("res_md5"));
			}
			if (msg_contentMap.get("cmhttpServer") != null) {
				emotions.setCmhttpServer(msg_contentMap.get("cmhttpServer"));
			}
			if (msg_contentMap.get("index") != null) {
				emotions.setRindex(Integer.valueOf(msg_contentMap.get("index")));
			}
			// The phrase receives the raw res_id text, which may be null, while the numeric res_id
			// is parsed only when present.
			emotions.setPhrase(msg_contentMap.get("res_id"));
			if (msg_contentMap.get("res_id") != null) {
				emotions.setRes_id(Long.valueOf(msg_contentMap.get("res_id")));
			}
			if (msg_contentMap.get("res_type") != null) {
				emotions.setRes_type(Integer.valueOf(msg_contentMap.get("res_type")));
			}
			if (msg_contentMap.get("type") != null) {
				emotions.setType(Integer.valueOf(msg_contentMap.get("type")));
			}
			// The resource is cached before loadResource is asked to fetch it.
			sysDataCache.addResource(emotions);
			UserCenter.getInstance().loadResource(emotions);
		} else if (EB_MSG_TYPE.EB_MSG_USER_LINE_STATE.getValue() == message.getMsg_type()) {
			// 缓存联系人在线状态
			LogUtils.d("用户在线状态通知");
			// The user's line state is updated from onlinestate, and an offline state also drops
			// any call kept for that user. The uid is then posted with what 14.
			int state = Integer.valueOf(msg_contentMap.get("onlinestate"));
			EbCache.getInstance().getChatCache().changeUserLineState(message.getFrom_uid(), state);
			if (state == EB_USER_LINE_STATE.EB_LINE_STATE_OFFLINE.getValue()) {
				EbCache.getInstance().getChatCache().removeCall(message.getFrom_uid());
			}
			Message m = EbCache.getInstance().getHandler().obtainMessage();
			m.what = 14;
			m.obj = message.getFrom_uid();
			EbCache.getInstance().getHandler().sendMessage(m);
		} else if (EB_MSG_TYPE.EB_MSG_FILE.getValue() == message.getMsg_type() || EB_MSG_TYPE.EB_MSG_RICH.getValue() == message.getMsg_type()) {
			// 接收离线消息,转到聊天界面
			LogUtils.e("接收到离线消息" + msg_contentMap);
			ChatCache chatCache = EbCache.getInstance().getChatCache();
			if (msg_contentMap != null) {
				// A message without a dep code is one-to-one: the call is registered from callid,
				// the sender's f_info card is attached, the UM server is stored, and the chat is
				// entered with UMServer, callid and UMKey. A group message loads the members first
				// and then does the same, keyed by dep code.
				if (message.getDep_code() == null) {
					chatCache.addUserCall(message.getFrom_uid(), Long.valueOf(msg_contentMap.get("callid")));
					CardInfo cardInfo = message.getF_info();
					cardInfo.setTo_card(message.getFrom_uid());
					// getCallInfo follows addUserCall, so the card attaches to the call that was
					// just registered for the sender.
					chatCache.getCallInfo(message.getFrom_uid()).setCardInfo(cardInfo);
					chatCache.setCallUmServer(message.getFrom_uid(), msg_contentMap.get("UMServer"));
					ChatCenter.getInstance().enterChat(msg_contentMap.get("UMServer"), Long.valueOf(msg_contentMap.get("callid")),
							msg_contentMap.get("UMKey"), message.getFrom_uid(), null);
				} else {
					UserCenter.getInstance().loadMembers(message.getDep_code(), new LoadMemberListener() {

						@Override
						public void onLoadMemberSuccess() {
							chatCache.addGroupCall(message.getDep_code(), Long.valueOf(msg_contentMap.get("callid")));
							chatCache.setCallUmServer(message.getDep_code(), msg_contentMap.get("UMServer"));
							ChatCenter.getInstance().enterChat(msg_contentMap.get("UMServer"), Long.valueOf(msg_contentMap.get("callid")),
									msg_contentMap.get("UMKey"), null, message.getDep_code());
						}

						@Override
						public void onFailure(String errMsg) {
							LogUtils.e(errMsg);
						}
					});
				}
			}
		} else {
			// Message types with no branch above go to the handler with what 15 and the parsed
			// message.
			Message m = EbCache.getInstance().getHandler().obtainMessage();
			m.what = 15;
			m.obj = message;
			EbCache.getInstance().getHandler().sendMessage(m);
		}
	}
}
