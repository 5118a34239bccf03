/*
 * Holds the fixed words of the wire format: the version string, head types, parameter keys, line
 * tags as US-ASCII byte arrays, and single-byte separators. Keeping the tags as bytes lets packet
 * bytes be compared against them without first decoding them into strings.
 */
package net.galvelix.sotp.constants;

import java.nio.charset.StandardCharsets;

/**
 * Words and tags of the sotp wire format.
 */
public class SOTPConstants {
	public static final String VERSION = "SOTP/2.0";

	// head types
	public static final String OPEN = "OPEN";
	public static final String ACTIVE = "ACTIVE";
	public static final String CLOSE = "CLOSE";
	public static final String CALL = "CALL";
	public static final String ACK = "ACK";

	// parameter keys
	public static final String SID = "Sid";
	public static final String CID = "Cid";
	public static final String API = "Api";
	public static final String SIGN = "Sign";
	public static final String APP = "App";

	// line tags; a tag's value starts at tag length + 2 ("Seq: 5")
	public static final byte[] SEQ = bytes("Seq");
	public static final byte[] NACK = bytes("Nack");
	public static final byte[] SD = bytes("Sd");
	public static final byte[] PV = bytes("Pv");
	public static final byte[] AT = bytes("At");
	public static final byte[] UA = bytes("Ua");
	public static final byte[] PWD = bytes("pwd:");
	public static final byte[] ENC = bytes("enc:");

	// separators
	public static final byte ENTER = '\n';
	public static final byte SPACE = ' ';
	public static final byte SEMI_COLON = ';';
	public static final byte COLON = ':';

	/**
	 * Every tag here is plain ASCII, so US-ASCII encodes each character as one byte, and each call
	 * returns a separate array for its constant.
	 */
	private static byte[] bytes(String s) {
		return s.getBytes(StandardCharsets.US_ASCII);
	}
}
