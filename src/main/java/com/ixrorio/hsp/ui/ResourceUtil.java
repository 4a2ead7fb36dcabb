package com.ixrorio.hsp.ui;

import android.content.Context;

import com.ixrorio.hsp.HSPCore;

/**
 * The app's context and resources, as the platform reaches them through the game activity.
 */
public final class ResourceUtil {

	private ResourceUtil() {
	}

	public static Context getContext() {
		return HSPCore.getInstance().getGameActivity().getApplicationContext();
	}
}
