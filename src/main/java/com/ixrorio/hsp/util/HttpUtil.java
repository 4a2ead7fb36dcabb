package com.ixrorio.hsp.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.http.NameValuePair;

/**
 * The platform's HTTP client for its REST pages.
 */
public final class HttpUtil {

	private static final String TAG = "HttpUtil";
	private static final int TIMEOUT_MS = 10000;

	public enum ResponseType {
		/** The body as UTF-8 text. */
		STRING
	}

	public static final class HttpResult {
		private final int mStatusCode;
		private final Object mContent;

		HttpResult(int statusCode, Object content) {
			mStatusCode = statusCode;
			mContent = content;
		}

		public int getStatusCode() {
			return mStatusCode;
		}

		public Object getContent() {
			return mContent;
		}
	}

	private HttpUtil() {
	}

	/**
	 * GETs the URL with the given request headers. The result holds the status and the body in
	 * the form asked for; it is null when the server can't be reached.
	 */
	public static HttpResult queryRESTUrlWithGET(String url, List<NameValuePair> headers, ResponseType type) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT_MS);
			conn.setReadTimeout(TIMEOUT_MS);
			// Null headers sends the request with none added.
			if (headers != null) {
				for (NameValuePair header : headers) {
					conn.setRequestProperty(header.getName(), header.getValue());
				}
			}
			int status = conn.getResponseCode();
			// Bodies of 4xx and 5xx responses come from the error stream, which can be null. Then
			// the body is empty, but the status is still returned.
			InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
			byte[] body = new byte[0];
			if (in != null) {
				// Unzipped only when the response says gzip.
				if ("gzip".equalsIgnoreCase(conn.getContentEncoding())) {
					in = new GZIPInputStream(in);
				}
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int len;
				while ((len = in.read(buffer)) != -1) {
					out.write(buffer, 0, len);
				}
				in.close();
				body = out.toByteArray();
			}
			// Always decoded as UTF-8, since STRING is the only response type.
			return new HttpResult(status, new String(body, "UTF-8"));
		} catch (IOException e) {
			Log.e(TAG, "GET " + url + " failed", e);
			return null;
		} finally {
			// Runs on every path, success or failure.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
