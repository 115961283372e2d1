package com.ixvilix.trackchecker_mobile.util;

import android.content.Context;

import java.io.File;

/**
 * Files helpers
 */
public final class FileUtils {
	public static final int STORAGE_OK = 0;
	public static final int STORAGE_NOT_WRITABLE = 1;
	public static final int STORAGE_FULL = 2;

	/** Callback with a result value */
	public interface Callback<T> {
		void call(T value);
	}

	private FileUtils() {
	}

	/** 0 when the files dir can take a services download, else the reason it can not */
	public static int checkStorage(Context context) {
		File dir = context.getFilesDir();
		if (dir == null || !dir.canWrite()) {
			return STORAGE_NOT_WRITABLE;
		}
		return dir.getUsableSpace() < 1024 * 1024 ? STORAGE_FULL : STORAGE_OK;
	}
}
