package net.galvelix.service;

/**
 * Gives access to the connections to the servers (see EbServiceCache).
 */
public class EbClientService {

	private static final EbClientService instance = new EbClientService();

	/**
	 * One cache for the whole process, so every caller shares the same connections.
	 */
	private final EbServiceCache ebServiceCache = new EbServiceCache();

	private EbClientService() {
	}

	public static EbClientService getInstance() {
		return instance;
	}

	public EbServiceCache getEbServiceCache() {
		return ebServiceCache;
	}
}
