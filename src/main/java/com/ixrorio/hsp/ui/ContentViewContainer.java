package com.ixrorio.hsp.ui;

import android.content.Intent;
import android.view.View;

/**
 * The base of every platform screen. A screen builds its content in its (HSPUiUri) constructor
 * and sets it with {@link #setView(View)}; {@link HSPUiLauncher} shows it over the game activity
 * and calls the hooks as it is shown, covered, uncovered and closed.
 */
public class ContentViewContainer {

	private final HSPUiUri mUri;
	private View mView;
	/**
	 * Set by HSPUiLauncher when the screen opens; null for the first screen of the stack.
	 */
	private ContentViewContainer mPreviousView;

	public ContentViewContainer(HSPUiUri uri) {
		mUri = uri;
	}

	public HSPUiUri getUri() {
		return mUri;
	}

	/**
	 * Called from a constructor, before the screen is open, this only records the view, which the
	 * launcher adds when it opens. Called later, it replaces the window's content.
	 */
	protected void setView(View view) {
		mView = view;
		HSPUiLauncher.getInstance().setContent(this, view);
	}

	View getView() {
		return mView;
	}

	void setPreviousView(ContentViewContainer previous) {
		mPreviousView = previous;
	}

	/** The screen this one was opened over, or null. */
	protected ContentViewContainer getPreviousView() {
		return mPreviousView;
	}

	/** Lays the content out again after its sizes changed. */
	protected void refreshContentView() {
		if (mView != null) {
			mView.requestLayout();
		}
	}

	/**
	 * Closing a screen that isn't open does nothing.
	 */
	protected void closeView() {
		HSPUiLauncher.getInstance().close(this);
	}

	protected void closeAllView() {
		HSPUiLauncher.getInstance().closeAllView();
	}

	/** The screen is shown for the first time. */
	protected void onCreate() {
	}

	/** Another screen covers this one, or it is about to close. */
	protected void onPause() {
	}

	/** The screen is on top again. */
	protected void onResume() {
	}

	/** The screen has been closed. */
	protected void onClose() {
	}

	/**
	 * The default closes this screen. An override that doesn't call closeView keeps the screen
	 * open on back.
	 */
	protected void onBackButtonPressed() {
		closeView();
	}

	protected void onWindowFocusChanged(boolean hasFocus) {
	}

	protected void onRotate(int orientation) {
	}

	/** A result of an activity the game activity started for this screen. */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
}
