package net.galvelix.service.entity;

import java.io.Serializable;

/**
 * One hit of a local search: type 1 a group, 2 a contact; obj is the GroupInfo or ContactInfo.
 */
public class SearchResultInfo implements Serializable {

	/**
	 * Changing it makes earlier serialized instances unreadable.
	 */
	private static final long serialVersionUID = -4413092187431160219L;

	private int type;
	private String name;
	private Long uid;
	/** 来源说明 */
	private String src;
	/**
	 * Plain Object, so one result list can hold both kinds of hit; cast it according to type.
	 */
	private Object obj;

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Long getUid() {
		return uid;
	}

	public void setUid(Long uid) {
		this.uid = uid;
	}

	public String getSrc() {
		return src;
	}

	public void setSrc(String src) {
		this.src = src;
	}

	public Object getObj() {
		return obj;
	}

	public void setObj(Object obj) {
		this.obj = obj;
	}
}
