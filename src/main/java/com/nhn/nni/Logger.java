/*
 * Sends the push client's messages to the Android log under the tag NNI, with one method per log
 * level.
 */
package com.nhn.nni;

import android.util.Log;

/**
 * The push client's log.
 */
public final class Logger {

	private static final String TAG = "NNI";

	private Logger() {
	}

	public static void d(String msg) {
		Log.d(TAG, msg);
	}

	public static void i(String msg) {
		Log.i(TAG, msg);
	}

	public static void w(String msg) {
		Log.w(TAG, msg);
	}

	public static void e(String msg) {
		Log.e(TAG, msg);
	}

	public static void e(Throwable tr) {
		// String.valueOf turns a null message into the text "null".
		Log.e(TAG, String.valueOf(tr.getMessage()), tr);
	}

	public static void e(String msg, Throwable tr) {
		Log.e(TAG, msg, tr);
	}
}
