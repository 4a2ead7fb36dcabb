package com.nhn.nni.library;

import com.nhn.nni.Logger;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Packets as UTF-8 JSON text.
 */
public final class JsonTranslator {

	private JsonTranslator() {
	}

	public static byte[] toBytes(JSONObject json) {
		// Null in gives null out.
		return json == null ? null : json.toString().getBytes(StandardCharsets.UTF_8);
	}

	/** The packet in the bytes, or null when they are not a JSON object. */
	public static JSONObject toJson(byte[] bytes) {
		try {
			return new JSONObject(new String(bytes, StandardCharsets.UTF_8));
		} catch (JSONException e) {
			Logger.e("not a packet: " + new String(bytes, StandardCharsets.UTF_8));
			return null;
		}
	}
}
