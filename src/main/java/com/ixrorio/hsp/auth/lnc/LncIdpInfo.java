package com.ixrorio.hsp.auth.lnc;

/**
 * A login provider's keys from the launching information: its id (app id, client id or channel
 * id), its secret and the channel's client id.
 */
public final class LncIdpInfo {

	private final String mId;
	private final String mSecret;
	private final String mClientId;

	/**
	 * No value is checked; a null passed in is returned as is.
	 */
	public LncIdpInfo(String id, String secret, String clientId) {
		mId = id;
		mSecret = secret;
		mClientId = clientId;
	}

	public String getId() {
		return mId;
	}

	public String getSecret() {
		return mSecret;
	}

	public String getClientId() {
		return mClientId;
	}
}
