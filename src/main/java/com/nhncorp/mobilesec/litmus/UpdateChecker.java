package com.nhncorp.mobilesec.litmus;

import android.content.Context;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.util.EntityUtils;

/**
 * The statics are shared by all instances. check() overwrites url, version and appContext on each
 * call.
 */
public abstract class UpdateChecker {
	protected static Context appContext;

	protected static String url, version;

	protected static boolean ready;

	/**
	 * Loads the locally stored configuration.
	 */
	protected abstract int load(Context parent);

	/**
	 * Downloads the configuration from {@link #url}.
	 */
	protected abstract boolean download();

	/**
	 * Checks whether the local configuration has the given version.
	 */
	abstract protected boolean isUpToDate(String checkVersion);

	/**
	 * Fetches the body of the given URL with HTTP GET.
	 * 
	 * @return the body, or null unless the status is 200
	 */
	protected static String fetch(String url) {
		String body = null;
		HttpGet httpGet = new HttpGet(url);
		HttpClient httpClient = new DefaultHttpClient();
		httpClient.getParams().setParameter(
				CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
		httpClient.getParams()
				.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 3 * 1000);
		httpClient.getParams()
				.setParameter(CoreConnectionPNames.SO_TIMEOUT, 3 * 1000);

		try {
			HttpResponse httpResponse = httpClient.execute(httpGet);
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				HttpEntity entity = httpResponse.getEntity();
				body = EntityUtils.toString(entity, "UTF-8");
			}
		} catch (Exception e) {
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		return body;
	}

	/**
	 * @return 0: loading failed, 1: loaded but not up to date, 2: loaded and
	 *         up to date or downloaded
	 */
	public final int check(Context context, String url, String version) {
		int res = 1;

		UpdateChecker.url = url;
		UpdateChecker.version = version;
		ConfigLoader.appContext = context;

		if (!isUpToDate(version)) {
			boolean downloaded = download();
			if (downloaded) {
				res = 2;
			}
		} else {
			res = 2;
		}

		return (2 != load(ConfigLoader.appContext)) ? 0
				: res;
	}
}
