/*
 * Reaches the game activity through HSPCore and looks up the app's layouts, strings and colors by
 * resource name in the app's own package.
 */
package com.ixrorio.hsp.ui;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.ixrorio.hsp.HSPCore;

/**
 * The game activity and the app's resources, looked up by name as the platform names them.
 */
public final class ResourceUtil {

	private ResourceUtil() {
	}

	public static Context getContext() {
		return getActivity().getApplicationContext();
	}

	public static Activity getActivity() {
		return HSPCore.getInstance().getGameActivity();
	}

	private static int getId(String name, String type) {
		Context context = getContext();
		// getIdentifier returns 0 for a name with no resource of that type, and the getters below
		// pass that 0 on unchecked.
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}

	public static View getLayout(String name) {
		// Inflated with no parent, so the root's layout params are not applied until the view is
		// added to a container.
		return LayoutInflater.from(getActivity()).inflate(getId(name, "layout"), null);
	}

	public static String getString(String name) {
		return getContext().getString(getId(name, "string"));
	}

	public static int getColor(String name) {
		return getContext().getColor(getId(name, "color"));
	}
}
