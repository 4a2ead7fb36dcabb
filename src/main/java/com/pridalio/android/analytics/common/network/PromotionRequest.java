/*
 * Posts the request's JSON over HttpURLConnection, or HttpsURLConnection for https URLs, and
 * returns the response body when the status is 200. The body is written as UTF-8 without further
 * encoding. Any other status, or an I/O error, is logged and rethrown to the caller. The
 * connection is disconnected in a finally block, and close() disconnects it as well.
 */
package com.pridalio.android.analytics.common.network;

import android.annotation.SuppressLint;

import com.pridalio.android.analytics.common.interfaces.IRequest;
import com.pridalio.android.analytics.common.utils.Tracer;
import com.pridalio.android.analytics.model.RequestData;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

@SuppressLint("TrulyRandom")
public class PromotionRequest implements IRequest {
	/** log tag */
	private static final String TAG = "PromotionRequest";
	
	RequestData mRequestData;
	String mUrl;
	
	HttpsURLConnection mHttpsUrlConnection;
	HttpURLConnection mConnection;
	
	public PromotionRequest(RequestData requestParams, String url) {
		mRequestData = requestParams;
		mUrl = url;
	}
	
	@Override
	public String request() throws Exception {
		StringBuilder responseStringBuilder = new StringBuilder();
		try {
			URL url = new URL(mUrl);
			// For https both fields refer to the same connection, so close() disconnects it twice.
			if (url.getProtocol().equals("https")) {
				mHttpsUrlConnection = (HttpsURLConnection) url.openConnection();
				mHttpsUrlConnection.setHostnameVerifier(hostnameVerifier);
				mConnection = mHttpsUrlConnection;
			} else {
				mConnection = (HttpURLConnection) url.openConnection();
			}
			
			// Fixed ten-second connect and read limits, not taken from settings.
			mConnection.setConnectTimeout(10000);
			mConnection.setReadTimeout(10000);
			mConnection.setRequestMethod("POST");
			mConnection.setRequestProperty("Content-Type", "application/json");
			mConnection.setRequestProperty("Accept", "application/json");
			mConnection.setDoInput(true);
			mConnection.setDoOutput(true);
			mConnection.connect();
			
			OutputStream os = mConnection.getOutputStream();
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
			writer.write(mRequestData.getJsonData());
			writer.flush();
			writer.close();
			os.close();
			
			// Sends the request if needed and waits for the status line.
			int responseCode = mConnection.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(mConnection.getInputStream()));
				String stringLine = null;
				while ((stringLine = reader.readLine()) != null) {
					// Each line gets a '\n' appended, so "a\r\nb" becomes "a\nb\n".
					responseStringBuilder.append(stringLine + '\n');
				}
				reader.close();
			} else {
				// Puts the status code and reason phrase in the message, e.g.
				// "PromotionRequestException 500 Internal Server Error".
				throw new Exception("PromotionRequestException " + mConnection.getResponseCode() + " " + mConnection.getResponseMessage());
			}
		} catch (Exception e) {
			// Logs the message and rethrows the same exception unchanged.
			Tracer.error(TAG, e.getMessage());
			throw e;
		} finally {
			if (mConnection != null) {
				mConnection.disconnect();
			}
		}
		
		return responseStringBuilder.toString();
	}
	
	@Override
	public void close() {
		if (mConnection != null) {
			mConnection.disconnect();
		}
		if (mHttpsUrlConnection != null) {
			mHttpsUrlConnection.disconnect();
		}
		mConnection = null;
		mHttpsUrlConnection = null;
		mUrl = null;
	}

	// Platform default host name verifier
	static HostnameVerifier hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
}
