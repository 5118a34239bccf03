package net.galvelix.eb.callback;

import net.galvelix.sotp.entity.Response;

/**
 * Pushes from the chat manager: enter, exit, message header, message ack and data chunks.
 */
public interface EBChatManagerSignCallBack {

	/**
	 * Each method gets the whole push packet; parsing it is up to the implementer.
	 */
	void sign_fcm_enter(Response res);

	void sign_fcm_exit(Response res);

	void sign_fcm_msg(Response res);

	void sign_fcm_mack(Response res);

	void sign_fds_send(Response res);
}
