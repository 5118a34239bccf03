package net.galvelix.service;

import java.util.HashMap;
import java.util.Map;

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
		EBLogonCenter manager = logonCenters.get(addr);
		if (manager == null) {
			manager = new EBLogonCenter(addr);
			logonCenters.put(addr, manager);
			manager.start();
		}
		return manager;
	}

	public synchronized EBUserManager getEBUserManager(String addr) {
		EBUserManager manager = userManagers.get(addr);
		if (manager == null) {
			manager = new EBUserManager(addr);
			userManagers.put(addr, manager);
			manager.start();
		}
		return manager;
	}

	public synchronized EBChatManager getEBChatManager(String addr) {
		EBChatManager manager = chatManagers.get(addr);
		if (manager == null) {
			manager = new EBChatManager(addr);
			chatManagers.put(addr, manager);
			manager.start();
		}
		return manager;
	}

	/** Stops the logon-center connection of that address; the next use opens a new one. */
	public synchronized void closeEBLogonCenter(String addr) {
		EBLogonCenter manager = logonCenters.remove(addr);
		if (manager != null) {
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
		for (EBBaseManager manager : managers.values()) {
			manager.stop();
		}
		managers.clear();
	}
}
