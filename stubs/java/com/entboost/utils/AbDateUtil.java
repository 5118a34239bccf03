// Stand-in for the vendor's utility library: date formatting helpers.
package com.entboost.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AbDateUtil {

	public static final String dateFormatYMDHMS = "yyyy-MM-dd HH:mm:ss";
	public static final String dateFormatYMDHMS2 = "yyyyMMddHHmmss";

	private AbDateUtil() {
	}

	public static Date getDateByFormat(String date, String format) {
		try {
			return new SimpleDateFormat(format).parse(date);
		} catch (ParseException e) {
			throw new IllegalArgumentException("not a date in " + format + ": " + date, e);
		}
	}

	public static String getStringByFormat(long millis, String format) {
		return new SimpleDateFormat(format).format(new Date(millis));
	}
}
