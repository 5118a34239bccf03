/*
 * Holds one enterprise member's contact details, department, online state and head-image resource
 * fields. Members sort by online-state value first and then by username, and getHeadUrl turns
 * h_cm_httpserver and h_r_id into an image link. Most other methods are plain accessors.
 */
package net.galvelix.service.entity;

import com.lidroid.xutils.db.annotation.Transient;

import java.io.Serializable;

import net.galvelix.service.constants.EB_USER_LINE_STATE;

import org.apache.commons.lang3.StringUtils;

/**
 * 员工信息
 */
public class MemberInfo implements Serializable, Comparable<MemberInfo> {
	@Transient
	private static final long serialVersionUID = -6030048863691735999L;
	private int id;
	private Long emp_uid;// 用户ID
	private Long emp_code;

	/**
	 * 员工账号
	 */
	private String emp_account;
	private String username;
	private String job_title;

	/**
	 * 职务
	 */
	private int job_position;

	/**
	 * 移动电话
	 */
	private String cell_phone;

	/**
	 * 传真
	 */
	private String fax;

	/**
	 * 工作电话
	 */
	private String work_phone;
	/**
	 * 电子邮箱
	 */
	private String email;

	/**
	 * 地址
	 */
	private String address;

	/**
	 * 信息备注
	 */
	private String description;

	/**
	 * 管理级别
	 */
	private int manager_level;

	/**
	 * 性别
	 */
	private int gender;

	/**
	 * 生日
	 */
	private int birthday;

	/**
	 * 部门编号
	 */
	private Long dep_code;

	/**
	 * 用户在线状态（EB_USER_LINE_STATE）
	 */
	private int state = EB_USER_LINE_STATE.EB_LINE_STATE_OFFLINE.getValue();

	/**
	 * 用户中心应用标识
	 */
	private String um_app_name;

	/**
	 * User Manager 服务器地址端口，如果是多个地址以分号";"分隔
	 */
	private String um_server;

	/**
	 * 头像连接cm server
	 */
	private String h_cm_server;
	/**
	 * Host used by getHeadUrl; h_cm_server is not part of the link here, though DynamicNews copies
	 * it into its hcms field.
	 */
	private String h_cm_httpserver;
	/**
	 * 头像应用标识
	 */
	private String h_cm_app_name;
	/**
	 * 头像编号
	 */
	private Long h_r_id;

	private int emp_count;

	private int emp_offset;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getH_cm_httpserver() {
		return h_cm_httpserver;
	}

	public void setH_cm_httpserver(String h_cm_httpserver) {
		this.h_cm_httpserver = h_cm_httpserver;
	}

	public Long getEmp_uid() {
		return emp_uid;
	}

	public void setEmp_uid(Long emp_uid) {
		this.emp_uid = emp_uid;
	}

	public String getCell_phone() {
		return cell_phone;
	}

	public void setCell_phone(String cell_phone) {
		this.cell_phone = cell_phone;
	}

	public String getFax() {
		return fax;
	}

	public void setFax(String fax) {
		this.fax = fax;
	}

	public String getWork_phone() {
		return work_phone;
	}

	public void setWork_phone(String work_phone) {
		this.work_phone = work_phone;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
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

	public String getH_cm_server() {
		return h_cm_server;
	}

	public void setH_cm_server(String h_cm_server) {
		this.h_cm_server = h_cm_server;
	}

	public String getH_cm_app_name() {
		return h_cm_app_name;
	}

	public void setH_cm_app_name(String h_cm_app_name) {
		this.h_cm_app_name = h_cm_app_name;
	}

	public Long getH_r_id() {
		return h_r_id;
	}

	public void setH_r_id(Long h_r_id) {
		this.h_r_id = h_r_id;
	}

	public int getEmp_count() {
		return emp_count;
	}

	public void setEmp_count(int emp_count) {
		this.emp_count = emp_count;
	}

	public int getEmp_offset() {
		return emp_offset;
	}

	public void setEmp_offset(int emp_offset) {
		this.emp_offset = emp_offset;
	}

	public int getBirthday() {
		return birthday;
	}

	public void setBirthday(int birthday) {
		this.birthday = birthday;
	}

	public Long getDep_code() {
		return dep_code;
	}

	public void setDep_code(Long dep_code) {
		this.dep_code = dep_code;
	}

	public String getEmp_account() {
		return emp_account;
	}

	public void setEmp_account(String emp_account) {
		this.emp_account = emp_account;
	}

	public Long getEmp_code() {
		return emp_code;
	}

	public void setEmp_code(Long emp_code) {
		this.emp_code = emp_code;
	}

	public int getGender() {
		return gender;
	}

	public void setGender(int gender) {
		this.gender = gender;
	}

	public int getJob_position() {
		return job_position;
	}

	public void setJob_position(int job_position) {
		this.job_position = job_position;
	}

	public int getManager_level() {
		return manager_level;
	}

	public void setManager_level(int manager_level) {
		this.manager_level = manager_level;
	}

	public int getState() {
		return state;
	}

	/**
	 * Accepts any int; compareTo orders by this raw value, not by any ranking defined in
	 * EB_USER_LINE_STATE.
	 */
	public void setState(int state) {
		this.state = state;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getJob_title() {
		return job_title;
	}

	public void setJob_title(String job_title) {
		this.job_title = job_title;
	}

	public String getUm_app_name() {
		return um_app_name;
	}

	public void setUm_app_name(String um_app_name) {
		this.um_app_name = um_app_name;
	}

	public String getUm_server() {
		return um_server;
	}

	public void setUm_server(String um_server) {
		this.um_server = um_server;
	}

	public static long getSerialversionuid() {
		return serialVersionUID;
	}

	/**
	 * Compares state values numerically, so lower values sort first; states 1 and 3 give a
	 * negative result whatever the names. Only equal states fall through to usernames, compared
	 * case-sensitively, and if either username is null the pair counts as equal.
	 */
	@Override
	public int compareTo(MemberInfo another) {
		// 先按在线状态排序，状态相同再按用户名排序
		int stateResult = Integer.compare(state, another.state);
		// Integer.compare is used instead of subtracting the two ints, which could overflow for
		// extreme values.
		if (stateResult == 0) {
			if (username != null && another.username != null) {
				return username.compareTo(another.username);
			} else {
				return 0;
			}
		} else {
			return stateResult;
		}
	}

	/**
	 * Returns null when the HTTP host is blank or h_r_id is null; otherwise host and id form the
	 * same resid link shape as in DynamicNews and FuncInfo.
	 */
	public String getHeadUrl() {
		if (StringUtils.isBlank(h_cm_httpserver) || h_r_id == null)
			return null;

		return "http://" + h_cm_httpserver + "/rest.v01.ebwebcm.res?resid=" + h_r_id;
	}
}
