package com.pridalio.android.analytics.exception;

/**
 * A campaign that could not be loaded or shown, with its error code.
 */
public class CampaignException extends Exception {

	/**
	 * Fixed so serialized instances stay readable while the fields stay compatible.
	 */
	private static final long serialVersionUID = 1L;
	private final int mErrorCode;

	public CampaignException(int errorCode, String message) {
		super(message);
		mErrorCode = errorCode;
	}

	public int getErrorCode() {
		return mErrorCode;
	}
}
