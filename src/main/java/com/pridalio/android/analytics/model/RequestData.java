package com.pridalio.android.analytics.model;

import java.util.Map;

import org.json.JSONObject;

/**
 * The body of a request: the given values as a JSON object, nested maps as nested objects.
 */
public final class RequestData {

	private final JSONObject mJson;

	private RequestData(JSONObject json) {
		mJson = json;
	}

	public static RequestData createWithMapData(Map<String, Object> data) {
		return new RequestData(new JSONObject(data));
	}

	public String getJsonData() {
		// Serialised on every call, so toString and getJsonData give the same text.
		return mJson.toString();
	}

	@Override
	public String toString() {
		return getJsonData();
	}
}
