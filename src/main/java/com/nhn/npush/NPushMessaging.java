package com.nhn.npush;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.nhn.nni.Logger;
import com.nhn.nni.NNIService;

/**
 * The app's side of push: its stored push values ("NNI Service Name", "NNI Target ID", "List"),
 * its GCM settings from the manifest's meta-data, and its registration with the push client.
 */
public final class NPushMessaging {

	private static final String PREF_NAME = "npush.pref";

	private NPushMessaging() {
	}

	public static void setData(Context context, String key, String value) {
		// apply writes to disk in the background, but the in-memory value changes at once, so a
		// getData right after sees it.
		context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply();
	}

	public static String getData(Context context, String key) {
		// This returns null when the key was never set.
		return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getString(key, null);
	}

	/** A GCM setting: the application's meta-data value under the key, or null. */
	public static String getGCMData(Context context, String key) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			// getString gives null when the value under the key is not a string, such as a number
			// in meta-data.
			return info.metaData == null ? null : info.metaData.getString(key);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	/** Registration with the push client (NNI). */
	public static final class NNIMessaging {

		private NNIMessaging() {
		}

		/** Registers the app's push service; its target id arrives in onRegistered. */
		public static void register(Context context, String serviceName) {
			// The name is saved first so that unregister and later keep-alive checks can find it.
			setData(context, "NNI Service Name", serviceName);
			// The stored target id is passed when there is one. With null, the push client makes a
			// random one.
			requestCheckKeepAlive(context, serviceName, getData(context, "NNI Target ID"));
		}

		/** Unregisters the app's push service; onUnregistered follows. */
		public static void unregister(Context context) {
			String serviceName = getData(context, "NNI Service Name");
			// When no service name is stored, unregister sends nothing.
			if (serviceName != null) {
				context.startService(new Intent(context, NNIService.class).setAction(NNIService.ACTION_UNREGISTER)
						.putExtra(NNIService.EXTRA_SERVICE_ID, serviceName));
			}
		}

		/** Makes sure the push client has the app's service subscribed, with its target id. */
		public static void requestCheckKeepAlive(Context context, String serviceName, String targetId) {
			if (serviceName == null) {
				Logger.d("requestCheckKeepAlive: no service registered");
				return;
			}
			context.startService(new Intent(context, NNIService.class).setAction(NNIService.ACTION_REGISTER)
					.putExtra(NNIService.EXTRA_SERVICE_ID, serviceName)
					.putExtra(NNIService.EXTRA_PACKAGE_NAME, context.getPackageName())
					.putExtra(NNIService.EXTRA_TARGET_ID, targetId));
		}
	}
}
