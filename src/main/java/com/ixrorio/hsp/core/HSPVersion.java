package com.ixrorio.hsp.core;

/**
 * The version of the bundled platform SDK.
 */
public final class HSPVersion {

	/**
	 * A fixed string; nothing here reads it from the build or from resources.
	 */
	private static final String HSP_VERSION = "1.0.0";

	private HSPVersion() {
	}

	public static String getHSPVersion() {
		return HSP_VERSION;
	}
}
