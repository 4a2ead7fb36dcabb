package com.ixrorio.hsp.ui;

import java.util.HashMap;
import java.util.Map;

/**
 * Values that platform screens hand to each other and to their callers.
 */
public final class AppBundle {

	/**
	 * Shared by every screen. A value stays until removeBundle, and setting a key again replaces
	 * it.
	 */
	private static final Map<String, Object> sBundle = new HashMap<>();

	private AppBundle() {
	}

	public static synchronized void setBundle(String key, Object value) {
		sBundle.put(key, value);
	}

	public static synchronized Object getBundle(String key) {
		return sBundle.get(key);
	}

	public static synchronized void removeBundle(String key) {
		sBundle.remove(key);
	}
}
