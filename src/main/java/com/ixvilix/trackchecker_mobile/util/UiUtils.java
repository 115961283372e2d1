package com.ixvilix.trackchecker_mobile.util;

import android.content.Context;
import android.util.TypedValue;

/**
 * UI helpers
 */
public final class UiUtils {
	private UiUtils() {
	}

	/** Pixels of a size in sp */
	public static float toPixels(Context context, int sp) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
	}
}
