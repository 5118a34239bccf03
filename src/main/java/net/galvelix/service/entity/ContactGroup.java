package net.galvelix.service.entity;

import java.io.Serializable;

/**
 * A contact group (my own grouping of contacts), as eb_ug_edit / eb_ug_load return it.
 */
public class ContactGroup implements Serializable {

	private static final long serialVersionUID = 4218893612076440311L;

	/** 分组编号 */
	private Long ugid;
	/** 分组名称 */
	private String groupname;

	/**
	 * Matches ContactInfo.ugid, where 0 stands for no group.
	 */
	public Long getUgid() {
		return ugid;
	}

	public void setUgid(Long ugid) {
		this.ugid = ugid;
	}

	public String getGroupname() {
		return groupname;
	}

	public void setGroupname(String groupname) {
		this.groupname = groupname;
	}
}
