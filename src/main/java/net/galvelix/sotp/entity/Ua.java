package net.galvelix.sotp.entity;

/**
 * The {@code Ua: account;pwd:x;enc:y} line of a packet.
 */
public class Ua {
	/**
	 * Only setters exist; nothing in this class writes the Ua line.
	 */
	private String account;
	private String passwd;
	private String encode;

	public void setAccount(String account) {
		this.account = account;
	}

	public void setPasswd(String passwd) {
		this.passwd = passwd;
	}

	public void setEncode(String encode) {
		this.encode = encode;
	}
}
