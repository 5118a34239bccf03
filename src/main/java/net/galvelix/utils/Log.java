package net.galvelix.utils;

/**
 * Console log for the sotp layer. debug prints messages whose level is at most {@link #level}.
 */
public class Log {
	public static final int API_INFO = 1;
	public static final int API_INFO_DETAIL = 2;

	/** Highest level printed by debug. */
	public static volatile int level = API_INFO;

	public static void debug(int level, String msg) {
		if (level <= Log.level) {
			System.out.println("[sotp] " + msg);
		}
	}

	public static void err(String msg) {
		System.err.println("[sotp] " + msg);
	}
}
