/*
 * Bean for one resource record with no logic of its own. DbDao saves it into a table named
 * Resource, with one column for each field since all are numbers or strings, and at logon hands
 * every row, in id order, to SysDataCache.initResource.
 */
package net.galvelix.service.entity;

import java.io.Serializable;

/**
 * An emotion or head-picture resource; res_type is an EB_RESOURCE_TYPE ordinal.
 */
public class Resource implements Serializable {

	/**
	 * Checked by Java serialization; changing it stops copies serialized earlier from being read
	 * back.
	 */
	private static final long serialVersionUID = 2630741518813260924L;

	/**
	 * DbDao's row id: saveOrUpdateResource inserts when it is 0 and writes the new id back, so
	 * saving the same object again replaces its row instead of adding one.
	 */
	private int id;
	private Long res_id;
	private int res_type;
	private int type;
	/** 显示顺序 */
	private int rindex;
	private String phrase;
	private String description;
	private String res_md5;
	private Long ent_code;
	private String cmServer;
	private String cmAppname;
	private String cmhttpServer;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public Long getRes_id() {
		return res_id;
	}

	public void setRes_id(Long res_id) {
		this.res_id = res_id;
	}

	public int getRes_type() {
		return res_type;
	}

	public void setRes_type(int res_type) {
		this.res_type = res_type;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getRindex() {
		return rindex;
	}

	public void setRindex(int rindex) {
		this.rindex = rindex;
	}

	public String getPhrase() {
		return phrase;
	}

	public void setPhrase(String phrase) {
		this.phrase = phrase;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getRes_md5() {
		return res_md5;
	}

	public void setRes_md5(String res_md5) {
		this.res_md5 = res_md5;
	}

	public Long getEnt_code() {
		return ent_code;
	}

	public void setEnt_code(Long ent_code) {
		this.ent_code = ent_code;
	}

	public String getCmServer() {
		return cmServer;
	}

	public void setCmServer(String cmServer) {
		this.cmServer = cmServer;
	}

	public void setCmAppname(String cmAppname) {
		this.cmAppname = cmAppname;
	}

	public String getCmhttpServer() {
		return cmhttpServer;
	}

	public void setCmhttpServer(String cmhttpServer) {
		this.cmhttpServer = cmhttpServer;
	}
}
