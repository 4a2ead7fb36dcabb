/*
 * Reads and writes booleans and strings in one private preferences file named by PREF_NAME; the
 * context is only used to find that file.
 */
package com.milevo.SKPLANET;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The game's own settings (EULA agreement, last login type), kept in one preferences file.
 */
public class SharedPreference {

	private static final String PREF_NAME = "Greeny";

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	public static boolean getBooleanSharedPreference(Context context, String key) {
		// A key that was never written reads as false here, and as null through
		// getSharedPreference.
		return getPreferences(context).getBoolean(key, false);
	}

	public static void putSharedPreference(Context context, String key, boolean value) {
		// apply updates the in-memory values at once and writes to disk in the background, so an
		// immediate read sees the new value.
		getPreferences(context).edit().putBoolean(key, value).apply();
	}

	public static String getSharedPreference(Context context, String key) {
		return getPreferences(context).getString(key, null);
	}

	public static void putSharedPreference(Context context, String key, String value) {
		getPreferences(context).edit().putString(key, value).apply();
	}
}
