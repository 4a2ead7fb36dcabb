/*
 * Push service that records each callback as a line of its kind, its argument and the push type in
 * a static list, so tests can see which callbacks fired and in what order.
 */
package com.milevo.SKPLANET;

import android.content.Context;
import android.content.Intent;

import com.nhn.npush.NPushBaseIntentService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's push service, as an app supplies one: it keeps each callback it gets as a line.
 */
public class GCMIntentService extends NPushBaseIntentService {

	/**
	 * Copy-on-write, so a test thread can read lines added from another thread without locking; it
	 * is static and nothing here clears it.
	 */
	public static final List<String> calls = new CopyOnWriteArrayList<>();

	/**
	 * Exposes the protected onHandleIntent so a test can run an intent through the service's
	 * dispatch on the calling thread.
	 */
	public void handle(Intent intent) {
		onHandleIntent(intent);
	}

	@Override
	protected void onMessage(Context context, Intent intent, String message, int pushType) {
		calls.add("message " + message + " " + pushType);
	}

	@Override
	protected void onRegistered(Context context, String targetId, int pushType) {
		calls.add("registered " + targetId + " " + pushType);
	}

	@Override
	protected void onUnregistered(Context context, String targetId, int pushType) {
		calls.add("unregistered " + targetId + " " + pushType);
	}

	@Override
	protected void onError(Context context, String errorCode, int pushType) {
		calls.add("error " + errorCode + " " + pushType);
	}
}
