package com.pridalio.android.analytics.common.config;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The SDK's settings by key (the app's id and version, the servers' addresses, the push sender id
 * and token, the campaign user id, the HTTP timeout in seconds). Once initialised with a context
 * they are kept in the app's preferences, so they last from run to run.
 */
public final class Settings {

	/**
	 * Preference file name. Stored values are read back under it, so renaming it drops everything
	 * saved before.
	 */
	private static final String PREF_NAME = "analytics.settings";
	private static final Settings sInstance = new Settings();

	private final Map<String, String> mValues = new ConcurrentHashMap<>();
	private volatile SharedPreferences mPrefs;

	private Settings() {
		// Default timeout in seconds. A value stored by an earlier run replaces it in initialize.
		mValues.put("httpTimeout", "10");
	}

	public static Settings getInstance() {
		return sInstance;
	}

	/** Keeps the settings in the app's preferences from now on, with those stored before. */
	public synchronized void initialize(Context context) {
		mPrefs = context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		// Stored values overwrite any set before this call under the same key. Non-string entries
		// become their text form.
		for (Map.Entry<String, ?> stored : mPrefs.getAll().entrySet()) {
			mValues.put(stored.getKey(), String.valueOf(stored.getValue()));
		}
		// Writes everything back, so values set before initialize, which only lived in memory, are
		// kept from now on.
		SharedPreferences.Editor editor = mPrefs.edit();
		for (Map.Entry<String, String> value : mValues.entrySet()) {
			editor.putString(value.getKey(), value.getValue());
		}
		editor.apply();
	}

	public String getObjectForKey(String key) {
		return mValues.get(key);
	}

	/** Sets a value; null removes it. */
	public void setValueForKey(String key, String value) {
		if (value == null) {
			mValues.remove(key);
		} else {
			mValues.put(key, value);
		}
		// Read once so the null check and the write use the same preferences.
		SharedPreferences prefs = mPrefs;
		if (prefs != null) {
			// A null value makes putString remove the key, matching the removal from the map
			// above.
			prefs.edit().putString(key, value).apply();
		}
	}

	/** 0 in portrait, 1 in landscape. */
	public int getDeviceOrientation(Activity activity) {
		// Any orientation other than landscape, square included, gives 0.
		return activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 1 : 0;
	}
}
