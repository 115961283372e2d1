/*
 * Sends messages at debug, info, warn and error levels to android.util.Log under one fixed tag.
 * The format variants build the text with String.format, and warn formats only when arguments are
 * given, so a lone message containing % is logged as it is.
 */
package com.ixvilix.trackchecker_mobile;

import android.util.Log;

/**
 * Application log over android.util.Log, under one tag
 */
public final class AppLogger {
	private static final String TAG = "TrackChecker";

	private AppLogger() {
	}

	public static void debug(String message) {
		Log.d(TAG, message);
	}

	public static void info(String message) {
		Log.i(TAG, message);
	}

	public static void infoFormat(String format, Object... args) {
		Log.i(TAG, String.format(format, args));
	}

	public static void warn(String format, Object... args) {
		Log.w(TAG, args.length == 0 ? format : String.format(format, args));
	}

	public static void error(String message) {
		Log.e(TAG, message);
	}

	public static void exception(Throwable e) {
		Log.e(TAG, e.toString(), e);
	}
}
