/*
 * Holds a screen's name and a synchronized, changeable map of its parameters, seeded by parsing a
 * "k=v&k=v" default string.
 */
package com.ixrorio.hsp.ui;

import java.util.HashMap;
import java.util.Map;

/**
 * A platform screen by name, with its parameters.
 */
public final class HSPUiUri {

	private final String mName;
	private final Map<String, String> mParameters = new HashMap<>();

	HSPUiUri(String name, String defaultParams) {
		mName = name;
		if (defaultParams != null) {
			for (String pair : defaultParams.split("&")) {
				int eq = pair.indexOf('=');
				// eq > 0 drops pairs with no '=' or with an empty key; "a=b=c" keeps key "a" with
				// value "b=c", since only the first '=' splits.
				if (eq > 0) {
					mParameters.put(pair.substring(0, eq), pair.substring(eq + 1));
				}
			}
		}
	}

	public String getName() {
		return mName;
	}

	public synchronized String getParameter(String key) {
		return mParameters.get(key);
	}

	public synchronized void setParameter(String key, String value) {
		mParameters.put(key, value);
	}

	/**
	 * Case-insensitive, so "TRUE" counts; a missing key reads as false.
	 */
	boolean isTrue(String key) {
		return "true".equalsIgnoreCase(getParameter(key));
	}

	@Override
	public String toString() {
		return "HSPUiUri[" + mName + " " + mParameters + "]";
	}
}
