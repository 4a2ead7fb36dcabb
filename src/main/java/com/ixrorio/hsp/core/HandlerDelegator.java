/*
 * Posts a result to its handler's onReceive on the main looper, always with null received data.
 */
package com.ixrorio.hsp.core;

import android.os.Handler;
import android.os.Looper;

import com.ixrorio.hsp.HSPResult;

/**
 * Hands a result to its handler on the main looper.
 */
public final class HandlerDelegator {

	private HandlerDelegator() {
	}

	public static void delegateEventHolder(final HSPResHandler handler, final Object tag, final HSPResult result) {
		// A null handler drops the result without posting anything.
		if (handler == null) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				handler.onReceive(tag, result, null);
			}
		});
	}
}
