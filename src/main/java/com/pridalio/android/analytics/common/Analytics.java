/*
 * Records analytics events for push tokens, campaign achievements, rewards, exposures and reward
 * clicks. Each public trace method passes a fixed event name and its value to trace. Until
 * initialize has run, trace drops the event. After that, it queues a task on one background
 * thread. The task builds the request body from Settings and InformationUtil and hands it to a
 * RequestLoggingAnalyticsDataOperation.
 */
package com.pridalio.android.analytics.common;

import com.pridalio.android.analytics.common.config.Settings;
import com.pridalio.android.analytics.common.network.AnalyticsRequest;
import com.pridalio.android.analytics.common.network.RequestLoggingAnalyticsDataOperation;
import com.pridalio.android.analytics.common.network.RequestOperation;
import com.pridalio.android.analytics.common.utils.InformationUtil;
import com.pridalio.android.analytics.common.utils.Tracer;
import com.pridalio.android.analytics.common.utils.TransactionIdCounter;
import com.pridalio.android.analytics.model.RequestData;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The SDK's event log: each event goes, in order and off the caller's thread, to the analytics
 * server at Settings "analyticsHost".
 */
public final class Analytics {

	private static final String TAG = "Analytics";
	/**
	 * Volatile, so a trace on any thread sees initialize at once; events traced earlier are lost,
	 * not held back.
	 */
	private static volatile boolean sInitialized;
	/**
	 * A single daemon thread starts the sends one at a time, in the order they were traced, and
	 * does not keep the process alive.
	 */
	private static final ExecutorService sSender = Executors.newSingleThreadExecutor(runnable -> {
		Thread thread = new Thread(runnable, "AnalyticsSender");
		thread.setDaemon(true);
		return thread;
	});

	private Analytics() {
	}

	public static void initialize() {
		sInitialized = true;
	}

	public static boolean isInitialized() {
		return sInitialized;
	}

	public static void tracePushToken(String token) {
		trace("pushToken", token);
	}

	public static void traceCampaignAchievement(String campaignId) {
		trace("campaignAchievement", campaignId);
	}

	public static void traceCampaignReward(String campaignId) {
		trace("campaignReward", campaignId);
	}

	public static void traceCampaignExposure(String campaignId) {
		trace("campaignExposure", campaignId);
	}

	public static void traceRewardClick(String promoId) {
		trace("rewardClick", promoId);
	}

	private static void trace(final String event, final String value) {
		if (!sInitialized) {
			Tracer.notice(TAG, "not initialized, event dropped: " + event);
			return;
		}
		sSender.execute(new Runnable() {
			@Override
			public void run() {
				// App id, version, device id and user id are read when the task runs, not when
				// trace was called, so later changes to them show up in events already queued.
				Settings settings = Settings.getInstance();
				Map<String, Object> data = new HashMap<>();
				Map<String, Object> header = new HashMap<>();
				header.put("transactionId", TransactionIdCounter.getInstance().getTransactionId());
				data.put("header", header);
				data.put("appId", settings.getObjectForKey("appId"));
				data.put("appVersion", settings.getObjectForKey("appVersion"));
				data.put("deviceId", InformationUtil.getDeviceId());
				data.put("userId", InformationUtil.getCampaignUserId());
				data.put("event", event);
				data.put("value", value);
				data.put("time", System.currentTimeMillis());
				RequestLoggingAnalyticsDataOperation operation = new RequestLoggingAnalyticsDataOperation();
				// A failed send is only logged; the event is not retried or queued again.
				operation.setOnFailListener(new RequestOperation.IOnFailListener() {
					@Override
					public void onFail(Exception e) {
						Tracer.error(TAG, event + " not sent: " + e);
					}
				});
				operation.setRequest(new AnalyticsRequest(RequestData.createWithMapData(data),
						settings.getObjectForKey("analyticsHost")));
				operation.execute();
			}
		});
	}
}
