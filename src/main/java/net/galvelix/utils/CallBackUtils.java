package net.galvelix.utils;

import net.galvelix.sotp.constants.SOTPConstants;
import net.galvelix.sotp.entity.PvParam;
import net.galvelix.sotp.entity.Response;
import net.galvelix.sotp.entity.SendData;

/**
 * A call and its reply are matched by the Cid param.
 */
public class CallBackUtils {

	/**
	 * Must give the same key as the SendData overload so a reply finds its call; null when the
	 * packet has no Cid.
	 */
	public static String getCallBackKey(Response res) {
		return res.getParam(SOTPConstants.CID);
	}

	public static String getCallBackKey(SendData data) {
		return data.getParams().get(SOTPConstants.CID);
	}

	/** @return the value of the reply's Pv of that name, or null */
	public static Object getPvValue(Response res, String name) {
		// Null both when the reply has no such Pv and when its value is null.
		PvParam pv = res.getPv(name);
		return pv == null ? null : pv.getValue();
	}
}
