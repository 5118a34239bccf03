package net.galvelix.eb.callback.impl;

import android.os.Message;

import net.galvelix.eb.callback.EBAppCenterSignCallBack;
import net.galvelix.service.cache.EbCache;
import net.galvelix.service.entity.SysMessage;
import net.galvelix.sotp.entity.EntityUtils;
import net.galvelix.sotp.entity.Response;

/**
 * Pushes from the application centre. The library has nothing of its own to do with them, so,
 * like the other sign callbacks with a message they do not handle, it passes the message to the
 * UI as message 15.
 */
public class AppCenterSignCallBack implements EBAppCenterSignCallBack {

	@Override
	public void sign_fa_msg(Response res) {
		SysMessage message = EntityUtils.getObject(res, SysMessage.class);
		// what 15 is how the UI handler tells this push apart, so it has to match the code there.
		Message m = EbCache.getInstance().getHandler().obtainMessage();
		m.what = 15;
		m.obj = message;
		EbCache.getInstance().getHandler().sendMessage(m);
	}
}
