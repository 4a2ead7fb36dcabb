package com.ixrorio.hsp;

import com.ixrorio.hsp.auth.OAuthProvider;

/**
 * The accounts a member can be mapped to; each one's text is the provider's wire string.
 */
public enum HSPMappingType {
	/**
	 * Mapping uses the same wire string as the Facebook login provider.
	 */
	FACEBOOK(OAuthProvider.FACEBOOK);

	private final String mProvider;

	HSPMappingType(String provider) {
		mProvider = provider;
	}

	/**
	 * The wire string, not the constant's name, so renaming a constant leaves what is sent
	 * unchanged.
	 */
	@Override
	public String toString() {
		return mProvider;
	}
}
