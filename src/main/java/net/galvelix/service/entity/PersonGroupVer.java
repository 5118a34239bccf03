package net.galvelix.service.entity;

/**
 * Version of the user's personal groups.
 */
public class PersonGroupVer extends GroupVer {

	/**
	 * Its own class, so DbDao keeps it in a table of its own.
	 */
	private static final long serialVersionUID = -3330502223378834906L;
}
