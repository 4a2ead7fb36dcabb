/*
 * Keeps a static list of close listeners and calls each one with the URI of a screen that has
 * closed.
 */
package com.ixrorio.hsp.ui;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells listeners when a platform screen has closed.
 */
public final class ViewEventManager {

	public interface CloseViewEventListener {
		void onCloseView(HSPUiUri uri);
	}

	/**
	 * Copy-on-write, so a listener may add or remove listeners during notifyCloseView; the current
	 * pass finishes over the list as it was when the pass began.
	 */
	private static final List<CloseViewEventListener> sListeners = new CopyOnWriteArrayList<>();

	private ViewEventManager() {
	}

	public static void addCloseViewEventListener(CloseViewEventListener listener) {
		sListeners.add(listener);
	}

	public static void removeCloseViewEventListener(CloseViewEventListener listener) {
		sListeners.remove(listener);
	}

	/**
	 * Package-private: only classes in this package send the event.
	 */
	static void notifyCloseView(HSPUiUri uri) {
		for (CloseViewEventListener listener : sListeners) {
			listener.onCloseView(uri);
		}
	}
}
