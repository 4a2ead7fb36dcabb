package com.nhn.nni;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The push client's stored values: the backoff before the next lookup attempt.
 */
public final class NNIPreferences {

	private static final String PREF_NAME = "nni.pref";
	private static final String KEY_BACKOFF = "backoff";
	/** The first wait, in milliseconds; each wait doubles it, up to the maximum. */
	public static final long DEFAULT_BACKOFF_MS = 3000;
	/**
	 * One hour. From 3000 ms, ten doublings reach 3 072 000 ms, and the next is capped at 3 600
	 * 000.
	 */
	public static final long MAX_BACKOFF_MS = 3600000;

	private NNIPreferences() {
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	public static void resetBackoff(Context context) {
		setBackoff(context, DEFAULT_BACKOFF_MS);
	}

	public static long getBackoff(Context context) {
		// The first wait when nothing is stored yet.
		return prefs(context).getLong(KEY_BACKOFF, DEFAULT_BACKOFF_MS);
	}

	public static void setBackoff(Context context, long backoffMs) {
		prefs(context).edit().putLong(KEY_BACKOFF, backoffMs).apply();
	}
}
