/*
 * Shows the welcome string as a short toast on the activity's UI thread.
 */
package com.ixrorio.hsp.auth.login;

import android.app.Activity;
import android.widget.Toast;

/**
 * The welcome message shown after a login.
 */
final class BridgeToast {

	private BridgeToast() {
	}

	static void showToast(final Activity activity) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The string is found by name; an unknown name gives id 0, and makeText then
				// throws Resources.NotFoundException.
				int id = activity.getResources().getIdentifier("hsp.auth.welcome", "string", activity.getPackageName());
				Toast.makeText(activity, id, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
