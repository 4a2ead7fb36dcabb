package com.ixrorio.hsp.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.util.UUID;

public final class DeviceInfoUtil {

	private static final String PREF_UDID = "hsp.udid";

	private DeviceInfoUtil() {
	}

	/**
	 * The device's unique id: its Android id, or, where the device gives none, an id made once
	 * and kept in the app's preferences.
	 */
	public static String getUdid(Context context) {
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		// A null or empty Android id falls back to the stored one.
		if (!StringUtil.isEmpty(androidId)) {
			return androidId;
		}
		// Uses the same file as PreferenceUtil.getPreferences, under the key "hsp.udid".
		SharedPreferences prefs = context.getSharedPreferences(PreferenceUtil.PREF_NAME, Context.MODE_PRIVATE);
		String udid = prefs.getString(PREF_UDID, null);
		if (udid == null) {
			udid = UUID.randomUUID().toString();
			// Committed at once, so later calls return the same id until the app's data is
			// cleared.
			prefs.edit().putString(PREF_UDID, udid).commit();
		}
		return udid;
	}
}
