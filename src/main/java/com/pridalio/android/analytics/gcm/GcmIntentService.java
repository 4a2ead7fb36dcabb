/*
 * Turns an incoming GCM intent into a status-bar notification. onHandleIntent reads the message
 * type, and only a regular message has its cid and content extras passed to sendNotification.
 * sendNotification copies those extras into a launch intent and posts an auto-cancelling
 * notification that opens it. Each call then hands the intent to
 * GcmBroadcastReceiver.completeWakefulIntent, whether or not anything was posted.
 */
package com.pridalio.android.analytics.gcm;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.pridalio.android.analytics.GameAnalytics;
import com.pridalio.android.analytics.common.utils.ManifestUtil;

public class GcmIntentService extends IntentService {
    static final String TAG = "GcmIntentService";

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);

        if (!extras.isEmpty()) { // has effect of unparcelling Bundle
            // Only regular GCM messages produce a notification; send errors
            // and deleted-message notices are ignored.
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
            }
            else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
            }
            else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                String cid = intent.getStringExtra("cid");
                String content = intent.getStringExtra("content");
                sendNotification(cid, content);
            }
        }

        // This is reached for ignored message types as well as regular ones, so completion is
        // signalled even when no notification is shown.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    private void sendNotification(String cid, String content) {

        // The current millisecond time, cut to an int, serves as both the notification id and the
        // PendingIntent request code, so each notification normally gets its own slot. Two
        // notifications posted in the same millisecond would share an id, and the later one would
        // replace the earlier.
        int notificationId = (int) System.currentTimeMillis();
        boolean isSilent = false;
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // A push intent registered through GameAnalytics takes the place of the package's default
        // launch intent.
        if (GameAnalytics.getPushIntent() != null) {
            launch = GameAnalytics.getPushIntent();
        }
        launch.putExtra("cid", cid);
        launch.putExtra("content", content);
        // Because the request code differs for each notification, each one gets its own
        // PendingIntent. FLAG_UPDATE_CURRENT refreshes the extras if a matching PendingIntent
        // already exists.
        PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), notificationId,
                launch, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationManager notificationManager = (NotificationManager) this
                .getSystemService(Context.NOTIFICATION_SERVICE);

        Notification gcmNotification = null;

        // With isSilent false, this branch builds the notification. The vibrate pattern waits 0 ms
        // and then vibrates for 500 ms.
        if (!isSilent) {
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getApplicationContext())
                    .setSmallIcon(ManifestUtil.GetApplicationIconId(getApplicationContext()))
                    .setContentText(content).setAutoCancel(true).setContentIntent(contentIntent)
                    .setVibrate(new long[] { 0, 500 });
            gcmNotification = mBuilder.build();
        }

        // notificationId allows you to update the notification later on.
        notificationManager.notify(notificationId, gcmNotification);
    }
}
