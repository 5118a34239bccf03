package net.galvelix.service;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import net.galvelix.eb.api.EBBaseManager;
import net.galvelix.eb.api.EBChatManager;
import net.galvelix.eb.api.EBLogonCenter;
import net.galvelix.eb.api.EBUserManager;

/**
 * One started manager (with its own connection) per server address and kind, made on first use.
 */
public class EbServiceCache {

	private final Map<String, EBLogonCenter> logonCenters = new HashMap<String, EBLogonCenter>();
	private final Map<String, EBUserManager> userManagers = new HashMap<String, EBUserManager>();
	private final Map<String, EBChatManager> chatManagers = new HashMap<String, EBChatManager>();

	public synchronized EBLogonCenter getEBLogonCenter(String addr) {
		return get(logonCenters, addr, EBLogonCenter::new);
	}

	public synchronized EBUserManager getEBUserManager(String addr) {
		return get(userManagers, addr, EBUserManager::new);
	}

	public synchronized EBChatManager getEBChatManager(String addr) {
		return get(chatManagers, addr, EBChatManager::new);
	}

	/**
	 * addr is the key exactly as given. start runs under the caller's lock, so a concurrent caller
	 * waits and gets the started manager.
	 */
	private static <T extends EBBaseManager> T get(Map<String, T> managers, String addr, Function<String, T> make) {
		T manager = managers.get(addr);
		if (manager == null) {
			manager = make.apply(addr);
			managers.put(addr, manager);
			manager.start();
		}
		return manager;
	}

	/**
	 * Stops the logon-center connection of that address unless a request on it still waits for its
	 * reply (that request's callback closes it then); the next use opens a new one.
	 */
	public synchronized void closeEBLogonCenter(String addr) {
		EBLogonCenter manager = logonCenters.get(addr);
		// A manager that is still waiting stays in the map, so the next use reuses it.
		if (manager != null && !manager.isWaiting()) {
			logonCenters.remove(addr);
			manager.stop();
		}
	}

	/** Stops and forgets every connection (on logout). */
	public synchronized void closeAll() {
		stopAll(logonCenters);
		stopAll(userManagers);
		stopAll(chatManagers);
	}

	private static void stopAll(Map<String, ? extends EBBaseManager> managers) {
		// Every manager is stopped before the map is emptied, so none stays open unreferenced.
		for (EBBaseManager manager : managers.values()) {
			manager.stop();
		}
		managers.clear();
	}
}
