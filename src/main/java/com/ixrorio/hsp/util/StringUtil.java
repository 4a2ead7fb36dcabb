/*
 * Provides null-tolerant string checks and UTF-8 URL encoding.
 */
package com.ixrorio.hsp.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public final class StringUtil {

	private StringUtil() {
	}

	public static boolean isEmpty(String text) {
		return text == null || text.length() == 0;
	}

	/** The text URL-encoded as UTF-8, or "" for null. */
	public static String getUrlEncodedString(String text) {
		if (text == null) {
			return "";
		}
		try {
			// URLEncoder uses form encoding, so a space becomes "+" rather than "%20".
			return URLEncoder.encode(text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return text;
		}
	}
}
