package com.pridalio.android.analytics.promotion.interfaces;

import android.app.Activity;

import com.pridalio.android.analytics.GameAnalytics;

/**
 * What a game does with promotions: shows and hides them by adspace, and listens to them.
 */
public interface IPromotionManager {

	void stop();

	void setOnCampaignListener(GameAnalytics.CampaignListener listener);

	/**
	 * Each call names the adspace it acts on. The int is the implementation's result.
	 */
	int showPromotion(String adspaceName, Activity activity);

	int showPromotion(String adspaceName, Activity activity, int animation, int duration);

	int hidePromotion(String adspaceName);

	int hidePromotion(String adspaceName, int animation);
}
