package com.ixvilix.trackchecker_mobile.util;

/**
 * Reads version numbers from text
 */
public final class VersionParser {
	private VersionParser() {
	}

	/** The number in the text, or defValue when it holds none */
	public static int parseInt(String text, int defValue) {
		try {
			return Integer.parseInt(text.trim());
		} catch (NullPointerException | NumberFormatException e) {
			return defValue;
		}
	}
}
