package com.pridalio.android.analytics.common.utils;

import android.content.Context;
import android.provider.Settings.Secure;
import android.telephony.TelephonyManager;

import com.pridalio.android.analytics.common.config.Settings;
import com.pridalio.android.analytics.gcm.GcmManager;
import com.pridalio.android.analytics.promotion.PromotionManager;

import java.util.Locale;

/**
 * The device and user ids the SDK's requests carry. The device ids are collected once (the
 * advertising id, looked up off the main thread); when that is done the promotion and push parts
 * are told.
 */
public final class InformationUtil {

	private static volatile Context sContext;
	private static volatile String sAdvertisingId;
	private static volatile boolean sLimitAdTracking;
	private static volatile boolean sDeviceIdCollected;

	private InformationUtil() {
	}

	/** Starts collecting the device ids. */
	public static void collectDeviceIds(final Context context) {
		// Keeps the application context, so the static field never holds an activity.
		sContext = context.getApplicationContext();
		AdvertisingIdUtil.initialize(sContext);
		// The answer arrives on another thread, and only from then are the ids set.
		AdvertisingIdUtil.requestAdvertisingId(new AdvertisingIdUtil.IOnLoadAdvertisingPolicy() {
			@Override
			public void onComplete(String advertisingId, boolean isLimitAdTrackingEnabled) {
				// The values are written before the flag. A reader that sees the flag set also
				// sees them.
				sAdvertisingId = advertisingId;
				sLimitAdTracking = isLimitAdTrackingEnabled;
				sDeviceIdCollected = true;
				// The promotion and push parts are told only once the ids are in place.
				PromotionManager.getInstance().onDeviceIdCollect();
				GcmManager.onDeviceIdCollect(sContext);
			}
		});
	}

	public static boolean isDeviceIdCollectionComplete() {
		return sDeviceIdCollected;
	}

	/** The campaign user id the game set (Settings "campaign_userId"), or null. */
	public static String getCampaignUserId() {
		return Settings.getInstance().getObjectForKey("campaign_userId");
	}

	/** The device's advertising id, or null before it is collected. */
	public static String getDeviceId() {
		// Also null after collection if the lookup gave no id.
		return sAdvertisingId;
	}

	/** The device's own id (its Android id), which stays when the advertising id is reset. */
	public static String getCampaignDeviceId() {
		Context context = sContext;
		// Null until collectDeviceIds has stored a context.
		return context == null ? null : Secure.getString(context.getContentResolver(), Secure.ANDROID_ID);
	}

	/** The country of the mobile network, or else of the locale, in upper case. */
	public static String getCountryCode() {
		Context context = sContext;
		TelephonyManager tm = context == null ? null : (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String country = tm == null ? null : tm.getNetworkCountryIso();
		// An empty network country, from having no network or no context yet, falls back to the
		// locale.
		if (StringUtil.isEmpty(country)) {
			country = Locale.getDefault().getCountry();
		}
		// Locale.US keeps the case mapping independent of the device language, for example "kr"
		// becomes "KR". An empty locale country gives "".
		return country.toUpperCase(Locale.US);
	}

	/** Promotions run only for a user who has not limited ad tracking. */
	public static boolean getCanExecutePromotion() {
		// Before collection the flag is false, so promotions count as allowed until the ids
		// arrive.
		return !sLimitAdTracking;
	}

	/** The push token, kept with the SDK's settings. */
	public static void setDeviceToken(String token) {
		// A null token removes the stored one.
		Settings.getInstance().setValueForKey("push_token", token);
	}
}
