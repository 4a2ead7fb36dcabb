package com.nhn.nni;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands the push intents (GCM's and the push client's) to the app's push service, which by
 * convention is the class GCMIntentService in the app's package.
 */
public class NNIBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.d("NNIBroadcastReceiver.onReceive() " + intent.getAction());
		// The copy keeps the action and extras; only the target class changes.
		Intent service = new Intent(intent);
		// The app must declare a service under exactly this name in its own package.
		service.setClassName(context, context.getPackageName() + ".GCMIntentService");
		context.startService(service);
	}
}
