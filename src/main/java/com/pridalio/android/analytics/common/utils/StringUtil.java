/*
 * True for null or zero-length text; whitespace still counts as content.
 */
package com.pridalio.android.analytics.common.utils;

public final class StringUtil {

	private StringUtil() {
	}

	public static boolean isEmpty(String text) {
		return text == null || text.length() == 0;
	}
}
