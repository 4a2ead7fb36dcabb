/*
 * Shows the platform's progress and alert dialogs over the game activity from any thread, by
 * passing each build and show through UiThreadUtil to the main thread. Progress dialogs are kept
 * in a shared list so one call can dismiss them all. Alert dialogs are not kept, and they are not
 * cancelable, so only their buttons close them.
 */
package com.ixrorio.hsp.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * The platform's alert and progress dialogs over the game activity, shown from any thread.
 */
public final class DialogManager {

	/**
	 * Read and changed only inside runnables run on the main thread, so this plain list is not
	 * touched from other threads.
	 */
	private static final List<ProgressDialog> sProgressDialogs = new ArrayList<>();

	private DialogManager() {
	}

	public static void showProgressDialog() {
		showProgressDialog(true);
	}

	public static void showProgressDialog(final boolean cancelable) {
		UiThreadUtil.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ProgressDialog dialog = new ProgressDialog(ResourceUtil.getActivity());
				dialog.setCancelable(cancelable);
				dialog.show();
				// Recorded so that closeAllProgressDialog can dismiss it; calls posted from one
				// background thread reach the main thread in the order they were made.
				sProgressDialogs.add(dialog);
			}
		});
	}

	public static void closeAllProgressDialog() {
		UiThreadUtil.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				for (ProgressDialog dialog : sProgressDialogs) {
					dialog.dismiss();
				}
				// Cleared after the loop rather than during it, so the iteration is not disturbed.
				sProgressDialogs.clear();
			}
		});
	}

	/**
	 * Uses the given activity rather than the game activity; with cancel off, only the two buttons
	 * close the dialog.
	 */
	public static void showAlertDialogWithOkCancelButtonWithActivity(final Activity activity, final String message,
			final String okLabel, final DialogInterface.OnClickListener okListener, final String cancelLabel,
			final DialogInterface.OnClickListener cancelListener) {
		UiThreadUtil.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(activity).setMessage(message).setCancelable(false)
						.setPositiveButton(okLabel, okListener)
						.setNegativeButton(cancelLabel, cancelListener)
						.show();
			}
		});
	}

	public static void showAlertDialogWithOkButton(final String title, final String message,
			final DialogInterface.OnClickListener okListener) {
		UiThreadUtil.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(ResourceUtil.getActivity()).setTitle(title).setMessage(message)
						.setCancelable(false)
						.setPositiveButton(android.R.string.ok, okListener)
						.show();
			}
		});
	}
}
