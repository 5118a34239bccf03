package net.galvelix.eb.callback;

import net.galvelix.sotp.entity.Response;

/**
 * Pushes from the user manager: incoming call, call answer, hang-up and user messages.
 */
public interface EBUserManagerSignCallBack {

	/**
	 * Each method receives the push as a Response packet.
	 */
	void eb_sign_fc_call(Response res);

	void eb_sign_fc_ack(Response res);

	void eb_sign_fc_hangup(Response res);

	void eb_sign_fu_msg(Response res);
}
