/*
 * Declares the requests of a chat-manager connection on top of start and stop: entering and
 * leaving a chat, message headers and their acks, and a message's data (send, check, ack).
 * Requests that take an EBCallBack report their reply there; send and eb_ds_send take none.
 */
package net.galvelix.eb.api;

import net.galvelix.eb.callback.EBCallBack;
import net.galvelix.service.entity.ChatRoomRichMsg;

/**
 * Requests to a chat manager server.
 */
public interface EBChatManagerInterface extends EBBaseManagerInterface {

	public void send(Long from_uid, Long sTo_uid, int iPrivate, Long chatid, int msg_type, int off_file,
			ChatRoomRichMsg pRichMsg);

	public void eb_cm_enter(int type, Long from_uid, Long dep_code, Long off_uid, Long call_id, Long chat_id,
			String chat_key, EBCallBack callback);

	public void eb_cm_exit(Long from_uid, Long chat_id, String chat_key, int exit_ses, EBCallBack callback);

	public void eb_cm_msg(Long from_uid, String r_id, Long to_uid, int privateFlag, Long chat_id, Integer msg_type,
			Integer sub_type, String content, Long size, Integer pack_len, Integer off_file, EBCallBack callback);

	public void eb_cm_mack(Long from_uid, Long chat_id, Long r_id, Long msg_id, Integer ack_Type, EBCallBack callback);

	public void eb_ds_send(Long from_uid, Long chat_id, Long msg_id, ChatRoomRichMsg pRichMsg);

	public void eb_ds_check(Long from_uid, Long chat_id, Long msg_id, EBCallBack callback);

	/**
	 * ReplenishDataThread calls this with ack type 1, the missing chunk indexes comma-separated in
	 * is, and a null callback.
	 */
	public void eb_ds_ack(Long from_uid, Long chat_id, Long msg_id, Integer ack_Type, String is, EBCallBack callback);
}
