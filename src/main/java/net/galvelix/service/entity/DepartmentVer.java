package net.galvelix.service.entity;

/**
 * Version of the enterprise's department tree.
 */
public class DepartmentVer extends GroupVer {

	/**
	 * Keep unchanged while serialized versions must still be read.
	 */
	private static final long serialVersionUID = -1191650881838439437L;
}
