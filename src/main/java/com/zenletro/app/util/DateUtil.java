/*
 * Formats and strictly parses dates with SimpleDateFormat, building a new formatter on every call;
 * parseDate picks its pattern from the input length.
 */
package com.zenletro.app.util;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {
	public static final String SDF_yyyy_MM_dd = "yyyy-MM-dd";
	public static final String SDF_yyyy_MM_dd_HH_mm_ss = "yyyy-MM-dd HH:mm:ss";
	public static final String SDF_yyyy_MM_dd_HH_mm_ss_SSS = "yyyy-MM-dd HH:mm:ss.SSS";

	public static String formatDate(Date date, String format) {
		// Null in gives null out.
		if (date == null)
			return null;
		return new SimpleDateFormat(format).format(date);
	}

	/**
	 * 读日期(yyyy-MM-dd)或时间(yyyy-MM-dd HH:mm:ss), 空字符串为null
	 */
	public static Date parseDate(String str) throws ParseException {
		if (StringUtils.isBlank(str))
			return null;
		// Any input longer than 10 characters uses the time pattern, so a 10-character date plus a
		// trailing space fails.
		String format = str.length() > SDF_yyyy_MM_dd.length() ? SDF_yyyy_MM_dd_HH_mm_ss : SDF_yyyy_MM_dd;
		ParsePosition position = new ParsePosition(0);
		Date date = new SimpleDateFormat(format).parse(str, position);
		// Checking the index reaches the end rejects trailing text that a lenient parse would
		// ignore.
		if (date == null || position.getIndex() != str.length())
			throw new ParseException("Unparseable date: " + str, position.getErrorIndex());
		return date;
	}
}
