/*
 * Holds one parsed packet: the head line, the numeric Code, Nack and Seq values, optional Sd
 * bytes, a file chunk and a Ua. It also keeps two insertion-ordered maps, one of string parameters
 * and one of Pv values keyed by name. The packet is filled through setters and read through
 * getters.
 */
package net.galvelix.sotp.entity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A received packet, as parsed by Client.
 */
public class Response {
	private String headType;
	private String headVersion;
	/**
	 * These primitives stay 0 when a packet does not set them.
	 */
	private int code;
	private int nack;
	private int seq;
	private byte[] sd;
	private AtFile file;
	private Ua ua;
	private final Map<String, String> params = new LinkedHashMap<String, String>();
	// by name; a later value of the same name replaces the earlier one
	private final Map<String, PvParam> pvs = new LinkedHashMap<String, PvParam>();

	public String getHeadType() {
		return headType;
	}

	public void setHeadType(String headType) {
		this.headType = headType;
	}

	public void setHeadVersion(String headVersion) {
		this.headVersion = headVersion;
	}

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public int getNack() {
		return nack;
	}

	public void setNack(int nack) {
		this.nack = nack;
	}

	public int getSeq() {
		return seq;
	}

	public void setSeq(int seq) {
		this.seq = seq;
	}

	public byte[] getSd() {
		return sd;
	}

	public void setSd(byte[] sd) {
		this.sd = sd;
	}

	public AtFile getFile() {
		return file;
	}

	public void setFile(AtFile file) {
		this.file = file;
	}

	public void setUa(Ua ua) {
		this.ua = ua;
	}

	public void putParam(byte[] key, String value) {
		// Keys arrive as raw bytes and are decoded as UTF-8; a repeated key replaces the earlier
		// value but keeps its first position.
		params.put(new String(key, StandardCharsets.UTF_8), value);
	}

	public String getParam(String key) {
		return params.get(key);
	}

	public void addPv(PvParam pv) {
		pvs.put(pv.getName(), pv);
	}

	/** @return the Pv of that name, or null */
	public PvParam getPv(String name) {
		return pvs.get(name);
	}

	public List<PvParam> getPvs() {
		// Returns a new list, so changing it leaves the packet untouched; the order follows each
		// name's first arrival.
		return new ArrayList<PvParam>(pvs.values());
	}

	@Override
	public String toString() {
		// headVersion has no getter and is read only here.
		return headType + " " + headVersion + " " + code + " Seq:" + seq + " " + params + " " + pvs.values()
				+ (file == null ? "" : " " + file);
	}
}
