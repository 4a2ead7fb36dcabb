package com.pridalio.android.analytics.gcm;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Hands GCM's push messages to {@link GcmIntentService}, keeping the device awake until the
 * service has handled them.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// setComponent makes the intent explicit. startWakefulService holds a wake lock that the
		// service must release when done.
		startWakefulService(context, intent.setComponent(new ComponentName(context, GcmIntentService.class)));
		// Tells the sender of an ordered broadcast that the message was taken.
		setResultCode(Activity.RESULT_OK);
	}
}
