package com.pridalio.android.analytics.common.utils;

import android.content.Context;

public final class ManifestUtil {

	private ManifestUtil() {
	}

	/** The application's icon, as the manifest gives it. */
	public static int GetApplicationIconId(Context context) {
		// Returns a resource id, or 0 if the manifest gives no icon.
		return context.getApplicationInfo().icon;
	}
}
