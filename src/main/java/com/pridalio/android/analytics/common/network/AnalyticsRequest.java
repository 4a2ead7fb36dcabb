/*
 * Sends the request's JSON to a server URL as an HTTP POST through the Apache HttpClient and
 * returns the body of a 200 response as one string. request() builds a fresh client and POST for
 * each call, and close() can abort that POST from another thread, because both methods share the
 * mHttpPost field. Failures are logged and rethrown as NEAFlatException carrying an error type, so
 * callers see one exception type.
 */
package com.pridalio.android.analytics.common.network;

import com.pridalio.android.analytics.common.config.Settings;
import com.pridalio.android.analytics.common.interfaces.IRequest;
import com.pridalio.android.analytics.common.results.exceptions.NEAFlatException;
import com.pridalio.android.analytics.common.utils.Tracer;
import com.pridalio.android.analytics.model.RequestData;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

/** 
 * AnalyticsRequest <br>
 */

public class AnalyticsRequest implements IRequest {
	
	/** log tag */
	private static final String TAG = "AnalyticsRequest";
	
	RequestData mRequestData;
	String mUrl;

	HttpClient mHttpClient;
	HttpPost mHttpPost;

	/**
	 * Per-call results; mResponse is set only on a 200, so any other status returns null on a
	 * fresh object.
	 */
	HttpEntity mHttpEntity = null;
	HttpResponse mHttpResponse = null;
	String mResponse = null;
	
	boolean mIsCanceled = false;

	/**
	 * 생성자
	 * @param requestParams Request Data
	 * @param url            Server Url
	 */
	public AnalyticsRequest(RequestData requestParams, String url) {
		// Both values are dropped again by close(), so request() must run before close().
		mRequestData = requestParams;
		mUrl = url;
	}

	/** 
     * 네트워크 중단
     */
	@Override
	public void close() {
		mIsCanceled = true;
		if (mHttpPost != null) {
			// Aborting makes a pending execute() on another thread fail with an IOException, which
			// request() reports as the timeout type.
			mHttpPost.abort();
		}
		mRequestData = null;
		mUrl = null;
	}

    /** 
     * 네트워크 리퀘스트 <br>
     */
	@Override
	public String request() throws NEAFlatException {

		try { 
			// timeout setting is in seconds; it bounds both the connect and each read
			int timeOut = Integer.parseInt(Settings.getInstance().getObjectForKey("httpTimeout")) * 1000;
			mHttpClient = new DefaultHttpClient();
			HttpConnectionParams.setConnectionTimeout(mHttpClient.getParams(), timeOut);
			HttpConnectionParams.setSoTimeout(mHttpClient.getParams(), timeOut);
			mHttpPost = new HttpPost(mUrl); 
			
			// Encode String
			String jsonText = mRequestData.getJsonData();
			// The body is the form-URL-encoded JSON, so {"a":1} is sent as %7B%22a%22%3A1%7D.
			StringEntity se = new StringEntity(URLEncoder.encode(jsonText, "UTF-8")); 
			mHttpPost.setEntity(se); 
			mHttpPost.setHeader("Accept", "application/json");
			mHttpPost.setHeader("Content-type", "application/json");
			mHttpResponse = mHttpClient.execute(mHttpPost);
			
			if(mHttpResponse != null){
				int code = mHttpResponse.getStatusLine().getStatusCode();
				switch (code) {
				case 200: {
					/** 200 */
					InputStream in = mHttpResponse.getEntity().getContent();
					if (in != null) {
						// The body is read fully here, before the finally block shuts the
						// connection manager down.
						mResponse = convertInputStreamToString(in);
					}
					break;
				}
				}
			}			
		}catch(UnsupportedEncodingException encodingEx) {
			Tracer.error(TAG, "==UnsupportedEncodingException: " + encodingEx.getMessage());
			throw new NEAFlatException(NEAFlatException.NEExceptionType.UNSUPPORTEDENCODING_EXCEPTION);
		} catch (ClientProtocolException e) {
			Tracer.error(TAG, "==ClientProtocolException: " + e.getMessage());
			throw new NEAFlatException(NEAFlatException.NEExceptionType.CLIENT_PROTOCOL_EXCEPTION);
		} catch (IOException e) {
			// This catch follows the two IOException subclasses above, so only the remaining I/O
			// errors, such as timeouts and aborts, reach it.
			Tracer.error(TAG, "==IOException: " + e.getMessage());
			throw new NEAFlatException(NEAFlatException.NEExceptionType.SOCKET_TIME_OUT_EXCEPTION);
		} finally {
			// Runs on success and failure alike, releasing the client's connections after each
			// call.
			mHttpClient.getConnectionManager().shutdown();
		}		
		return mResponse;
	}
	
	/** 
	     * 응답 문자열 디코팅 <br>
	     */
		public static String convertInputStreamToString(InputStream inputStream) throws IOException {
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
			String line = "";
			String result = "";
			// readLine strips line endings and the loop adds none back, so a body of "a\nb" comes
			// out as "ab".
			while ((line = bufferedReader.readLine()) != null) {
				result += line;
			}
			
			// Only the given stream is closed; it is decoded with the platform default charset.
			inputStream.close();
			
			return result;
		}
}
