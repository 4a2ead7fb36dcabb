package com.milevo.marketing.sdk;

/**
 * Receives the result of a marketing API call on the main looper.
 */
public interface ApiCallback {

	void onApiResult(ApiResult result);
}
