package com.ixrorio.hsp.util;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.ixrorio.hsp.ui.ResourceUtil;

import java.util.Locale;

public final class LocaleUtil {

	private LocaleUtil() {
	}

	/** The country of the device's locale, such as "KR". */
	public static String getCountry() {
		// Empty when the default locale has no country.
		return Locale.getDefault().getCountry();
	}

	/** The country of the SIM, upper case, or "" without a SIM. */
	public static String getSimCountry() {
		TelephonyManager tm = (TelephonyManager) ResourceUtil.getContext().getSystemService(Context.TELEPHONY_SERVICE);
		String country = tm == null ? null : tm.getSimCountryIso();
		// getSimCountryIso gives lower case, such as "kr". Upper-casing with Locale.US gives "KR"
		// in any default locale.
		return country == null ? "" : country.toUpperCase(Locale.US);
	}
}
