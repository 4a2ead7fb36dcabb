/*
 * Assembles a description of the running app (label, package name, version code, APK hash and dex
 * digest from the APK path, and a signature CRC list), turns it into JSON, encodes it and POSTs it
 * to a server URL. The server's JSON reply decides the result, and a positive result is also sent
 * through ReportSender with code 8. The constructor must run before sendReport, because it sets
 * the static serverUrl that every instance shares.
 */
package com.nhncorp.mobilesec.litmus;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LitmusReporter {

	/**
	 * Stays null until a LitmusReporter is constructed. With null, new URL throws inside
	 * sendReport, the exception is swallowed, and the result is false.
	 */
	private static String serverUrl = null;

	public LitmusReporter() {
		serverUrl = Strings.getString(86);
	}

	/**
	 * Plain holder filled by buildEncodedReport and read only by buildReportJson. A null field
	 * makes JSONObject.put drop that key rather than send it.
	 */
	final class AppInfo {
		private String appName = null; // 어플리케이션 명
		private String packageName = null; // 어플리케이션 패키지명
		private String versionCode = null; // 어플리케이션 버전
		private String apkHash = null;
		private String digest = null;
		private List packageList = null;

		public AppInfo() {
		}

		public final String getAppName() {
			return appName;
		}

		public final void setAppName(String name) {
			appName = name;
		}

		public final void setPackageList(List packageList) {
			this.packageList = packageList;
		}

		public final String getPackageName() {
			return packageName;
		}

		public final void setPackageName(String name) {
			packageName = name;
		}

		public final String getVersionCode() {
			return versionCode;
		}

		public final void setVersionCode(String versionCode) {
			this.versionCode = versionCode;
		}

		public final String getApkHash() {
			return apkHash;
		}

		public final void setApkHash(String apkHash) {
			this.apkHash = apkHash;
		}

		public final String getDigest() {
			return digest;
		}

		public final void setDigest(String digest) {
			this.digest = digest;
		}

		public final List getPackageList() {
			return packageList;
		}
	}

	public final boolean sendReport(Context context) {

		boolean result = false;

		// This can be null when package lookup or encoding fails. report.getBytes then throws a
		// NullPointerException, which the generic catch absorbs, so sendReport returns false.
		String report = buildEncodedReport(context);

		HttpURLConnection conn = null;
		InputStream hin = null;
		OutputStream hout = null;

		try {
			URL url = new URL(serverUrl);

			conn = (HttpURLConnection) url.openConnection();

			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(5000);

			byte[] bReport = report.getBytes("UTF-8");
			// Fixed-length mode requires exactly bReport.length bytes to be written. The length is
			// therefore taken from the UTF-8 bytes, not from the string.
			conn.setFixedLengthStreamingMode(bReport.length);

			hout = conn.getOutputStream();
			hout.write(bReport);

			// Reading the status completes the request. For an error status, getInputStream throws
			// an IOException, which leaves result false.
			conn.getResponseCode();

			hin = conn.getInputStream();

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buff = new byte[1024];
			int len = 0;
			while ((len = hin.read(buff)) >= 0) {
				bos.write(buff, 0, len);
			}
			result = parseResponse(bos.toString());
		} catch (SocketTimeoutException ste) {
		} catch (Exception e) {
		} finally {
			try {
				if (hin != null)
					hin.close();
			} catch (IOException ioe) {
			}
			try {
				if (hout != null)
					hout.close();
			} catch (IOException ioe) {
			}
			if (conn != null) {
				conn.disconnect();
			}
		}

		// Code 8 is sent only when the server's reply marked an app entry with 1.
		if (result) {
			ReportSender.report(context, 8); // report detection
		}

		return result;
	}

	private static String buildReportJson(AppInfo appInfo) {
		String json = null;
		try {
			JSONObject jReq = new JSONObject();

			jReq.put(Strings.getString(6), 1);
			jReq.put(Strings.getString(9), 1);

			JSONArray jAppList = new JSONArray();
			JSONObject jApp = new JSONObject();

			jApp.put(Strings.getString(10), appInfo.getAppName());
			jApp.put(Strings.getString(11), appInfo.getPackageName());
			jApp.put(Strings.getString(12), appInfo.getVersionCode());
			jApp.put(Strings.getString(13), appInfo.getApkHash());
			jApp.put(Strings.getString(14), appInfo.getDigest());

			List packageList = appInfo.getPackageList();
			jApp.put(Strings.getString(15), new JSONArray(packageList));

			jAppList.put(jApp);
			jReq.put(Strings.getString(16), jAppList);

			json = jReq.toString();
		} catch (JSONException e) {
		}

		// Null after a JSONException. URLEncoder.encode then throws a NullPointerException, which
		// buildEncodedReport turns into a null report.
		return json;
	}

	/**
	 * Returns true only when the top-level code is above 0 and some element of the app array has
	 * the value 1. For example, a code of 1 with entries 0 and 1 gives true. Malformed JSON or a
	 * missing key gives false.
	 */
	private static boolean parseResponse(String response) {
		try {
			JSONObject jResult = new JSONObject(response);
			int resultCode = (Integer) jResult.get(Strings.getString(6));
			if (resultCode > 0) {
				JSONArray jAppList = jResult.getJSONArray(Strings
						.getString(7));
				for (int i = 0; i < jAppList.length(); i++) {
					JSONObject jApp = jAppList.getJSONObject(i);
					int ret = (Integer) jApp.get(Strings.getString(8));
					if (ret == 1)
						return true;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return false;
	}

	private String buildEncodedReport(Context context) {
		String encodedReport = null;

		AppInfo appInfo = new AppInfo();

		ApplicationInfo appInfoCtx = context.getApplicationInfo();

		String appName = null;
		PackageInfo pInfo = null;

		try {
			pInfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			appName = appInfoCtx.loadLabel(context.getPackageManager()).toString();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// A failed package lookup leaves pInfo and appName null, so no report is built.
		if (appInfoCtx == null || pInfo == null || appName == null) {
			return null;
		}

		appInfo.setAppName(appName);
		appInfo.setPackageName(appInfoCtx.packageName); // package name
		appInfo.setVersionCode(String.valueOf(pInfo.versionCode));
		appInfo.setApkHash(Strings.fileMd5(appInfoCtx.sourceDir));
		appInfo.setDigest(ApkDigestReader.readDexDigest(appInfoCtx.sourceDir));

		appInfo.setPackageList(Strings.getSignatureCrcs(context,
				pInfo.packageName));

		String jsonReport = buildReportJson(appInfo);

		// PHASE 1 : Encode
		String phase3Stage = null;
		try {
			// URL-encoding leaves only ASCII characters, so the later getBytes yields one byte per
			// character whatever the platform charset.
			String phase1Stage = URLEncoder.encode(jsonReport, "utf-8");

			// PHASE 2 : XOR
			byte[] phase2Stage = XorCipher
					.xor(phase1Stage.getBytes());

			// PHASE 3 : Base64 Encode
			phase3Stage = Base64.encodeToString(phase2Stage,
					Base64.DEFAULT);
		} catch (UnsupportedEncodingException e) {
			phase3Stage = null;
		} catch (NullPointerException e) {
			phase3Stage = null;
		}

		if (phase3Stage != null) {
			encodedReport = phase3Stage;
		}

		return encodedReport;
	}

}
