package net.galvelix.service.entity;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;

/**
 * A caller's business card, sent as the f-info of a call or message: "key=value" pairs joined by
 * ";", for example "t=1;na=Li Lei;em=li@example.com;hid=12". Keys: t (account type, an
 * EB_ACCOUNT_TYPE ordinal), na (name), en (enterprise), em (e-mail), tel, hid (head resource id),
 * hcms (head resource server), hhs (head http server), hmd5 (head md5). Unknown keys are ignored.
 */
public class CardInfo implements Serializable {

	private static final long serialVersionUID = 1645270118731947316L;

	private int id;
	/** 名片所属用户 */
	private Long to_card;
	private int t;
	private String na;
	private String en;
	private String em;
	private String tel;
	private String hid;
	private String hcms;
	private String hhs;
	private String hmd5;

	public CardInfo() {
	}

	/** Parses f_info; null or blank gives an empty card. */
	public CardInfo(String f_info) {
		// Leaves t at 0 (the visitor ordinal) and every string null.
		if (StringUtils.isBlank(f_info)) {
			return;
		}
		// There is no escaping: a ';' in a value ends the pair. For example "na=A;B;t=1" gives na
		// "A", and "B", having no '=', is skipped.
		for (String pair : f_info.split(";")) {
			int eq = pair.indexOf('=');
			// -1 means no '=' and 0 an empty key; both kinds of pair are skipped.
			if (eq <= 0) {
				continue;
			}
			String key = pair.substring(0, eq).trim();
			// Only the key is trimmed, and only the first '=' splits: "em= a=b" gives " a=b".
			String value = pair.substring(eq + 1);
			// Case-sensitive, and a repeated key keeps its last value.
			switch (key) {
			case "t":
				try {
					t = Integer.parseInt(value.trim());
				} catch (NumberFormatException e) {
					t = 0;
				}
				break;
			case "na":
				na = value;
				break;
			case "en":
				en = value;
				break;
			case "em":
				em = value;
				break;
			case "tel":
				tel = value;
				break;
			case "hid":
				hid = value;
				break;
			case "hcms":
				hcms = value;
				break;
			case "hhs":
				hhs = value;
				break;
			case "hmd5":
				hmd5 = value;
				break;
			default:
				break;
			}
		}
	}

	/** hid as a number, or null when it is missing or not a number. */
	public Long getHidLong() {
		// " 12 " gives 12, while "1x" or a value past Long's range gives null.
		if (StringUtils.isBlank(hid)) {
			return null;
		}
		try {
			return Long.valueOf(hid.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public Long getTo_card() {
		return to_card;
	}

	public void setTo_card(Long to_card) {
		this.to_card = to_card;
	}

	public int getT() {
		return t;
	}

	public void setT(int t) {
		this.t = t;
	}

	public String getNa() {
		return na;
	}

	public void setNa(String na) {
		this.na = na;
	}

	public String getEn() {
		return en;
	}

	public void setEn(String en) {
		this.en = en;
	}

	public String getEm() {
		return em;
	}

	public void setEm(String em) {
		this.em = em;
	}

	public String getTel() {
		return tel;
	}

	public void setTel(String tel) {
		this.tel = tel;
	}

	public String getHcms() {
		return hcms;
	}

	public void setHcms(String hcms) {
		this.hcms = hcms;
	}

	public String getHhs() {
		return hhs;
	}

	public void setHhs(String hhs) {
		this.hhs = hhs;
	}

	public String getHmd5() {
		return hmd5;
	}

	public void setHmd5(String hmd5) {
		this.hmd5 = hmd5;
	}
}
