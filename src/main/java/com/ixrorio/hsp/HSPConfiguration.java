/*
 * Loads five platform settings from the app's string and bool resources by name and keeps them in
 * one lazily created, process-wide instance that callers read through getters.
 */
package com.ixrorio.hsp;

import android.content.Context;
import android.content.res.Resources;

/**
 * The game's platform settings, read once from the app's resources (res/values/hsp_configuration.xml).
 */
public final class HSPConfiguration {

	private static HSPConfiguration sInstance;

	private final String mLaunchingZone;
	private final boolean mToastType;
	private final String mDebugLevel;
	private final boolean mShowUiWelcomeMessage;
	private final String mAddressLaunching;

	/**
	 * Each setting is looked up by resource name in the app's own package; getIdentifier returns 0
	 * for an unknown name and reading id 0 throws Resources.NotFoundException, so all five entries
	 * must exist.
	 */
	private HSPConfiguration(Context context) {
		Resources res = context.getResources();
		String pkg = context.getPackageName();
		mLaunchingZone = res.getString(res.getIdentifier("hsp.config.launchingZone", "string", pkg));
		mToastType = res.getBoolean(res.getIdentifier("hsp.config.toastType", "bool", pkg));
		mDebugLevel = res.getString(res.getIdentifier("hsp.config.debugLevel", "string", pkg));
		mShowUiWelcomeMessage = res.getBoolean(res.getIdentifier("hsp.config.showUiWelcomeMessage", "bool", pkg));
		mAddressLaunching = res.getString(res.getIdentifier("hsp.config.addressLaunching", "string", pkg));
	}

	/**
	 * The first call builds the instance from the application context, so no activity is held;
	 * later calls return that instance and ignore their context.
	 */
	public static synchronized HSPConfiguration getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new HSPConfiguration(context.getApplicationContext());
		}
		return sInstance;
	}

	public String getLaunchingZone() {
		return mLaunchingZone;
	}

	public boolean isToastType() {
		return mToastType;
	}

	public String getDebugLevel() {
		return mDebugLevel;
	}

	public boolean isShowUiWelcomeMessage() {
		return mShowUiWelcomeMessage;
	}

	public String getAddressLaunching() {
		return mAddressLaunching;
	}
}
