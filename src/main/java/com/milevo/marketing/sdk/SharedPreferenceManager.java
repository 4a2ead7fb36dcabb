/*
 * Keeps the SDK's persistent state in one private SharedPreferences file: the referrer, flags
 * saying whether the referrer and user key were reported, and unsent purchase logs. Every write
 * uses commit, which writes synchronously before returning. Purchase logs share the file with the
 * other entries and are marked by a key prefix followed by the order number.
 */
package com.milevo.marketing.sdk;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class SharedPreferenceManager {

	private static final String REFERRER_SHARED_PREFERENCE = "milevo_referrer";

	private static final String KEY_REFERRER = "referrer";
	private static final String KEY_REPORT_REFERRER = "report_referrer";
	private static final String KEY_REPORT_USERKEY = "report_userkey";

	private static final String KEY_PREFIX_PURCHASE = "PURHCASE_";

	/**
	 * A null referrer removes the key, so getReferrerString then returns null.
	 */
	protected static void putReferrerString(Context context, String referrerStr) {

		context.getSharedPreferences(REFERRER_SHARED_PREFERENCE, Context.MODE_PRIVATE).edit()
				.putString(KEY_REFERRER, referrerStr).commit();
	}

	protected static String getReferrerString(Context context) {

		return context.getSharedPreferences(REFERRER_SHARED_PREFERENCE, Context.MODE_PRIVATE).getString(KEY_REFERRER, null);
	}

	protected static boolean getReferrerReported(Context context) {

		return context.getSharedPreferences(REFERRER_SHARED_PREFERENCE, Context.MODE_PRIVATE).getBoolean(KEY_REPORT_REFERRER, false);
	}

	protected static boolean getUserKeyReported(Context context) {

		return context.getSharedPreferences(REFERRER_SHARED_PREFERENCE, Context.MODE_PRIVATE).getBoolean(KEY_REPORT_USERKEY, false);
	}

	protected static void putReferrerReported(Context context, boolean reported) {

		context.getSharedPreferences(REFERRER_SHARED_PREFERENCE, Context.MODE_PRIVATE).edit()
				.putBoolean(KEY_REPORT_REFERRER, reported).commit();
	}

	protected static void putUserKeyReported(Context context, boolean reported) {

		context.getSharedPreferences(REFERRER_SHARED_PREFERENCE, Context.MODE_PRIVATE).edit()
				.putBoolean(KEY_REPORT_USERKEY, reported).commit();
	}

	/**
	 * A repeated order number overwrites its earlier entry, so each order has at most one stored
	 * log.
	 */
	protected static void putPurchaseLog(Context context, String orderNo, String postData) {

		SDKLog.logger().d("Add Purchase Log : " + orderNo);
		context.getSharedPreferences(REFERRER_SHARED_PREFERENCE, Context.MODE_PRIVATE).edit()
				.putString(KEY_PREFIX_PURCHASE + orderNo, postData).commit();
	}
	
	protected static void removeUnsentPurchaseLog(Context context, String orderNo) {

		SDKLog.logger().d("Remove Purchase Log : " + orderNo);
		context.getSharedPreferences(REFERRER_SHARED_PREFERENCE, Context.MODE_PRIVATE).edit()
				.remove(KEY_PREFIX_PURCHASE + orderNo).commit();
	}

	/**
	 * Scans every entry in the file, keeps only keys with the prefix and strips it, giving a map
	 * from order number to form data; the prefix plus "A1" maps to "A1". The referrer and flag
	 * entries are skipped.
	 */
	protected static Map<String,String> getUnsentPurchaseLog(Context context) {

		Map<String, ?> purchaseLogMap = context.getSharedPreferences(REFERRER_SHARED_PREFERENCE, Context.MODE_PRIVATE).getAll();
		Map<String, String> unSentPurchaseLogMap = new HashMap<String, String>();

		for (Map.Entry<String, ?> pair : purchaseLogMap.entrySet()) {
			if (pair.getKey().startsWith(KEY_PREFIX_PURCHASE)) {
				unSentPurchaseLogMap.put(pair.getKey().replace(KEY_PREFIX_PURCHASE, ""), pair.getValue().toString());
			}
		}
		return unSentPurchaseLogMap;
	}
}
