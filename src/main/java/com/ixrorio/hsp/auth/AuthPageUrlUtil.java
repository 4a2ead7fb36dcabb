package com.ixrorio.hsp.auth;

import com.ixrorio.hsp.auth.lnc.LncInfoManager;

/**
 * The addresses of the platform's authentication pages.
 */
public final class AuthPageUrlUtil {

	private AuthPageUrlUtil() {
	}

	/** The terms agreement page, shown in the "auth.welcome" screen. */
	public static String getAgreementPageUrl() {
		// Null until launching information has been fetched, or when it has no such page.
		return LncInfoManager.getPageUrl("auth.welcome");
	}
}
