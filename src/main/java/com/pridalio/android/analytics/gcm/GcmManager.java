/*
 * Obtains a GCM push token and stores it once a sender id has been configured. setSenderId saves
 * the sender id in Settings. onDeviceIdCollect checks that a sender id is present and then calls
 * register. register starts a background thread that asks GCM for a token only when none is stored
 * yet; it then saves the token, reports it to Analytics and InformationUtil, and notifies the
 * listener. The listener is a static field, so setPushTokenListener on any instance replaces it
 * for all callers.
 */
package com.pridalio.android.analytics.gcm;

import android.content.Context;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.pridalio.android.analytics.common.Analytics;
import com.pridalio.android.analytics.common.config.Settings;
import com.pridalio.android.analytics.common.utils.InformationUtil;
import com.pridalio.android.analytics.common.utils.StringUtil;
import com.pridalio.android.analytics.common.utils.Tracer;

import java.io.IOException;

public class GcmManager {

    static IPushTokenListener mPushTokenListner;
    static String mSenderId;

    public interface IPushTokenListener {
        public void onResistered();
    }

    public void setPushTokenListener(IPushTokenListener listener) {
        mPushTokenListner = listener;
    }

    static String TAG = "GcmManager";

    public static void onDeviceIdCollect(Context context) {

        String senderId = Settings.getInstance().getObjectForKey("push_sender_id");
        if (StringUtil.isEmpty(senderId)) {
            Tracer.debug(TAG, "push sender id is not set...");
            return;
        } else {
            register(context);
        }

    }

    public static void setSenderId(String senderId) {
        Settings.getInstance().setValueForKey("push_sender_id", senderId);
    }

    /**
     * register does not check the sender id itself; gcm.register receives whatever push_sender_id
     * holds. Callers are expected to have stored a sender id first, as onDeviceIdCollect ensures.
     */
    public static void register(final Context context) {

        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {

                GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context.getApplicationContext());
                try {
                    String token = Settings.getInstance().getObjectForKey("push_token");
                    // A stored token skips registration, so once a call has succeeded, later calls
                    // do nothing. Clearing push_token makes the next call request a new token.
                    if (StringUtil.isEmpty(token)) {
                        String senderId = Settings.getInstance().getObjectForKey("push_sender_id");
                        // gcm.register blocks on the network, which is why it runs on its own
                        // thread. An IOException skips the save, the reports and the listener, so
                        // push_token stays empty and a later call retries.
                        token = gcm.register(senderId);
                        Settings.getInstance().setValueForKey("push_token", token);
                        Analytics.tracePushToken(token);
                        InformationUtil.setDeviceToken(token);
                        // The listener is called on this worker thread, not on the caller's
                        // thread.
                        if (mPushTokenListner != null) {
                            mPushTokenListner.onResistered();
                        }
                        Tracer.debug(TAG, "Token Resitered ...");
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        });
        t.start();

    }

}
