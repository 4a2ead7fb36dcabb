/*
 * Stand-in for the old GCM client's service base: an IntentService that turns GCM's registration
 * and message intents into onRegistered, onUnregistered, onError and onMessage, and hands every
 * other intent to onHandleOtherIntent. Registering with GCM itself is not part of it.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

    public static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    protected GCMBaseIntentService() {
        super("GCMIntentService");
    }

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    protected abstract void onError(Context context, String errorId);

    /** The GCM sender ids the app registers for. */
    protected String[] getSenderIds(Context context) {
        // Gives an empty array here; the GCM client's base class throws IllegalStateException when
        // no sender id was set.
        return new String[0];
    }

    /** An intent that is not GCM's. */
    protected void onHandleOtherIntent(Intent intent) {
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Context context = getApplicationContext();
        String action = intent == null ? null : intent.getAction();
        if (ACTION_REGISTRATION.equals(action)) {
            if (intent.getStringExtra("error") != null) {
                onError(context, intent.getStringExtra("error"));
            } else if (intent.getStringExtra("unregistered") != null) {
                onUnregistered(context, intent.getStringExtra("unregistered"));
            } else {
                onRegistered(context, intent.getStringExtra("registration_id"));
            }
        } else if (ACTION_RECEIVE.equals(action)) {
            onMessage(context, intent);
        } else if (intent != null) {
            onHandleOtherIntent(intent);
        }
    }
}
