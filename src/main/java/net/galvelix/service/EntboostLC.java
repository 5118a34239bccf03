package net.galvelix.service;

import net.galvelix.service.api.LogonCenter;
import net.galvelix.service.listener.InitAppKeyListener;

/**
 * Static entry points of the logon centre.
 */
public class EntboostLC {

	/**
	 * Only static entry points, so no instances are made.
	 */
	private EntboostLC() {
	}

	/**
	 * Validates the application at the current logon-center address; the listener may be null.
	 */
	public static void initAPPKey(Long app_id, String pwd, InitAppKeyListener listener) {
		// Only forwards to the LogonCenter singleton.
		LogonCenter.getInstance().initAPPKey(app_id, pwd, listener);
	}
}
