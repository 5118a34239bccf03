/*
 * Mutable holder with no logic: each field has a getter and setter and defaults to 0 or null.
 * Unlike the other entity beans it is not Serializable, and it has no id field of the kind DbDao's
 * mapper treats as a row key.
 */
package net.galvelix.service.entity;

/**
 * The fields of a chat message header (eb_cm_msg push) or data chunk (eb_ds_send push).
 */
public class UserMessage {

	private Long msg_id;
	private Long chat_id;
	private Long from_uid;
	/** EB_MSG_TYPE */
	private int msg_type;
	/** ChatRoomRichMsg 的 type */
	private int sub_type;
	/** 文件消息为文件名 */
	private String content;
	/**
	 * Total byte count, a long so totals beyond the int range fit.
	 */
	private long size;
	/**
	 * Chunk length; FileCache takes a size and pack_len of the same names and places chunk n at
	 * offset n * pack_len. Example: size 10 and pack_len 4 give (10 + 4 - 1) / 4 = 3 chunks at
	 * offsets 0, 4 and 8, the last holding min(4, 10 - 8) = 2 bytes; a pack_len of 0 there makes
	 * the whole data one chunk.
	 */
	private int pack_len;
	/** 1 为离线文件 */
	private int off_chat;
	private String msg_time;
	private Long res_id;
	private String res_cm_server;
	private String res_cm_appname;

	public Long getMsg_id() {
		return msg_id;
	}

	public void setMsg_id(Long msg_id) {
		this.msg_id = msg_id;
	}

	public Long getChat_id() {
		return chat_id;
	}

	public void setChat_id(Long chat_id) {
		this.chat_id = chat_id;
	}

	public Long getFrom_uid() {
		return from_uid;
	}

	public void setFrom_uid(Long from_uid) {
		this.from_uid = from_uid;
	}

	public int getMsg_type() {
		return msg_type;
	}

	public void setMsg_type(int msg_type) {
		this.msg_type = msg_type;
	}

	public int getSub_type() {
		return sub_type;
	}

	public void setSub_type(int sub_type) {
		this.sub_type = sub_type;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public int getPack_len() {
		return pack_len;
	}

	public void setPack_len(int pack_len) {
		this.pack_len = pack_len;
	}

	public int getOff_chat() {
		return off_chat;
	}

	public void setOff_chat(int off_chat) {
		this.off_chat = off_chat;
	}

	public String getMsg_time() {
		return msg_time;
	}

	public void setMsg_time(String msg_time) {
		this.msg_time = msg_time;
	}

	public Long getRes_id() {
		return res_id;
	}

	public void setRes_id(Long res_id) {
		this.res_id = res_id;
	}

	public String getRes_cm_server() {
		return res_cm_server;
	}

	public void setRes_cm_server(String res_cm_server) {
		this.res_cm_server = res_cm_server;
	}

	public String getRes_cm_appname() {
		return res_cm_appname;
	}

	public void setRes_cm_appname(String res_cm_appname) {
		this.res_cm_appname = res_cm_appname;
	}
}
