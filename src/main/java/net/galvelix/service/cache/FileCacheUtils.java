package net.galvelix.service.cache;

import java.io.File;

/**
 * Folders for chat files under the application's files directory, made when first asked for.
 * The paths have no trailing separator.
 */
public class FileCacheUtils {

	private static final String ROOT = "chat";

	private FileCacheUtils() {
	}

	/** Recorded and received voice messages. */
	public static String getChatVoicePath() {
		return dir("voice");
	}

	/** Received files. */
	public static String getFilePath() {
		return dir("file");
	}

	/** Received pictures. */
	public static String getChatPicPath() {
		return dir("pic");
	}

	private static String dir(String name) {
		// For "voice" this gives <filesDir>/chat/voice; it throws if init(Context) has not run
		// yet.
		File dir = new File(new File(EbCache.getInstance().getContext().getFilesDir(), ROOT), name);
		if (!dir.isDirectory()) {
			dir.mkdirs();
		}
		return dir.getAbsolutePath();
	}
}
