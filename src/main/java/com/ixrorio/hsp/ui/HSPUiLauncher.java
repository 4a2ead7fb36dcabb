package com.ixrorio.hsp.ui;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.ixrorio.hsp.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Shows platform screens over the game activity, each in a full-screen window of its own, and
 * keeps them as a stack: the newest is on top and closing it uncovers the one below.
 * <p>
 * URI parameters: {@code _closecurrentview=true} closes the top screen before the new one opens;
 * a screen with {@code _history=false} is closed when another opens over it; {@code _topbarShow}
 * or {@code _gnbShow} set to true puts a bar with a close button above the content
 * ({@code _topbarCloseShow=false} leaves the button out).
 */
public final class HSPUiLauncher {

	private static final String TAG = "HSPUiLauncher";
	private static final HSPUiLauncher sInstance = new HSPUiLauncher();

	public interface HSPUiEventListener {
		void onShow();

		void onHide();

		void onClose();

		void onUserInteraction();

		void onRotate(int orientation);
	}

	/** An open screen and its window. */
	private static final class Entry {
		final ContentViewContainer view;
		final Dialog window;
		final FrameLayout content;

		Entry(ContentViewContainer view, Dialog window, FrameLayout content) {
			this.view = view;
			this.window = window;
			this.content = content;
		}
	}

	/**
	 * Changed only on the main thread; the last entry is the top screen. hasOpenView and
	 * onActivityResult read it directly, so call them on the main thread.
	 */
	private final List<Entry> mStack = new ArrayList<>();
	/**
	 * Copy-on-write, so a listener can add or remove listeners while being notified.
	 */
	private final List<HSPUiEventListener> mListeners = new CopyOnWriteArrayList<>();

	private HSPUiLauncher() {
	}

	public static HSPUiLauncher getInstance() {
		return sInstance;
	}

	public void addUiEventListener(HSPUiEventListener listener) {
		mListeners.add(listener);
	}

	public void removeUiEventListener(HSPUiEventListener listener) {
		mListeners.remove(listener);
	}

	/** Opens the screen of the URI over the game activity, on the main thread. */
	public void launch(final HSPUiUri uri) {
		UiThreadUtil.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				open(uri);
			}
		});
	}

	private void open(HSPUiUri uri) {
		String className = HSPUiFactory.getViewClassName(uri);
		if (className == null) {
			Log.e(TAG, "no screen registered for " + uri);
			return;
		}
		// This runs on the main thread, so close() runs inline and the stack has shrunk before
		// top() is read below. The screen uncovered here is then checked for _history.
		if (uri.isTrue("_closecurrentview") && !mStack.isEmpty()) {
			close(top().view);
		}
		Entry below = top();
		// Only the literal "false" drops a screen from history. A missing value, or any other
		// value, keeps it.
		if (below != null && "false".equals(below.view.getUri().getParameter("_history"))) {
			close(below.view);
			below = top();
		}

		ContentViewContainer view;
		try {
			// The class needs a public (HSPUiUri) constructor. If the class is missing, has no
			// such constructor, or its constructor throws, close listeners hear of the URI as if
			// the screen had closed.
			view = (ContentViewContainer) Class.forName(className).getConstructor(HSPUiUri.class).newInstance(uri);
		} catch (ReflectiveOperationException e) {
			Log.e(TAG, "can't build " + className, e);
			ViewEventManager.notifyCloseView(uri);
			return;
		}
		final Entry entry = new Entry(view, newWindow(view), new FrameLayout(ResourceUtil.getActivity()));
		LinearLayout frame = new LinearLayout(ResourceUtil.getActivity());
		frame.setOrientation(LinearLayout.VERTICAL);
		if (uri.isTrue("_topbarShow") || uri.isTrue("_gnbShow")) {
			frame.addView(topBar(view, !"false".equals(uri.getParameter("_topbarCloseShow"))));
		}
		frame.addView(entry.content, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// A setView in the constructor ran before this entry existed, so the view is added here.
		// Later setView calls go through setContent.
		if (view.getView() != null) {
			entry.content.addView(detach(view.getView()));
		}
		entry.window.setContentView(frame);

		// The screen below is paused, and listeners get onHide, before the new screen is pushed.
		if (below != null) {
			below.view.onPause();
			for (HSPUiEventListener listener : mListeners) {
				listener.onHide();
			}
		}
		// Pushed before onCreate, so a setView called from onCreate finds the entry and replaces
		// the content.
		view.setPreviousView(below == null ? null : below.view);
		mStack.add(entry);
		entry.window.show();
		view.onCreate();
		view.onResume();
		for (HSPUiEventListener listener : mListeners) {
			listener.onShow();
		}
	}

	private Dialog newWindow(final ContentViewContainer view) {
		// The translucent theme keeps the game activity visible behind any transparent part of the
		// screen.
		Dialog window = new Dialog(ResourceUtil.getActivity(), android.R.style.Theme_Translucent_NoTitleBar) {
			@Override
			public void onBackPressed() {
				view.onBackButtonPressed();
			}

			@Override
			public void onWindowFocusChanged(boolean hasFocus) {
				view.onWindowFocusChanged(hasFocus);
			}
		};
		// Back is routed to onBackButtonPressed instead. The window goes away only through
		// close(), which keeps the stack in step.
		window.setCancelable(false);
		return window;
	}

	private View topBar(final ContentViewContainer view, boolean withClose) {
		LinearLayout bar = new LinearLayout(ResourceUtil.getActivity());
		if (withClose) {
			Button close = new Button(ResourceUtil.getActivity());
			close.setText(ResourceUtil.getString("hsp.common.close"));
			close.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					close(view);
				}
			});
			bar.addView(close);
		}
		return bar;
	}

	/**
	 * A view can have only one parent, so it is taken out of its old one, such as a previous
	 * window, before being added again.
	 */
	private static View detach(View view) {
		if (view.getParent() instanceof ViewGroup) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		return view;
	}

	/** Called by a screen's setView: replaces the content of its window if it is open. */
	void setContent(ContentViewContainer view, View content) {
		Entry entry = find(view);
		if (entry != null) {
			entry.content.removeAllViews();
			entry.content.addView(detach(content));
		}
	}

	private Entry top() {
		return mStack.isEmpty() ? null : mStack.get(mStack.size() - 1);
	}

	private Entry find(ContentViewContainer view) {
		for (Entry entry : mStack) {
			if (entry.view == view) {
				return entry;
			}
		}
		return null;
	}

	/** Closes a screen; when it was on top, the one below is on top again. */
	void close(final ContentViewContainer view) {
		UiThreadUtil.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Entry entry = find(view);
				if (entry == null) {
					return;
				}
				boolean wasTop = entry == top();
				mStack.remove(entry);
				view.onPause();
				view.onClose();
				entry.window.dismiss();
				ViewEventManager.notifyCloseView(view.getUri());
				for (HSPUiEventListener listener : mListeners) {
					listener.onClose();
				}
				Entry newTop = top();
				if (wasTop && newTop != null) {
					newTop.view.onResume();
				}
			}
		});
	}

	public void closeCurrentView() {
		UiThreadUtil.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Already on the main thread here, so close() runs inline.
				Entry entry = top();
				if (entry != null) {
					close(entry.view);
				}
			}
		});
	}

	public void closeAllView() {
		UiThreadUtil.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Each close runs inline on the main thread, so the stack shrinks on every pass
				// and the loop ends.
				while (!mStack.isEmpty()) {
					close(top().view);
				}
			}
		});
	}

	/** Whether any platform screen is open; read on the main thread. */
	public boolean hasOpenView() {
		return !mStack.isEmpty();
	}

	/** Hands the game activity's activity result to the screen on top. */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the top screen gets results; screens below it never see them.
		Entry entry = top();
		if (entry != null) {
			entry.view.onActivityResult(requestCode, resultCode, data);
		}
	}
}
