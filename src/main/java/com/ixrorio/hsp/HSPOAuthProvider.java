package com.ixrorio.hsp;

import com.ixrorio.hsp.auth.OAuthProvider;

/**
 * The login providers a game asks for; each one's text is the provider's wire string.
 */
public enum HSPOAuthProvider {
	GUEST(OAuthProvider.GUEST),
	FACEBOOK(OAuthProvider.FACEBOOK);

	private final String mProvider;

	HSPOAuthProvider(String provider) {
		mProvider = provider;
	}

	/**
	 * The wire string that login passes on; renaming a constant does not change it.
	 */
	@Override
	public String toString() {
		return mProvider;
	}
}
