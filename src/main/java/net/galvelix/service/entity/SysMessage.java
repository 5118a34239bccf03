/*
 * Carries one system message: ids, sender card text, a type code from EB_MSG_TYPE and a
 * semicolon-delimited content string. getF_info and getMsg_content parse lazily on first call and
 * cache the result, so setF_info or setMsg_content called later is not reflected in the cached
 * objects. The public key constants name the entries that getMsg_content puts into its map for
 * each message type.
 */
package net.galvelix.service.entity;

import java.util.HashMap;
import java.util.Map;

import net.galvelix.service.constants.EB_MSG_TYPE;

public class SysMessage {
	private Long msg_id; // 消息ID
	private Long from_uid;
	private String msg_name;
	private String from;// from 信息
	private String f_info; // 名片信息
	private int msg_type;// 消息类型（EB_MSG_TYPE）
	private String msg_content;
	private Long dep_code;
	public static final String CALLID = "callid";
	public static final String CHATID = "chatid";
	public static final String UMSERVER = "UMServer";
	public static final String UMAPPNAME = "UMAppName";
	public static final String UMKEY = "UMKey";
	public static final String DEPNAME = "DepName";
	public static final String EXITACCOUNT = "ExitAccount-UID";
	public static final String REMOVEACCOUNT = "RemoveAccount-UID";
	public static final String ONLINESTATE = "onlinestate";
	public static final String HEADRESOURCEID = "HeadResourceId";
	public static final String CMSERVER = "CMServer";
	public static final String CMAPPNAME = "CMAppName";
	public static final String DESCRIPTION = "description";
	public static final String RESMD5 = "res_md5";
	public static final String CMHTTPSERVER = "cmhttpServer";
	public static final String RESID = "res_id";
	public static final String INDEX = "index";
	public static final String TYPE = "type";
	public static final String ENTCODE = "ent_code";
	public static final String RESTYPE = "res_type";

	private CardInfo f_infoObj;

	public Long getMsg_id() {
		return msg_id;
	}

	public void setMsg_id(Long msg_id) {
		this.msg_id = msg_id;
	}

	public Long getFrom_uid() {
		return from_uid;
	}

	public void setFrom_uid(Long from_uid) {
		this.from_uid = from_uid;
	}

	public String getMsg_name() {
		return msg_name;
	}

	public void setMsg_name(String msg_name) {
		this.msg_name = msg_name;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	/**
	 * A null f_info is handed straight to the CardInfo constructor; the same object is returned on
	 * every later call.
	 */
	public CardInfo getF_info() {
		if (f_infoObj == null) {
			f_infoObj = new CardInfo(f_info);
		}
		return f_infoObj;
	}

	public void setF_info(String f_info) {
		this.f_info = f_info;
	}

	public int getMsg_type() {
		return msg_type;
	}

	public void setMsg_type(int msg_type) {
		this.msg_type = msg_type;
	}

	/**
	 * Returns the raw, unparsed content string, unlike getMsg_content.
	 */
	public String getContent() {
		return msg_content;
	}

	private Map<String, String> msg_contentMap;

	/**
	 * Never returns null: with null content, or a type not handled below, the map stays empty.
	 * Each handled type reads fixed positions, so its content must hold at least as many fields as
	 * the highest index read, or an ArrayIndexOutOfBoundsException is thrown.
	 */
	public Map<String, String> getMsg_content() {
		if (msg_contentMap == null) {
			msg_contentMap = new HashMap<String, String>();
			if (msg_content != null) {
				// String.split drops trailing empty strings, so "a;b;;" yields two fields, not
				// four; the last position a branch reads must therefore be non-empty.
				String[] contents = msg_content.split(";");
				if (msg_type == EB_MSG_TYPE.EB_MSG_RICH.getValue() || msg_type == EB_MSG_TYPE.EB_MSG_FILE.getValue()) {// 富媒体消息、文件消息
					// [0]呼叫编号,[1]聊天编号,[2]服务器,[3]APP,[4]应用密钥
					msg_contentMap.put(CALLID, contents[0]);
					msg_contentMap.put(CHATID, contents[1]);
					msg_contentMap.put(UMSERVER, contents[2]);
					msg_contentMap.put(UMAPPNAME, contents[3]);
					msg_contentMap.put(UMKEY, contents[4]);
				} else if (msg_type == EB_MSG_TYPE.EB_MSG_DELETE_GROUP.getValue()) {// 删除讨论组
					// 解散讨论组 [0]讨论组名称
					msg_contentMap.put(DEPNAME, contents[0]);
				} else if (msg_type == EB_MSG_TYPE.EB_MSG_EXIT_GROUP.getValue()) {// 离开讨论组
					// 离开讨论组 [0]退出讨论组的用户
					msg_contentMap.put(EXITACCOUNT, contents[0]);
				} else if (msg_type == EB_MSG_TYPE.EB_MSG_REMOVE_GROUP.getValue()) {// 从讨论组移除
					// 移除讨论组 [0]移除讨论组的用户
					msg_contentMap.put(REMOVEACCOUNT, contents[0]);
				} else if (msg_type == EB_MSG_TYPE.EB_MSG_CALL_2_GROUP.getValue()) {// 呼叫讨论组
					// [0]呼叫编号
					msg_contentMap.put(CALLID, contents[0]);
				} else if (msg_type == EB_MSG_TYPE.EB_MSG_USER_LINE_STATE.getValue()) {// 用户在线状态
					// 用户在线状态变化通知：[0]用户在线状态,[1]服务器,[2]应用名称
					msg_contentMap.put(ONLINESTATE, contents[0]);
					msg_contentMap.put(UMSERVER, contents[1]);
					msg_contentMap.put(UMAPPNAME, contents[2]);
				} else if (msg_type == EB_MSG_TYPE.EB_MSG_USER_HEAD_CHANGE.getValue()) {// 用户头像变化
					// 用户头像变化通知： [0]资源id,[1]资源服务器,[2]应用名称
					msg_contentMap.put(HEADRESOURCEID, contents[0]);
					msg_contentMap.put(CMSERVER, contents[1]);
					msg_contentMap.put(CMAPPNAME, contents[2]);
				} else if (EB_MSG_TYPE.EB_MSG_EMOTION_INFO.getValue() == msg_type) {// 表情通知消息
					// 表情同步消息,[0]资源id
					msg_contentMap.put(RESID, contents[0]);
					msg_contentMap.put(CMSERVER, contents[1]);
					msg_contentMap.put(CMAPPNAME, contents[2]);
					msg_contentMap.put(INDEX, contents[3]);
					msg_contentMap.put(TYPE, contents[4]);
					msg_contentMap.put(ENTCODE, contents[5]);
					msg_contentMap.put(RESTYPE, contents[6]);
					msg_contentMap.put(RESMD5, contents[7]);
					// This type needs eight fields; the ninth, an HTTP server, and the tenth, a
					// description, are added only when present.
					if (contents.length > 8) {
						msg_contentMap.put(CMHTTPSERVER, contents[8]);
					}
					if (contents.length > 9) {
						msg_contentMap.put(DESCRIPTION, contents[9]);
					}
				} else if (EB_MSG_TYPE.EB_MSG_SUBSCRIBE_FUNC_INFO.getValue() == msg_type) {// 订阅功能信息通知
					// Each part must be key=value with exactly one '='; "k=v" maps k to v, while
					// "k=a=b" (three pieces) and "k=" (split drops the empty tail, one piece) are
					// skipped. A repeated key keeps its last value.
					for (String content : contents) {
						String[] strs = content.split("=");
						if (strs.length == 2) {
							msg_contentMap.put(strs[0], strs[1]);
						}
					}
				}
			}
		}
		return msg_contentMap;
	}

	public void setMsg_content(String msg_content) {
		this.msg_content = msg_content;
	}

	public Long getDep_code() {
		return dep_code;
	}

	public void setDep_code(Long dep_code) {
		this.dep_code = dep_code;
	}
}
