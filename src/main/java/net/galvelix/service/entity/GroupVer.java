package net.galvelix.service.entity;

import com.lidroid.xutils.db.annotation.Transient;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * Version of a set of groups: the version and number of the whole set, and one version per group
 * (keyed by dep_code). The per-group versions are kept as "dep_code:version" pairs joined by ";"
 * in group_vers, so they are stored with the rest.
 */
public abstract class GroupVer implements Serializable {

	private static final long serialVersionUID = -1191650881838439437L;

	private int id;
	private long version;
	/** 数量 */
	private int num;
	/**
	 * Stored form of the per-group versions. setGroupVer rewrites it on every change, and the map
	 * is read from it.
	 */
	private String group_vers;
	/**
	 * Not a DbDao column; after loading it is null until groupVers parses group_vers.
	 */
	@Transient
	private Map<Long, Long> groupVerMap;

	/** Same version and number; false for null. */
	public boolean equalsVer(GroupVer other) {
		return other != null && version == other.getVersion() && num == other.getNum();
	}

	/** Same version for group groupid (both missing counts as the same); false for null. */
	public boolean equalsGroupVer(GroupVer other, Long groupid) {
		return other != null && Objects.equals(getGroupVer(groupid), other.getGroupVer(groupid));
	}

	/** The version of one group, or null if it has none. */
	public synchronized Long getGroupVer(Long groupid) {
		return groupVers().get(groupid);
	}

	/** Sets the version of one group; null removes it. */
	public synchronized void setGroupVer(Long groupid, Long ver) {
		if (ver == null) {
			groupVers().remove(groupid);
		} else {
			groupVers().put(groupid, ver);
		}
		StringBuilder sb = new StringBuilder();
		// HashMap order: the order of pairs in the string may change between saves.
		for (Map.Entry<Long, Long> e : groupVerMap.entrySet()) {
			if (sb.length() > 0) {
				sb.append(';');
			}
			sb.append(e.getKey()).append(':').append(e.getValue());
		}
		group_vers = sb.toString();
	}

	private Map<Long, Long> groupVers() {
		// Built lazily, because objects loaded by DbDao fill only group_vers.
		if (groupVerMap == null) {
			groupVerMap = new HashMap<Long, Long>();
			if (StringUtils.isNotBlank(group_vers)) {
				for (String pair : group_vers.split(";")) {
					String[] kv = pair.split(":");
					// Pairs without exactly one ':' are skipped; a non-numeric part throws
					// NumberFormatException.
					if (kv.length == 2) {
						groupVerMap.put(Long.valueOf(kv[0].trim()), Long.valueOf(kv[1].trim()));
					}
				}
			}
		}
		return groupVerMap;
	}

	public long getVersion() {
		return version;
	}

	public void setVersion(long version) {
		this.version = version;
	}

	public int getNum() {
		return num;
	}

	public void setNum(int num) {
		this.num = num;
	}
}
