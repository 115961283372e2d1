package com.ixvilix.trackchecker_mobile.util;

import android.content.Context;
import android.text.format.DateFormat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date and time formatting
 */
public final class TimeUtils {
	private static final String DATE_FORMAT = "yyyy-MM-dd";

	private TimeUtils() {
	}

	/** Formats a date as yyyy-MM-dd */
	public static String formatDate(long time) {
		return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(new Date(time));
	}

	/** Parses a yyyy-MM-dd date, 0 when it is not one */
	public static long parseDate(String date) {
		try {
			return new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(date).getTime();
		} catch (ParseException e) {
			return 0;
		}
	}

	public static long parseOrDefault(String value, long defValue) {
		try {
			return Long.parseLong(value.trim());
		} catch (NullPointerException | NumberFormatException e) {
			return defValue;
		}
	}

	/** Formats a time in the user's format, with its date unless timeOnly */
	public static String formatTime(Context context, long time, boolean timeOnly) {
		Date date = new Date(time);
		String text = DateFormat.getTimeFormat(context).format(date);
		return timeOnly ? text : DateFormat.getDateFormat(context).format(date) + " " + text;
	}
}
