/*
 * Keeps one process-wide map from adspace name to Promotion, created when the class loads and
 * reached through getInstance.
 */
package com.pridalio.android.analytics.promotion.model;

import java.util.HashMap;

public class PromotionDataCache {
	static PromotionDataCache _sInstance = new PromotionDataCache();
	HashMap<String, Promotion> mPromotionCache;

	public static PromotionDataCache getInstance() {
		return _sInstance;
	}

	private PromotionDataCache() {
		mPromotionCache = new HashMap<String, Promotion>();
	}

	/**
	 * HashMap에 value 캐싱을 한다
	 * 
	 * @param adspaceName
	 *            HashMap key
	 * @param promotion
	 *            value
	 */
	public void putObject(String adspaceName, Promotion promotion) {
		// A later put for the same name replaces the earlier promotion; getPromotion returns null
		// for names never stored.
		mPromotionCache.put(adspaceName, promotion);
	}

	public Promotion getPromotion(String adspaceName) {
		return mPromotionCache.get(adspaceName);
	}
}
