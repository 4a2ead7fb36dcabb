package com.ixrorio.hsp.core;

import com.ixrorio.hsp.HSPConfiguration;
import com.ixrorio.hsp.ui.ResourceUtil;

/**
 * The service domain the game is configured for.
 */
public final class HSPServiceDomain {

	private HSPServiceDomain() {
	}

	public static String getServiceDomain() {
		return HSPConfiguration.getInstance(ResourceUtil.getContext()).getServiceDomain();
	}

	public static boolean isLineGame() {
		return "LINEGAME".equals(getServiceDomain());
	}
}
