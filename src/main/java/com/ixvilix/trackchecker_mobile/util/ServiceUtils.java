package com.ixvilix.trackchecker_mobile.util;

import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

import com.ixvilix.trackchecker_mobile.R;

/**
 * Helpers of the background services
 */
public final class ServiceUtils {
	private ServiceUtils() {
	}

	/** Flags of the services' pending intents: immutable where the platform has it */
	public static int pendingFlags() {
		return PendingIntent.FLAG_UPDATE_CURRENT
				| (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
	}

	/**
	 * True when the network may be used now. Otherwise the user is told why, unless skipOnError
	 * is set (a scheduled run skips quietly).
	 */
	public static boolean checkNetworkAllowed(Context context, boolean skipOnError) {
		if (NetworkUtils.getNetworkState(context) == NetworkUtils.NETWORK_OK) {
			return true;
		}
		if (!skipOnError) {
			Utils.showToast(context, context.getString(R.string.msg_no_network));
		}
		return false;
	}
}
