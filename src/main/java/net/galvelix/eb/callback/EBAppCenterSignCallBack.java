package net.galvelix.eb.callback;

import net.galvelix.sotp.entity.Response;

/**
 * Pushes from the application centre.
 */
public interface EBAppCenterSignCallBack {

	/**
	 * Called with each push as a Response packet.
	 */
	void sign_fa_msg(Response res);
}
