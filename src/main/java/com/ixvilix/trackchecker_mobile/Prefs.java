/*
 * Wraps the application's default SharedPreferences in static getters and setters, fetching them
 * on each call through the application instance, so it works only after that instance is set.
 * Writes use apply, which updates the in-memory values at once and saves to disk in the
 * background, so a read right after a write sees the new value. Keys are the string constants
 * here, and getBooleanRes reads keys kept as string resources.
 */
package com.ixvilix.trackchecker_mobile;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Application settings: the default shared preferences of TC_Application
 */
public final class Prefs {
	/**
	 * Preference key names; changing one leaves what was saved under the old name unread.
	 */
	public static final String KEY_COUNTRY = "country";
	public static final String KEY_SERVICES = "services";
	public static final String KEY_WIZARD_COMPLETED = "wizard_completed";
	public static final String KEY_AUTO_UPDATE = "auto_update";
	public static final String KEY_UPDATE_INTERVAL = "update_interval";
	public static final String KEY_EXACT_ALARM = "exact_alarm";
	public static final String KEY_LAST_CHECK_TIME = "last_check_time";
	public static final String KEY_NEXT_SCHEDULED = "next_scheduled";
	public static final String KEY_SKIP_FINALIZED = "skip_finalized";
	public static final String KEY_EVENTS_FILTER = "events_filter";
	public static final String KEY_DAILY_TASK = "daily_task";
	public static final String KEY_DAILY_TASK_DATE = "daily_task_date";
	public static final String KEY_UNMETERED_ONLY = "unmetered_only";
	public static final String KEY_DARK_THEME = "dark_theme";
	/** Base URL (such as http://127.0.0.1:8080) that every HTTP request is sent to instead */
	public static final String KEY_SERVER_OVERRIDE = "server_override";
	/**
	 * These are key names too, used like the KEY_ constants.
	 */
	public static final String SERVICES_AUTO_UPDATE = "services_auto_update";
	public static final String SERVICES_CHECK_TIME = "services_check_time";
	public static final String SERVICES_SELECTED_ONLY = "services_selected_only";
	public static final String RED_STAGE_CHECK_TIME = "red_stage_check_time";
	public static final String RED_STAGE_IDS = "red_stage_ids";

	private Prefs() {
	}

	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(TC_Application.getInstance());
	}

	public static boolean getBoolean(String key, boolean defValue) {
		return prefs().getBoolean(key, defValue);
	}

	/** Reads a boolean whose key is a string resource */
	public static boolean getBooleanRes(int keyResId, boolean defValue) {
		// Resolves the resource to its key string first, so a key declared in resources reads the
		// same stored value.
		return getBoolean(TC_Application.getInstance().getString(keyResId), defValue);
	}

	public static String getString(String key, String defValue) {
		return prefs().getString(key, defValue);
	}

	public static long getLong(String key, long defValue) {
		return prefs().getLong(key, defValue);
	}

	public static void putBoolean(String key, boolean value) {
		prefs().edit().putBoolean(key, value).apply();
	}

	public static void putString(String key, String value) {
		prefs().edit().putString(key, value).apply();
	}

	public static void putLong(String key, long value) {
		prefs().edit().putLong(key, value).apply();
	}

	public static void putCurrentTime(String key) {
		// Stores the wall-clock time in epoch milliseconds.
		putLong(key, System.currentTimeMillis());
	}

	public static void remove(String key) {
		// Later reads of the key get the caller's default again.
		prefs().edit().remove(key).apply();
	}

	public static boolean isUnmeteredOnly() {
		// Off unless the user has turned it on.
		return getBoolean(KEY_UNMETERED_ONLY, false);
	}
}
