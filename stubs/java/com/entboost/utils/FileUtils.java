// Stand-in for the vendor's utility library: the file helpers the client uses.
package com.entboost.utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class FileUtils {

	private FileUtils() {
	}

	public static void delFile(String path) {
		new File(path).delete();
	}

	// 512 -> "512B", 1536 -> "1.5KB", 1048576 -> "1MB"
	public static String formatFileSize(long size) {
		DecimalFormat df = new DecimalFormat("0.##", DecimalFormatSymbols.getInstance(Locale.ROOT));
		if (size < 1024L)
			return size + "B";
		if (size < 1024L * 1024)
			return df.format(size / 1024.0) + "KB";
		if (size < 1024L * 1024 * 1024)
			return df.format(size / (1024.0 * 1024)) + "MB";
		return df.format(size / (1024.0 * 1024 * 1024)) + "GB";
	}

	public static long getFileSize(File file) throws Exception {
		if (!file.isFile())
			throw new FileNotFoundException(file.getPath());
		return file.length();
	}

	public static boolean isExistFile(String dir, String name) {
		return new File(dir, name).exists();
	}

	public static void renameFile(String from, String to) {
		new File(from).renameTo(new File(to));
	}
}
