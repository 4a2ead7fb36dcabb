/*
 * Shows one notification under a fixed id, so each later notify replaces it. createNotification
 * must run first: it sets up the manager and the builder that progressUpdate and completed reuse.
 * Progress is a percentage from 0 to 100.
 */
package com.milevo.SKPLANET;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

/**
 * The status-bar notification that shows the resource download's progress.
 */
public class NotificationHelper {

	private static final int NOTIFICATION_ID = 1;
	private static final String CHANNEL_ID = "download";

	private Context mContext;
	private String mAppName;
	private NotificationManager mNotificationManager;
	private Notification.Builder mBuilder;

	public NotificationHelper(Context context, String appName) {
		mContext = context;
		mAppName = appName;
	}

	public void createNotification() {
		mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		// Android 8.0 (API 26) and later require a channel for each notification; low importance
		// keeps the repeated updates silent.
		if (Build.VERSION.SDK_INT >= 26) {
			mNotificationManager.createNotificationChannel(
					new NotificationChannel(CHANNEL_ID, mAppName, NotificationManager.IMPORTANCE_LOW));
			mBuilder = new Notification.Builder(mContext, CHANNEL_ID);
		} else {
			mBuilder = new Notification.Builder(mContext);
		}
		// setOngoing(true) keeps the user from swiping it away while the download runs.
		mBuilder.setSmallIcon(android.R.drawable.stat_sys_download)
				.setContentTitle(mAppName)
				.setContentText(mContext.getString(R.string.download_progress))
				.setOngoing(true)
				.setProgress(100, 0, false);
		mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
	}

	public void progressUpdate(int percentageComplete) {
		// Only the bar and the text change on the shared builder; 42 shows the progress text
		// followed by "42%".
		mBuilder.setProgress(100, percentageComplete, false)
				.setContentText(mContext.getString(R.string.download_progress) + " " + percentageComplete + "%");
		mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
	}

	public void completed() {
		// setProgress(0, 0, false) removes the bar, and clearing ongoing lets the user dismiss the
		// notification.
		mBuilder.setSmallIcon(android.R.drawable.stat_sys_download_done)
				.setContentText(mContext.getString(R.string.download_complete))
				.setProgress(0, 0, false)
				.setOngoing(false);
		mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
	}
}
