package com.ixrorio.hsp.core;

import com.ixrorio.hsp.auth.lnc.LncInfoManager;

/**
 * The service domain the launching information puts the game in, and the login providers it
 * offers. Before launching information is fetched the domain is "".
 */
public final class HSPServiceDomain {

	private HSPServiceDomain() {
	}

	public static String getServiceDomain() {
		String domain = LncInfoManager.getServiceDomain();
		// Null becomes "", so before launching information exists the domain checks return false
		// instead of throwing.
		return domain == null ? "" : domain;
	}

	public static boolean isToastGame() {
		return "TOASTGAME".equals(getServiceDomain());
	}

	public static boolean isIxrorio() {
		return "IXRORIO".equals(getServiceDomain());
	}

	public static boolean isNeGame() {
		return "NEGAME".equals(getServiceDomain());
	}

	public static boolean isLineGame() {
		return "LINEGAME".equals(getServiceDomain());
	}

	/** Whether the launching information offers login with this provider. */
	public static boolean isIdpLogin(String idp) {
		// False before launching information has been fetched, or when it has no keys for this
		// provider.
		return LncInfoManager.getIdpInfo(idp) != null;
	}
}
