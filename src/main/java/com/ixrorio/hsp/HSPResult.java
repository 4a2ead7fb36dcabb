/*
 * Carries a platform call's outcome. The service name, code and detail code are fixed at creation
 * through the static factories, and only the detail text can be changed afterwards.
 */
package com.ixrorio.hsp;

/**
 * The result of a platform call: the service that answered, its code (0 is success), and a
 * detail code and text that explain a failure.
 */
public final class HSPResult {

	private final String mService;
	private final int mCode;
	private final int mDetailCode;
	/**
	 * Not final, because setDetail can replace the text after creation.
	 */
	private String mDetail;

	private HSPResult(String service, int code, int detailCode, String detail) {
		mService = service;
		mCode = code;
		mDetailCode = detailCode;
		mDetail = detail;
	}

	public static HSPResult getSuccessResult(String service) {
		// Success always has code 0 and detail code 0.
		return new HSPResult(service, 0, 0, null);
	}

	public static HSPResult getResult(String service, int code) {
		return new HSPResult(service, code, 0, null);
	}

	public static HSPResult getResult(String service, int code, String detail) {
		return new HSPResult(service, code, 0, detail);
	}

	public static HSPResult getResult(String service, int code, int detailCode) {
		return new HSPResult(service, code, detailCode, null);
	}

	/**
	 * Only the code decides success; a result with code 0 and a nonzero detail code still counts
	 * as success.
	 */
	public boolean isSuccess() {
		return mCode == 0;
	}

	public int getCode() {
		return mCode;
	}

	public int getDetailCode() {
		return mDetailCode;
	}

	public String getDetail() {
		return mDetail;
	}

	public void setDetail(String detail) {
		mDetail = detail;
	}

	@Override
	public String toString() {
		return "HSPResult[" + mService + " code=" + mCode + " detailCode=" + mDetailCode + " detail=" + mDetail + "]";
	}
}
