/*
 * A group record extended with an enterprise code and an offset, ordered by department name.
 */
package net.galvelix.service.entity;

import java.io.Serializable;

public class DepartmentInfo extends GroupInfo implements
		Serializable, Comparable<DepartmentInfo> {

	private static final long serialVersionUID = 2796555272068431975L;

	private int ent_dep_offset;

	/**
	 * 所在企业
	 */
	private Long ent_code;

	public int getEnt_dep_offset() {
		return ent_dep_offset;
	}

	public void setEnt_dep_offset(int ent_dep_offset) {
		this.ent_dep_offset = ent_dep_offset;
	}

	public Long getEnt_code() {
		return ent_code;
	}

	public void setEnt_code(Long ent_code) {
		this.ent_code = ent_code;
	}

	/**
	 * Sorts by the inherited department name in String's natural, case-sensitive order, so equal
	 * names compare as 0.
	 */
	@Override
	public int compareTo(DepartmentInfo another) {
		return getDep_name().compareTo(another.getDep_name());
	}

}
