/*
 * Holds the six OAuth values of an account, built only by the static factory, with getters for
 * just the consumer key and the access token.
 */
package com.ixrorio.hsp.auth;

import java.util.Map;

/**
 * The OAuth credentials of an account, as a login hands them to the sign-in server.
 */
public final class OAuthData {

	private final String mConsumerKey;
	private final String mAuthCode;
	private final String mAccessToken;
	private final String mAccessTokenSecret;
	private final long mExpiresIn;
	/**
	 * The map reference is stored exactly as passed, so later changes made by the caller show
	 * through this object.
	 */
	private final Map<String, String> mAuthAttributes;

	private OAuthData(String consumerKey, String authCode, String accessToken, String accessTokenSecret,
			long expiresIn, Map<String, String> authAttributes) {
		mConsumerKey = consumerKey;
		mAuthCode = authCode;
		mAccessToken = accessToken;
		mAccessTokenSecret = accessTokenSecret;
		mExpiresIn = expiresIn;
		mAuthAttributes = authAttributes;
	}

	public static OAuthData createGlobalGameGSquareOAuthData(String consumerKey, String authCode, String accessToken,
			String accessTokenSecret, long expiresIn, Map<String, String> authAttributes) {
		return new OAuthData(consumerKey, authCode, accessToken, accessTokenSecret, expiresIn, authAttributes);
	}

	public String getConsumerKey() {
		return mConsumerKey;
	}

	public String getAccessToken() {
		return mAccessToken;
	}
}
