/*
 * Forwards the SDK's log lines to android.util.Log under the caller's own tag, with one static
 * method for each level it uses.
 */
package com.pridalio.android.analytics.common.utils;

import android.util.Log;

/**
 * The SDK's log; a null message is logged as "null".
 */
public final class Tracer {

	private Tracer() {
	}

	public static void debug(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public static void info(String tag, String msg) {
		Log.i(tag, String.valueOf(msg));
	}

	/**
	 * notice writes at Android's warning level, through Log.w.
	 */
	public static void notice(String tag, String msg) {
		Log.w(tag, String.valueOf(msg));
	}

	public static void error(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}
}
