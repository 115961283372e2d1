package com.ixvilix.trackchecker_mobile.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

/**
 * General helpers
 */
public final class Utils {
	/** Progress of a background job and its result */
	public interface ProgressCallback<P, R> {
		void onProgress(P progress);

		void onFinished(R result);
	}

	private Utils() {
	}

	public static String join(Iterable<?> items, String separator) {
		return TextUtils.join(separator, items);
	}

	/** Shows a toast from any thread */
	public static void showToast(Context context, String text) {
		new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, text, Toast.LENGTH_LONG).show());
	}
}
