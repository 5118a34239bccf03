/*
 * Holds the user's enterprise as a serializable bean: its code and name, contact details and a
 * description. Setters exist for id, ent_code, ent_name, phone and address; fax, email, url and
 * description have getters only.
 */
package net.galvelix.service.entity;

import java.io.Serializable;

/**
 * The user's enterprise; the fields are those of eb_ent_edit.
 */
public class EnterpriseInfo implements Serializable {

	private static final long serialVersionUID = -2349015718457210437L;

	private int id;
	/** 企业编号 */
	private Long ent_code;
	/** 企业名称 */
	private String ent_name;
	private String phone;
	private String fax;
	private String email;
	private String url;
	private String address;
	private String description;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public Long getEnt_code() {
		return ent_code;
	}

	public void setEnt_code(Long ent_code) {
		this.ent_code = ent_code;
	}

	public String getEnt_name() {
		return ent_name;
	}

	public void setEnt_name(String ent_name) {
		this.ent_name = ent_name;
	}

	public String getPhone() {
		return phone;
	}

	/**
	 * Here phone is a String, unlike ContactInfo's Long, so leading zeros, plus signs and
	 * separators are kept exactly as given.
	 */
	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getFax() {
		return fax;
	}

	public String getEmail() {
		return email;
	}

	public String getUrl() {
		return url;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getDescription() {
		return description;
	}
}
