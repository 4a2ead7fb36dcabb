/*
 * Opens the platform's private SharedPreferences files by name: "hsp.pref", "hsp.pref." followed
 * by the game number, or the package name.
 */
package com.ixrorio.hsp.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixrorio.hsp.HSPCore;
import com.ixrorio.hsp.ui.ResourceUtil;

/**
 * The platform's preference files: its own, one per game number, and one named after the package.
 */
public final class PreferenceUtil {

	/**
	 * Package-visible so that DeviceInfoUtil stores its generated id in this same file.
	 */
	static final String PREF_NAME = "hsp.pref";

	private PreferenceUtil() {
	}

	public static SharedPreferences getPreferences() {
		return ResourceUtil.getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	public static SharedPreferences getPreferencesWithGameNo() {
		return ResourceUtil.getContext().getSharedPreferences(
				PREF_NAME + "." + HSPCore.getInstance().getGameNo(), Context.MODE_PRIVATE);
	}

	public static SharedPreferences getPreferencesWithPackageNm(Context context) {
		return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
	}

	public static void savePreference(String key, String value) {
		// commit writes synchronously, blocking the caller until the file is saved.
		getPreferences().edit().putString(key, value).commit();
	}
}
