/*
 * Gives the service centres short paths to the cache singletons and the connection cache. Each
 * getter looks its object up again on every call, so nothing is held here.
 */
package net.galvelix.service.api;

import net.galvelix.service.EbClientService;
import net.galvelix.service.EbServiceCache;
import net.galvelix.service.cache.ChatCache;
import net.galvelix.service.cache.EbCache;
import net.galvelix.service.cache.SysDataCache;

/**
 * Shortcuts to the caches and connections, shared by the service centres.
 */
public class BasicService {

	public ChatCache getChatCache() {
		return EbCache.getInstance().getChatCache();
	}

	public SysDataCache getSysDataCache() {
		return EbCache.getInstance().getSysDataCache();
	}

	public EbServiceCache getEBServiceCache() {
		return EbClientService.getInstance().getEbServiceCache();
	}

	public String getLogonCenterAddr() {
		return getSysDataCache().getLogonCenterAddr();
	}
}
