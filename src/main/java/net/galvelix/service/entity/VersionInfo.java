package net.galvelix.service.entity;

import java.io.Serializable;

/**
 * Data versions the server reports when the user goes online (eb_u_online).
 */
public class VersionInfo implements Serializable {

	private static final long serialVersionUID = 8841046522307190557L;

	/**
	 * Local row id; DbDao's saveVersionInfo keeps just one row.
	 */
	private int id;
	/** 联系人版本 */
	private Long contact_info_ver;
	/** 企业部门版本 */
	private Long ent_group_ver;
	/** 个人群组版本 */
	private Long my_group_ver;
}
