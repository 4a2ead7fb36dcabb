package com.pridalio.android.analytics;

import android.content.Context;
import android.content.Intent;

import com.pridalio.android.analytics.common.Analytics;
import com.pridalio.android.analytics.common.config.Settings;
import com.pridalio.android.analytics.common.utils.InformationUtil;
import com.pridalio.android.analytics.exception.CampaignException;
import com.pridalio.android.analytics.promotion.PromotionManager;
import com.pridalio.android.analytics.toastpromotion.ToastPromotionManager;

import java.util.List;

/**
 * The game's entry to the analytics SDK: {@link #initializeSDK} first, then {@link #setUserId}
 * once the player is known; promotions poll and show once both are done and the device ids are
 * collected.
 */
public final class GameAnalytics {

	/** What happens to the game's campaigns. */
	public interface CampaignListener {
		/** Missions completed, each as "customKey|customValue". */
		void onMissionComplete(List<String> missions);

		void onCampaignVisibilityChanged(String adspaceName, boolean visible);

		void onCampaignLoadSuccess(String adspaceName);

		void onCampaignLoadFail(String adspaceName, CampaignException e);

		/** The toast promotion's page opened or closed. */
		void onPromotionVisibilityChanged(boolean visible);
	}

	/**
	 * The field is volatile, so a set on one thread is seen by getPushIntent on another.
	 */
	private static volatile Intent sPushIntent;

	private GameAnalytics() {
	}

	/**
	 * Starts the SDK for the app: its id and version, the event log, the device-id collection,
	 * promotions, the toast promotion and push.
	 */
	public static void initializeSDK(Context context, String appId, String appVersion) {
		// Only the application context is passed on, so the caller's activity is not held.
		Context app = context.getApplicationContext();
		Settings settings = Settings.getInstance();
		// Settings come first because Analytics reads appId and appVersion from them when sending.
		settings.initialize(app);
		settings.setValueForKey("appId", appId);
		settings.setValueForKey("appVersion", appVersion);
		// Events traced before this line are dropped, not kept for later.
		Analytics.initialize();
		PromotionManager.initialize(app);
		PromotionManager.getInstance().start();
		ToastPromotionManager.getInstance().initialize(app);
		InformationUtil.collectDeviceIds(app);
	}

	/** The player, as the campaigns know them. */
	public static void setUserId(String userId) {
		PromotionManager.getInstance().setUserId(userId);
	}

	/** The intent a push notification opens; null opens the app. */
	public static Intent getPushIntent() {
		return sPushIntent;
	}

	public static void setPushIntent(Intent intent) {
		sPushIntent = intent;
	}
}
