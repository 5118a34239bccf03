package net.galvelix.eb.constants;

import java.util.Locale;

/**
 * The server calls. Each has a sign id (1, 2, 3... in declaration order), sent as the Sign
 * parameter, and a function name, sent as the Api parameter: "eb_" and the lower-case constant
 * name without its "EB_SIGN_" (or "EB_") prefix, e.g. EB_SIGN_L_LOGON is "eb_l_logon".
 */
public enum EB_CALL_SIGN {
	/**
	 * Sign ids come from the ordinal, so inserting, removing or reordering constants changes the
	 * ids sent to the server.
	 */
	EB_LOAD_TEST,
	EB_SIGN_AB_DEL,
	EB_SIGN_AB_EDIT,
	EB_SIGN_AB_LOAD,
	EB_SIGN_CM_ENTER,
	EB_SIGN_CM_EXIT,
	EB_SIGN_CM_MACK,
	EB_SIGN_CM_MSG,
	EB_SIGN_C_ACK,
	EB_SIGN_C_CALL,
	EB_SIGN_C_ENTER,
	EB_SIGN_C_HANGUP,
	EB_SIGN_DEP_DEL,
	EB_SIGN_DEP_EDIT,
	EB_SIGN_DS_ACK,
	EB_SIGN_DS_CHECK,
	EB_SIGN_DS_SEND,
	EB_SIGN_EMP_DEL,
	EB_SIGN_EMP_EDIT,
	EB_SIGN_ENT_EDIT,
	EB_SIGN_ENT_LOAD,
	EB_SIGN_FA_MSG,
	EB_SIGN_FCM_ENTER,
	EB_SIGN_FCM_EXIT,
	EB_SIGN_FCM_MACK,
	EB_SIGN_FCM_MSG,
	EB_SIGN_FC_ACK,
	EB_SIGN_FC_CALL,
	EB_SIGN_FC_HANGUP,
	EB_SIGN_FDEP_INFO,
	EB_SIGN_FDS_SEND,
	EB_SIGN_FEMP_INFO,
	EB_SIGN_FENT_INFO,
	EB_SIGN_FNAV_LOAD,
	EB_SIGN_FU_MSG,
	EB_SIGN_L_FINDPWD,
	EB_SIGN_L_LOGON,
	EB_SIGN_L_QUERY,
	EB_SIGN_L_REGAUTH,
	EB_SIGN_UG_DEL,
	EB_SIGN_UG_EDIT,
	EB_SIGN_UG_LOAD,
	EB_SIGN_U_LOAD,
	EB_SIGN_U_MACK,
	EB_SIGN_U_OFFLINE,
	EB_SIGN_U_ONLINE,
	EB_SIGN_U_QUERY,
	EB_SIGN_U_REG,
	EB_SIGN_U_SHEAD,
	EB_SIGN_U_SINFO,
	EB_SIGN_V_ACK,
	EB_SIGN_V_END,
	EB_SIGN_V_REQUEST;

	private final int sign_id;
	private final String function_name;

	EB_CALL_SIGN() {
		this.sign_id = ordinal() + 1;
		// 8 is the length of "EB_SIGN_" and 3 of "EB_", so EB_LOAD_TEST becomes "eb_load_test".
		String name = name().startsWith("EB_SIGN_") ? name().substring(8) : name().substring(3);
		// Locale.ROOT keeps the names the same whatever the device locale, e.g. the Turkish dotted
		// i.
		this.function_name = "eb_" + name.toLowerCase(Locale.ROOT);
	}

	public int getSign_id() {
		return sign_id;
	}

	public String getFunction_name() {
		return function_name;
	}

	/** Whether sign (the Sign parameter of a packet) is this call's sign id. */
	public boolean equalsSign(String sign) {
		// Compared as a decimal string; a null sign gives false.
		return String.valueOf(sign_id).equals(sign);
	}

	/** The function name of a sign id, or null for an unknown id. */
	public static String getFunctionName(int sign_id) {
		for (EB_CALL_SIGN sign : values()) {
			if (sign.sign_id == sign_id) {
				return sign.function_name;
			}
		}
		return null;
	}
}
