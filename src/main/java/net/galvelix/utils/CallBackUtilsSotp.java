package net.galvelix.utils;

import net.galvelix.sotp.constants.SOTPConstants;
import net.galvelix.sotp.entity.Response;
import net.galvelix.sotp.entity.SendData;

/**
 * The key under which Client keeps a CALL until its reply: the Cid param.
 */
public class CallBackUtilsSotp {

	/**
	 * Must match getCallBackKey(SendData) below or the reply misses its waiting CALL; null without
	 * a Cid.
	 */
	public static String getCallBackKey(Response res) {
		return res.getParam(SOTPConstants.CID);
	}

	public static String getCallBackKey(SendData data) {
		return data.getParams().get(SOTPConstants.CID);
	}
}
