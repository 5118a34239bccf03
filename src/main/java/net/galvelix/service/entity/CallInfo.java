/*
 * Tracks one call as a mutable serializable bean: the user or group called, the UM server holding
 * it, its state in type together with the time of that state, and the card and chat room attached
 * to it. A fresh instance starts with type TYPE_CALLING and time 0.
 */
package net.galvelix.service.entity;

import java.io.Serializable;

/**
 * A call with a user (callTo) or a group (dep_code), kept in ChatCache while it lasts. A new call
 * is TYPE_CALLING until it is accepted, rejected or times out.
 */
public class CallInfo implements Serializable {

	private static final long serialVersionUID = -3390851617276503411L;

	public static final int TYPE_CALLING = 0;
	public static final int TYPE_ACCEPT = 1;
	public static final int TYPE_REJECT = 2;
	public static final int TYPE_TIMEOUT = 4;

	private Long callid;
	/** 对方用户编号（群组会话为空） */
	private Long callTo;
	private String callTo_account;
	/** 群组编号（一对一会话为空） */
	private Long dep_code;
	/** 会话所在 UM 服务器 */
	private String umServer;
	private int type = TYPE_CALLING;
	/** 最后一次状态变化的时间 */
	private long time;
	private CardInfo cardInfo;
	private ChatInfo chatInfo;

	public Long getCallid() {
		return callid;
	}

	public void setCallid(Long callid) {
		this.callid = callid;
	}

	public Long getCallTo() {
		return callTo;
	}

	public void setCallTo(Long callTo) {
		this.callTo = callTo;
	}

	public String getCallTo_account() {
		return callTo_account;
	}

	public void setCallTo_account(String callTo_account) {
		this.callTo_account = callTo_account;
	}

	public Long getDep_code() {
		return dep_code;
	}

	public void setDep_code(Long dep_code) {
		this.dep_code = dep_code;
	}

	public String getUmServer() {
		return umServer;
	}

	public void setUmServer(String umServer) {
		this.umServer = umServer;
	}

	public int getType() {
		return type;
	}

	/**
	 * Not checked against the TYPE_ constants, so any int is kept as given.
	 */
	public void setType(int type) {
		this.type = type;
	}

	public long getTime() {
		return time;
	}

	/**
	 * Stored as given with no unit check. Pair each setType with a setTime so that the time stays
	 * that of the latest state change.
	 */
	public void setTime(long time) {
		this.time = time;
	}

	public CardInfo getCardInfo() {
		return cardInfo;
	}

	public void setCardInfo(CardInfo cardInfo) {
		this.cardInfo = cardInfo;
	}

	public ChatInfo getChatInfo() {
		return chatInfo;
	}

	public void setChatInfo(ChatInfo chatInfo) {
		this.chatInfo = chatInfo;
	}
}
