/*
 * Holds one personal contact as a mutable serializable bean: the server ids con_id, ugid and
 * con_uid, the address-book fields, and a line state. A contact whose state was never set reads as
 * EB_LINE_STATE_OFFLINE (4). Boxed id fields are null until set, while id and state are
 * primitives.
 */
package net.galvelix.service.entity;

import java.io.Serializable;
import net.galvelix.service.constants.EB_USER_LINE_STATE;

/**
 * A personal contact; the fields are those of eb_ab_edit, plus the contact's line state.
 */
public class ContactInfo implements Serializable {

	private static final long serialVersionUID = 7716251033508841512L;

	private int id;
	/** 联系人编号 */
	private Long con_id;
	/** 所属分组（0 为未分组） */
	private Long ugid;
	/** 联系人用户编号（非系统用户为空） */
	private Long con_uid;
	/** 联系人帐号 */
	private String contact;
	private String name;
	/**
	 * Kept as a Long, so a number with a leading zero, a plus sign or separators cannot be held
	 * exactly. For example, 0105551234 is stored as 105551234. Null means no number was set.
	 */
	private Long phone;
	private String email;
	private String address;
	private String description;
	private String company;
	private String job_title;
	private String fax;
	private String tel;
	private String url;
	/** 在线状态（EB_USER_LINE_STATE） */
	private int state = EB_USER_LINE_STATE.EB_LINE_STATE_OFFLINE.getValue();

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public Long getCon_id() {
		return con_id;
	}

	public void setCon_id(Long con_id) {
		this.con_id = con_id;
	}

	public Long getUgid() {
		return ugid;
	}

	public void setUgid(Long ugid) {
		this.ugid = ugid;
	}

	public Long getCon_uid() {
		return con_uid;
	}

	public void setCon_uid(Long con_uid) {
		this.con_uid = con_uid;
	}

	public String getContact() {
		return contact;
	}

	public void setContact(String contact) {
		this.contact = contact;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Long getPhone() {
		return phone;
	}

	public void setPhone(Long phone) {
		this.phone = phone;
	}

	public String getEmail() {
		return email;
	}

	public String getAddress() {
		return address;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getCompany() {
		return company;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public String getJob_title() {
		return job_title;
	}

	public void setJob_title(String job_title) {
		this.job_title = job_title;
	}

	public String getFax() {
		return fax;
	}

	public String getTel() {
		return tel;
	}

	public String getUrl() {
		return url;
	}

	public int getState() {
		return state;
	}

	/**
	 * Takes any int. The values in use are EB_USER_LINE_STATE values, 1 for online and 4 for
	 * offline, so compare against getValue() and not against the ordinals, which are 0 and 1.
	 */
	public void setState(int state) {
		this.state = state;
	}
}
