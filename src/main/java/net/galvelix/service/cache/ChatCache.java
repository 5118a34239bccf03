/*
 * Holds the client's in-memory state for open conversations. Calls are kept as CallInfo entries
 * keyed by peer user id or group code. Received messages are kept per target along with the last
 * message time, and outgoing messages are queued per target. Contact cards are keyed by card
 * target. A call is registered first with addUserCall or addGroupCall, and it then receives its
 * ChatInfo, call id and server through setters that act only on an existing entry. Message and
 * card additions are also written through DbDao. Check-then-insert steps lock the map they change,
 * while plain reads rely on ConcurrentHashMap.
 */
package net.galvelix.service.cache;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import net.galvelix.service.EbClientService;
import net.galvelix.service.api.UserCenter;
import net.galvelix.service.constants.EB_USER_LINE_STATE;
import net.galvelix.service.entity.AccountInfo;
import net.galvelix.service.entity.CallInfo;
import net.galvelix.service.entity.CardInfo;
import net.galvelix.service.entity.ChatInfo;
import net.galvelix.service.entity.ChatRoomRichMsg;
import net.galvelix.service.entity.ContactInfo;
import net.galvelix.service.entity.MemberInfo;
import net.galvelix.service.localdatabase.DbDao;

import org.apache.commons.lang3.StringUtils;

public class ChatCache {
	private Map<Long,Vector<ChatRoomRichMsg>> sendChatMsgsCache=new ConcurrentHashMap<Long, Vector<ChatRoomRichMsg>>();
	private Map<Long,Vector<ChatRoomRichMsg>> chatMsgs=new ConcurrentHashMap<Long, Vector<ChatRoomRichMsg>>();
	private Map<Long,Long> chatMsgsTime=new ConcurrentHashMap<Long, Long>();
	/**
	 * One-to-one calls use the peer user id as key and group calls use dep_code, so both kinds
	 * share one key space.
	 */
	private Map<Long,CallInfo> calls=new ConcurrentHashMap<Long, CallInfo>();
	private Map<Long,CardInfo> callCards=new ConcurrentHashMap<Long, CardInfo>();
	
	public CardInfo getCardInfo(Long uid){
		return callCards.get(uid);
	}
	
	/**
	 * A null list is ignored. Cards with the same to_card replace each other, so the last one in
	 * list order is kept.
	 */
	public void initCardInfos(List<CardInfo> cards){
		if(cards!=null){
			for(CardInfo card:cards){
				callCards.put(card.getTo_card(), card);
			}
		}
	}
	
	/**
	 * The card is cached before it is saved, so if the save throws, the card stays in memory.
	 */
	public void addCardInfo(CardInfo callCard){
		callCards.put(callCard.getTo_card(), callCard);
		DbDao.getInstance().saveCardInfo(callCard);
	}
	
	public void addUserCall(Long toId,Long callid){
		// Holding the calls lock makes the containsKey check and the put a single step, so an
		// existing call and its chat info are never replaced; addUserCall(CallInfo) by contrast
		// overwrites.
		synchronized(calls){
			if(!calls.containsKey(toId)){
				CallInfo callinfo=new CallInfo();
				callinfo.setCallTo(toId);
				callinfo.setCallid(callid);
				calls.put(toId, callinfo);
			}
		}
	}
	
	public void addUserCall(Long toId){
		synchronized (calls) {
			if (!calls.containsKey(toId)) {
				CallInfo callinfo = new CallInfo();
				callinfo.setCallTo(toId);
				calls.put(toId, callinfo);
			}
		}
	}

	public void addUserCall(CallInfo callinfo) {
		calls.put(callinfo.getCallTo(), callinfo);
	}
	
	public void addGroupCall(Long dep_code,Long callid){
		synchronized(calls){
			if(!calls.containsKey(dep_code)){
				CallInfo callinfo=new CallInfo();
				callinfo.setDep_code(dep_code);
				callinfo.setCallid(callid);
				calls.put(dep_code, callinfo);
			}
		}
	}
	
	public void addGroupCall(Long dep_code){
		synchronized(calls){
			if(!calls.containsKey(dep_code)){
				CallInfo callinfo=new CallInfo();
				callinfo.setDep_code(dep_code);
				calls.put(dep_code, callinfo);
			}
		}
	}
	
	
	/**
	 * Does nothing when no call is registered for id, so the call must be added first.
	 */
	public void setCallUmServer(Long id,String umServer){
		CallInfo callinfo=calls.get(id);
		if(callinfo!=null){
			callinfo.setUmServer(umServer);
		}
	}
	
	public void setCallId(Long id,Long callid){
		CallInfo callinfo=calls.get(id);
		if(callinfo!=null){
			callinfo.setCallid(callid);	
		}
	}
	
	/**
	 * If several calls carry the chat id, the last one seen in the scan is removed. Ids are
	 * compared by subtracting unboxed values, so a null chatid throws NullPointerException.
	 * Removal uses getCallTo as the key.
	 */
	public void removeCallByChatid(Long chatid){
		Long id=null;
		for(CallInfo call:calls.values()){
			ChatInfo chat=call.getChatInfo();
			if(chat==null) continue;
			if(chat.getChatId()-chatid==0){
				id=call.getCallTo();
			}
		}
		if(id!=null){
			calls.remove(id);
		}
	}

	public void removeCallByCallid(Long callId) {
		Long id=null;
		for (CallInfo call : calls.values()) {
			// When a call has both keys, dep_code wins because it is checked second: callTo 5 with
			// dep_code 9 removes key 9. A dep_code of 0 or less is ignored.
			if(call.getCallid()!=null&&callId-call.getCallid()==0){
				if(call.getCallTo()!=null){
					id=call.getCallTo();
				}
				if(call.getDep_code()!=null && call.getDep_code()>0){
					id=call.getDep_code();
				}
			}
		}
		if(id!=null){
			calls.remove(id);
		}
	}
		
	public void removeCall(Long id){
		calls.remove(id);
		// Any outgoing messages queued for the same id are discarded as well.
		sendChatMsgsCache.remove(id);		
	}
	
	public void addChatInfo(Long id,ChatInfo chatInfo){
		CallInfo call=calls.get(id);
		if(call!=null){
			call.setChatInfo(chatInfo);
		}
		
	}
	
	public CallInfo getCallInfo(Long id){
		return calls.get(id);
	}
	
	public CallInfo getCallInfo(String account){
		for(CallInfo call:calls.values()){
			// StringUtils.equals treats two nulls as equal, so a null account matches the first
			// call that has no account.
			if(StringUtils.equals(account,call.getCallTo_account())){
				return call;
			}
		}
		return null;
	}
	
	public CallInfo getCallFromChatId(Long callId){
		for(CallInfo call:calls.values()){
			// Matches on the call id field and returns the first hit in map iteration order, or
			// null.
			if(call.getCallid()!=null && call.getCallid()-callId==0){
				return call;
			}
		}
		return null;
	}
	public ChatInfo getChatInfo(Long id){
		CallInfo call=calls.get(id);
		if(call!=null){
			return call.getChatInfo();
		}else{
			return null;
		}
	}
	
	public Vector<ChatInfo> getAllChatInfos(){
		Vector<ChatInfo> chats=new Vector<ChatInfo>();
		for(CallInfo call:calls.values()){
			// A call without a ChatInfo adds null here, which is why exitAllChats skips null
			// entries.
			chats.add(call.getChatInfo());
		}
		return chats;
	}
	
	public Vector<CallInfo> getAllCallInfos(){
		Vector<CallInfo> callInfos=new Vector<CallInfo>();
		for(CallInfo call:calls.values()){
			callInfos.add(call);
		}
		return callInfos;
	}
	
	public Vector<CallInfo> getAllDealCallInfos(){
		Vector<CallInfo> callInfos=new Vector<CallInfo>();
		for(CallInfo call:calls.values()){
			if(call.getType()==CallInfo.TYPE_CALLING){
				callInfos.add(call);
			}
		}
		return callInfos;
	}
	
	public ChatInfo getChatInfoFromChatId(Long chatId){
		for(CallInfo call:calls.values()){
			ChatInfo chat=call.getChatInfo();
			if(chat!=null && chat.getChatId()-chatId==0){
				return chat;
			}
		}
		return null;
	}
	
	/**
	 * Returns true only for the online state; an unknown member, the offline state and any other
	 * state all give false.
	 */
	public boolean getChatUserState(Long uid){
		MemberInfo memberInfo = EbCache.getInstance().getSysDataCache().getMember(uid);
		if(memberInfo==null){
			return false;
		}
		if(memberInfo.getState()==EB_USER_LINE_STATE.EB_LINE_STATE_ONLINE.getValue()){
			return true;
		}else if(memberInfo.getState()==EB_USER_LINE_STATE.EB_LINE_STATE_OFFLINE.getValue()){
			return false;
		}else{
			return false;
		}
	}


	/**
	 * Sets the state on every MemberInfo cached for uid and saves them in one call. The matching
	 * contact, if present, is then updated and saved.
	 */
	public void changeUserLineState(Long uid, int lineState) {
		List<MemberInfo>  memberInfos=EbCache.getInstance().getSysDataCache().getMembers(uid);
		if(memberInfos.size()!=0){
			for(MemberInfo m:memberInfos){
				m.setState(lineState);
			}
			DbDao.getInstance().saveUMembers(uid, memberInfos);
		}
		ContactInfo contact = EbCache.getInstance().getSysDataCache().getContactInfo(uid);
		if (contact != null) {
			contact.setState(lineState);
			DbDao.getInstance().saveContact(contact);
		}
	}
		
	public void addSendChatMsgsCache(Long sTo,ChatRoomRichMsg pRichMsg){
		// The lock makes create-if-absent and append atomic, so two concurrent first messages for
		// one target land in the same Vector.
		synchronized (sendChatMsgsCache) {
			if (sendChatMsgsCache.get(sTo) == null) {
				sendChatMsgsCache.put(sTo, new Vector<ChatRoomRichMsg>());
			}
			sendChatMsgsCache.get(sTo).add(pRichMsg);
		}
	}
	
	public Map<Long,Vector<ChatRoomRichMsg>> getChatMsgs(){
		return chatMsgs;
	}
	
	public void addChatMsgs(Long sTo,ChatRoomRichMsg pRichMsg){
		synchronized (chatMsgs) {
			if (chatMsgs.get(sTo) == null) {
				chatMsgs.put(sTo, new Vector<ChatRoomRichMsg>());
			}
			// The message time is recorded as the target's latest before the message is appended,
			// and the message is persisted while the lock is still held.
			chatMsgsTime.put(sTo, pRichMsg.getMsgTime());
		    chatMsgs.get(sTo).add(pRichMsg);
		    DbDao.getInstance().saveOrUpdateChatMsg(pRichMsg);
		}
	}
	
	public ChatRoomRichMsg getChatMsg(Long msgid,Long sender){
		if(msgid==null || sender==null) return null;
		Vector<ChatRoomRichMsg> crs = chatMsgs.get(sender);
		if(crs!=null){
			// Iterates a toArray snapshot so messages appended by other threads cannot disturb the
			// scan. Entries without a msgid are skipped.
			for(ChatRoomRichMsg cms:crs.toArray(new ChatRoomRichMsg[0])){
				if(cms.getMsgid()==null) continue;
				if(cms.getMsgid()-msgid==0){
					return cms;
				}
			}
			return null;
		}else{
			return null;
		}
		
	}
	
	/**
	 * Searches every target's list and returns the first match in map iteration order.
	 */
	public ChatRoomRichMsg getChatMsgById(Long msgid){
		if(msgid==null) return null;
		for(Vector<ChatRoomRichMsg> crs:chatMsgs.values()){
			if(crs!=null){
				for(ChatRoomRichMsg cms:crs.toArray(new ChatRoomRichMsg[0])){
					if(cms.getMsgid()==null) continue;
					if(cms.getMsgid()-msgid==0){
						return cms;
					}
				}
			}
		}
		return null;
		
	}
	
	public Map<Long,Long> getChatMsgsTime(){
		return chatMsgsTime;
	}
	
	/**
	 * Returns the live Vector, creating and storing an empty one if needed, so callers that add to
	 * it change the cache directly. A null target gets a detached empty Vector.
	 */
	public Vector<ChatRoomRichMsg> getChatMsgs(Long to){
		if(to==null){
			return new Vector<ChatRoomRichMsg>();
		}
		synchronized (chatMsgs) {
			if(chatMsgs.get(to)==null){
				chatMsgs.put(to, new Vector<ChatRoomRichMsg>());
			}
			return chatMsgs.get(to);
		}
	}
	
	/**
	 * Clears every target's messages, not just those of to, so only this target's list remains
	 * afterwards; chatMsgsTime is left as it was.
	 */
	public void initChatMsgs(Long to,List<ChatRoomRichMsg> msgs){
		synchronized (chatMsgs) {
			chatMsgs.clear();
			chatMsgs.put(to,new Vector<ChatRoomRichMsg>());
			chatMsgs.get(to).addAll(msgs);
		}
	}
	
	/**
	 * Returns null, not an empty list, when nothing is queued for the target.
	 */
	public Vector<ChatRoomRichMsg> getSendChatMsgsCache(Long to){
		return sendChatMsgsCache.get(to);
	}
	
	public void removeSendChatMsgsCache(Long sTo){
		synchronized (sendChatMsgsCache) {
			if (sendChatMsgsCache.get(sTo) != null) {
				sendChatMsgsCache.remove(sTo);
			}
		}
	}
		
	/**
	 * Each chat that has a cm_server gets an exit request through that server's chat manager,
	 * using the current user's uid. Afterwards every message map and the call map are emptied,
	 * while callCards are kept.
	 */
	public void exitAllChats(){
		AccountInfo user=UserCenter.getInstance().getUser();
		Vector<ChatInfo> chats=this.getAllChatInfos();
		for(ChatInfo chat:chats){
			if(chat!=null && chat.getCm_server()!=null){
				EbClientService.getInstance().getEbServiceCache().getEBChatManager(chat.getCm_server()).eb_cm_exit(user.getUid(), chat.getChatId(), chat.getChatkey(), 0, null);
			}
		}
		sendChatMsgsCache.clear();
		chatMsgs.clear();
		chatMsgsTime.clear();
		calls.clear();
	}
	
	/**
	 * Sends no exit requests and keeps chatMsgs and callCards, unlike exitAllChats.
	 */
	public void clear(){
		sendChatMsgsCache.clear();
		chatMsgsTime.clear();
		calls.clear();
	}
	
}
