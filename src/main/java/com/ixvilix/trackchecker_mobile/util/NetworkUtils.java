package com.ixvilix.trackchecker_mobile.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.common.io.ByteStreams;
import com.ixvilix.trackchecker_mobile.Prefs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Network state and downloads
 */
public final class NetworkUtils {
	public static final int NETWORK_OK = 0;
	public static final int NETWORK_NONE = 1;
	/** Only a metered network is there and the settings allow unmetered ones only */
	public static final int NETWORK_METERED = 2;

	private NetworkUtils() {
	}

	/** 0 when the network may be used, else the reason it may not */
	@SuppressWarnings("deprecation")
	public static int getNetworkState(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return NETWORK_NONE;
		}
		if (Prefs.isUnmeteredOnly() && manager.isActiveNetworkMetered()) {
			return NETWORK_METERED;
		}
		return NETWORK_OK;
	}

	/** Copies the stream to the file and closes it; false when that failed */
	public static boolean saveStreamToFile(InputStream in, File file) {
		try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
			ByteStreams.copy(input, out);
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
