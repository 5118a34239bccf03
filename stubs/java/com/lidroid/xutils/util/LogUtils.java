// Stand-in for the xUtils 2 LogUtils class (that library is not served by any registry).
// Writes to System.out / System.err, which works on a device (logcat) and in plain JVM tests alike.
package com.lidroid.xutils.util;

public class LogUtils {

	private LogUtils() {
	}

	public static void d(String content) {
		// xUtils LogUtils writes through android.util.Log, while this stub prints to System.out.
		System.out.println("D/" + tag() + ": " + content);
	}

	public static void e(String content) {
		System.err.println("E/" + tag() + ": " + content);
	}

	// "Class.method(L:line)" of the caller, as xUtils tags its lines
	private static String tag() {
		StackTraceElement c = new Throwable().getStackTrace()[2];
		String cls = c.getClassName();
		return cls.substring(cls.lastIndexOf('.') + 1) + "." + c.getMethodName() + "(L:" + c.getLineNumber() + ")";
	}
}
