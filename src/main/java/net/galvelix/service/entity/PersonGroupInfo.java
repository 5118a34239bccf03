/*
 * A group record with a personal offset, ordered by its inherited department name.
 */
package net.galvelix.service.entity;

import java.io.Serializable;

public class PersonGroupInfo extends GroupInfo implements Serializable, Comparable<PersonGroupInfo> {

	private static final long serialVersionUID = -8351482407516265296L;

	private int my_dep_offset;

	public int getMy_dep_offset() {
		return my_dep_offset;
	}

	public void setMy_dep_offset(int my_dep_offset) {
		this.my_dep_offset = my_dep_offset;
	}

	/**
	 * Uses String's case-sensitive natural order, so "B" sorts before "a".
	 */
	@Override
	public int compareTo(PersonGroupInfo another) {
		return getDep_name().compareTo(another.getDep_name());
	}

}
