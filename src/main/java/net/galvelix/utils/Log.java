package net.galvelix.utils;

/**
 * Console log for the sotp layer. debug prints messages whose level is at most {@link #LEVEL}.
 */
public class Log {
	public static final int API_INFO = 1;
	public static final int API_INFO_DETAIL = 2;

	/** Highest level printed by debug. */
	private static final int LEVEL = API_INFO;

	public static void debug(int level, String msg) {
		if (level <= LEVEL) {
			System.out.println("[sotp] " + msg);
		}
	}

	public static void err(String msg) {
		// Errors always print, to stderr, whatever LEVEL is.
		System.err.println("[sotp] " + msg);
	}
}
