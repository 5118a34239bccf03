/*
 * Plain bean with no logic: every field has a getter and setter and starts as 0 or null. DbDao's
 * mapper collects fields up the class hierarchy, so a stored subclass gets one column for each
 * field here.
 */
package net.galvelix.service.entity;

import java.io.Serializable;

/**
 * Common part of a department and a personal group; the fields are those of eb_dep_edit. Not
 * Comparable: the subclasses are.
 */
public class GroupInfo implements Serializable {

	/**
	 * Checked by Java serialization; changing it stops copies serialized earlier from being read
	 * back.
	 */
	private static final long serialVersionUID = -118259733946307526L;

	/**
	 * DbDao's row id: 0 means not stored yet, so saving inserts a row and writes the new id back;
	 * any other value replaces the row with that id.
	 */
	private int id;
	/** 群组编号 */
	private Long dep_code;
	private String dep_name;
	/** 上级部门 */
	private Long parent_code;
	/** EB_GROUP_TYPE */
	private int type;
	private String phone;
	private String fax;
	private String email;
	private String url;
	private String address;
	private String description;
	/** 成员数 */
	private int emp_count;
	/** 我在群里的员工编号，非成员为空 */
	private Long my_emp_id;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public Long getDep_code() {
		return dep_code;
	}

	public void setDep_code(Long dep_code) {
		this.dep_code = dep_code;
	}

	public String getDep_name() {
		return dep_name;
	}

	public void setDep_name(String dep_name) {
		this.dep_name = dep_name;
	}

	public Long getParent_code() {
		return parent_code;
	}

	public void setParent_code(Long parent_code) {
		this.parent_code = parent_code;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getFax() {
		return fax;
	}

	public void setFax(String fax) {
		this.fax = fax;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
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

	public void setDescription(String description) {
		this.description = description;
	}

	public int getEmp_count() {
		return emp_count;
	}

	public void setEmp_count(int emp_count) {
		this.emp_count = emp_count;
	}

	public Long getMy_emp_id() {
		return my_emp_id;
	}

	public void setMy_emp_id(Long my_emp_id) {
		this.my_emp_id = my_emp_id;
	}
}
