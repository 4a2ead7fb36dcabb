/*
 * Writes SDK messages to the Android log under one tag through a lazily created shared instance.
 * d, i and w print only after setPrintLog(true), while e and inform always print.
 */
package com.milevo.marketing.sdk;

import android.util.Log;

public class SDKLog {

	private static final String TAG = "milevo_sdk";
	private static SDKLog logger;
	/**
	 * Starts false, so debug output stays silent until init passes true.
	 */
	private boolean printDebugLog = false;

	private SDKLog() { }

	protected static SDKLog logger() {

		if (logger == null) {
			logger = new SDKLog();
		}

		return logger;
	}

	public void setPrintLog(boolean log) {
		this.printDebugLog = log;
	}

	public void d(String message) {
		if (printDebugLog) {
			Log.d(TAG, message);
		}
	}

	public void i(String message) {
		if (printDebugLog) {
			Log.i(TAG, message);
		}
	}

	public void w(String message) {
		if (printDebugLog) {
			Log.w(TAG, message);
		}
	}

	public void e(String message) {
		Log.e(TAG, message);
	}

	public void e(String message, Throwable tr) {
		Log.e(TAG, message, tr);
	}

	public void inform(String message) {
		Log.i(TAG, message);
	}
}
