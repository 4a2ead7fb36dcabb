package com.ixrorio.hsp.ui;

import android.os.Handler;
import android.os.Looper;

public final class UiThreadUtil {

	private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

	private UiThreadUtil() {
	}

	/** Runs at once on the main thread, or posts to it from any other thread. */
	public static void runOnUiThread(Runnable runnable) {
		// On the main thread, the runnable finishes before this returns. From any other thread, it
		// runs later, in the order posted.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			runnable.run();
		} else {
			sMainHandler.post(runnable);
		}
	}
}
