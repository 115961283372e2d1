package com.ixvilix.trackchecker_mobile.util;

import android.content.Context;
import android.os.Build;

import com.google.common.primitives.Longs;
import com.ixvilix.trackchecker_mobile.TC_Application;

import java.util.Collection;

/**
 * Common helpers of the track updates
 */
public final class CommonUtils {
	private CommonUtils() {
	}

	public static Collection<Long> toLongCollection(long[] values) {
		return Longs.asList(values);
	}

	public static long[] toLongArray(Collection<Long> values) {
		return Longs.toArray(values);
	}

	/** Foreground services exist from API 26 */
	public static boolean isForegroundAllowed() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
	}

	/** Number of tracks the running track update is still updating */
	public static int getActiveTrackCount(Context context) {
		return TC_Application.getActiveTrackCount();
	}
}
