package net.galvelix.service.entity;

import java.io.Serializable;

/**
 * Data versions the server reports when the user goes online (eb_u_online).
 */
public class VersionInfo implements Serializable {

	private static final long serialVersionUID = 8841046522307190557L;

	private int id;
	/** 联系人版本 */
	private Long contact_info_ver;
	/** 企业部门版本 */
	private Long ent_group_ver;
	/** 个人群组版本 */
	private Long my_group_ver;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public Long getContact_info_ver() {
		return contact_info_ver;
	}

	public void setContact_info_ver(Long contact_info_ver) {
		this.contact_info_ver = contact_info_ver;
	}

	public Long getEnt_group_ver() {
		return ent_group_ver;
	}

	public void setEnt_group_ver(Long ent_group_ver) {
		this.ent_group_ver = ent_group_ver;
	}

	public Long getMy_group_ver() {
		return my_group_ver;
	}

	public void setMy_group_ver(Long my_group_ver) {
		this.my_group_ver = my_group_ver;
	}
}
