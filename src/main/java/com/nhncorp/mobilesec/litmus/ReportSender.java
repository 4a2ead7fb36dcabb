/*
 * Sends device details and check results to a reporting server as an HTTP form POST. Static
 * setters store identifiers and masks. report and reportLists ask isEnabled whether the kind may
 * be sent, take the common fields from buildParams, add their own fields and call post. Almost
 * every value passes through XorCipher.xor, Base64Codec.encode and URL encoding, and a null value
 * is replaced by "*" before encoding. post runs on the calling thread with 3-second connect and
 * read timeouts.
 */
package com.nhncorp.mobilesec.litmus;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;

/**
 * Litmus 검사 결과를 전송할 때 사용하는 클래스
 */
public final class ReportSender {

	/**
	 * -1 means no sequence, so buildParams omits it; enabledMask starts at 0, so no kind is
	 * reported until setEnabledMask is called.
	 */
	private static long sequence = -1, enabledMask = 0;

	/**
	 * A null value leaves the matching field out of the form.
	 */
	private static String appId = null, channel = null;

	/**
	 * Set by setSequence, setAppId and setChannel; it lets reports pass the first gate in
	 * isEnabled even when fieldMask is 0, and isEnabled clears it when all three are unset.
	 */
	private static boolean dirty = false;

	/**
	 * Bits from Litmus.Log_Opt choose which optional device fields buildParams adds; the default
	 * turns all of them on.
	 */
	private static long fieldMask = Litmus.Log_Opt.OPT_ALL;

	/**
	 * HTTP POST로 전송할 Parameter를 생성한다.
	 * 
	 * @param context
	 *            Application{@link Context}
	 * @return Parameter 목록
	 */
	private static List buildParams(Context context) {
		List params = new ArrayList();
		String tempStr = null;

		getAppName(context);
		try {
			// The library version field is always sent.
			tempStr = new String(Base64Codec.encode(XorCipher
					.xor(String.valueOf(Litmus.getVersion()).getBytes())));
			params.add(new BasicNameValuePair(Strings.getString(46), URLEncoder
					.encode(tempStr, "utf-8")));
		} catch (UnsupportedEncodingException e) {
			params.add(new BasicNameValuePair(Strings.getString(46), tempStr));
		}

		if ((fieldMask & Litmus.Log_Opt.OPT_APPNAME) > 0) {
			tempStr = getAppName(context);
			try {
				try {
					// The app label is URL-encoded before XOR as well as after, e.g. "My App"
					// first becomes "My+App", so the server has to undo two encodings for this
					// field.
					tempStr = URLEncoder.encode(tempStr, "utf-8");
				} catch (UnsupportedEncodingException e) {
					// ignore
				}
				if (tempStr == null) {
					tempStr = new String(Base64Codec.encode(XorCipher
							.xor("*".getBytes())));
				} else {
					tempStr = new String(Base64Codec.encode(XorCipher
							.xor(tempStr.getBytes())));
				}
				tempStr = URLEncoder.encode(tempStr, "utf-8");
				params.add(new BasicNameValuePair(Strings.getString(47),
						tempStr));
			} catch (UnsupportedEncodingException e) {
				params.add(new BasicNameValuePair(Strings.getString(47),
						tempStr));
			}
		}

		// Sent on every report; "*" means no configuration has been loaded.
		tempStr = ConfigLoader.cachedVersion;

		if (tempStr == null) {
			tempStr = new String(Base64Codec.encode(XorCipher
					.xor("*".getBytes())));
		} else {
			tempStr = new String(Base64Codec.encode(XorCipher.xor(tempStr
					.getBytes())));
		}

		try {
			tempStr = URLEncoder.encode(tempStr, "utf-8");
			params.add(new BasicNameValuePair(Strings.getString(48), tempStr));
		} catch (UnsupportedEncodingException e) {
			params.add(new BasicNameValuePair(Strings.getString(48), tempStr));
		}

		if ((fieldMask & Litmus.Log_Opt.OPT_PACKAGENAME) > 0) {
			tempStr = context.getPackageName();
			if (tempStr == null) {
				tempStr = new String(Base64Codec.encode(XorCipher
						.xor("*".getBytes())));
			} else {
				tempStr = new String(Base64Codec.encode(XorCipher
						.xor(tempStr.getBytes())));
			}
			try {
				tempStr = URLEncoder.encode(tempStr, "utf-8");
				params.add(new BasicNameValuePair(Strings.getString(49),
						tempStr));
			} catch (UnsupportedEncodingException e) {
				params.add(new BasicNameValuePair(Strings.getString(49),
						tempStr));
			}
		}

		if ((fieldMask & Litmus.Log_Opt.OPT_OSVER) > 0) {
			tempStr = android.os.Build.VERSION.RELEASE;
			if (tempStr == null) {
				tempStr = new String(Base64Codec.encode(XorCipher
						.xor("*".getBytes())));
			} else {
				tempStr = new String(Base64Codec.encode(XorCipher
						.xor(tempStr.getBytes())));
			}
			try {
				tempStr = URLEncoder.encode(tempStr, "utf-8");
				params.add(new BasicNameValuePair(Strings.getString(50),
						tempStr));
			} catch (UnsupportedEncodingException e) {
				params.add(new BasicNameValuePair(Strings.getString(50),
						tempStr));
			}
		}

		// Falls back to "*" when the telephony service is unavailable.
		if ((fieldMask & Litmus.Log_Opt.OPT_COUNTRYCODE) > 0) {
			TelephonyManager telManager = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			if (telManager != null) {
				tempStr = telManager.getSimCountryIso();
			} else {
				tempStr = null;
			}

			if (tempStr == null) {
				tempStr = new String(Base64Codec.encode(XorCipher
						.xor("*".getBytes())));
			} else {
				tempStr = new String(Base64Codec.encode(XorCipher
						.xor(tempStr.getBytes())));
			}
			try {
				tempStr = URLEncoder.encode(tempStr, "utf-8");
				params.add(new BasicNameValuePair(Strings.getString(51),
						tempStr));
			} catch (UnsupportedEncodingException e) {
				params.add(new BasicNameValuePair(Strings.getString(51),
						tempStr));
			}
		}

		if ((fieldMask & Litmus.Log_Opt.OPT_DEVICEMODEL) > 0) {
			tempStr = android.os.Build.MODEL;
			if (tempStr == null) {
				tempStr = new String(Base64Codec.encode(XorCipher
						.xor("*".getBytes())));
			} else {
				tempStr = new String(Base64Codec.encode(XorCipher
						.xor(tempStr.getBytes())));
			}
			try {
				tempStr = URLEncoder.encode(tempStr, "utf-8");
				params.add(new BasicNameValuePair(Strings.getString(52),
						tempStr));
			} catch (UnsupportedEncodingException e) {
				params.add(new BasicNameValuePair(Strings.getString(52),
						tempStr));
			}
		}

		// Always sent; on failure 64 asterisks stand in, matching the 64 hex digits of a real
		// hash.
		tempStr = ReportSender.getDeviceHash(context);
		if (tempStr == null) {
			tempStr = new String(Base64Codec.encode(XorCipher
					.xor("****************************************************************"
							.getBytes())));
		} else {
			tempStr = new String(
					Base64Codec.encode(XorCipher.xor(tempStr.getBytes())));
		}
		try {
			tempStr = URLEncoder.encode(tempStr, "utf-8");
			params.add(new BasicNameValuePair(Strings.getString(53), tempStr));
		} catch (UnsupportedEncodingException e) {
			params.add(new BasicNameValuePair(Strings.getString(53), tempStr));
		}

		// Sequence, app ID and channel are added only once set, each under its own key.
		if (sequence != -1) {
			tempStr = String.valueOf(sequence);
			if (tempStr == null) {
				tempStr = new String(Base64Codec.encode(XorCipher
						.xor("*".getBytes())));
			} else {
				tempStr = new String(Base64Codec.encode(XorCipher
						.xor(tempStr.getBytes())));
			}
			try {
				tempStr = URLEncoder.encode(tempStr, "utf-8");
				params.add(new BasicNameValuePair(Strings.getString(83),
						tempStr));
			} catch (UnsupportedEncodingException e) {
				params.add(new BasicNameValuePair(Strings.getString(83),
						tempStr));
			}
		}

		if (appId != null) {
			tempStr = appId;
			if (tempStr == null) {
				tempStr = new String(Base64Codec.encode(XorCipher
						.xor("*".getBytes())));
			} else {
				tempStr = new String(Base64Codec.encode(XorCipher
						.xor(appId.getBytes())));
			}
			try {
				tempStr = URLEncoder.encode(tempStr, "utf-8");
				params.add(new BasicNameValuePair(Strings.getString(84),
						tempStr));
			} catch (UnsupportedEncodingException e) {
				params.add(new BasicNameValuePair(Strings.getString(84),
						tempStr));
			}
		}

		if (channel != null) {
			tempStr = channel;
			if (tempStr == null) {
				tempStr = new String(Base64Codec.encode(XorCipher
						.xor("*".getBytes())));
			} else {
				tempStr = new String(Base64Codec.encode(XorCipher
						.xor(channel.getBytes())));
			}
			try {
				tempStr = URLEncoder.encode(tempStr, "utf-8");
				params.add(new BasicNameValuePair(Strings.getString(85),
						tempStr));
			} catch (UnsupportedEncodingException e) {
				params.add(new BasicNameValuePair(Strings.getString(85),
						tempStr));
			}
		}

		return params;
	}

	/**
	 * 클라이언트의 Sequence 값을 설정한다. 음수이면 -1로 설정된다.
	 * 
	 * @param seq
	 *            Sequence 값
	 */
	public static void setSequence(long seq) {
		// Negative input is stored as -1 so buildParams leaves the field out; dirty is set, though
		// isEnabled clears it again when sequence, app ID and channel are all unset.
		if (seq < 0) {
			sequence = -1;
		} else {
			sequence = seq;
		}
		dirty = true;
	}

	/**
	 * Litmus 검사 결과 보고
	 * 
	 * @param context
	 *            Application{@link Context}
	 * @param kind
	 *            보고할 메시지 종류
	 */
	public static void report(Context context, int kind) {
		// Nothing is built or sent unless the enable bit for kind is on; the kind itself goes out
		// as the status field.
		if (isEnabled(kind)) {
			List params = buildParams(context);
			// litmus status
			params.add(new BasicNameValuePair(Strings.getString(57),
					new String(Base64Codec.encode(XorCipher.xor(String.valueOf(
							kind).getBytes())))));
			// 서버에 정보 전송
			post(params);
		}
	}

	/**
	 * 클라이언트 목록 검사 결과 전송
	 * 
	 * @param context
	 *            Application{@link Context}
	 */
	public static void reportLists(Context context, int kind,
			ArrayList appNames, ArrayList packageNames, ArrayList appHashes) {
		// Gated on the bit for kind 2 whatever kind is passed, and the status field below is
		// always 2.
		if (isEnabled(2)) {
			List params = buildParams(context);

			// If all three lists are null, only the common fields and the status go out; otherwise
			// all three list fields are sent.
			if (appNames != null || packageNames != null || appHashes != null) {
				// A missing list is sent as an empty one.
				if (appNames == null) appNames = new ArrayList();
				if (packageNames == null) packageNames = new ArrayList();
				if (appHashes == null) appHashes = new ArrayList();
				StringBuilder sb = new StringBuilder();
				String encodedData = null;
				String tempStr = null;

				/******* first list ********/
				for (String pkgName : (ArrayList<String>) appNames) {
					// Each entry gets a trailing "^", so ["a", "b"] gives "a^b^" and an empty list
					// gives "".
					sb.append(pkgName + "^");
				}
				// UTF-8 encoding, XOR, base64 encoding
				try {
					// Unlike the other two lists, this one is URL-encoded before XOR as well as
					// after.
					tempStr = URLEncoder.encode(sb.toString(), "utf-8");
					encodedData = new String(Base64Codec.encode(XorCipher
							.xor(tempStr.getBytes())));
					encodedData = URLEncoder.encode(encodedData, "utf-8");
				} catch (UnsupportedEncodingException e) {
				}
				params.add(new BasicNameValuePair(Strings.getString(54),
						encodedData));

				/******* second list ********/
				sb = new StringBuilder();
				for (String pkgName : (ArrayList<String>) packageNames) {
					sb.append(pkgName + "^");
				}
				// XOR, base 64 encoding
				encodedData = new String(Base64Codec.encode(XorCipher.xor(sb
						.toString().getBytes())));
				try {
					encodedData = URLEncoder.encode(encodedData, "utf-8");
					params.add(new BasicNameValuePair(Strings.getString(55),
							encodedData));
				} catch (UnsupportedEncodingException e) {
					params.add(new BasicNameValuePair(Strings.getString(55),
							encodedData));
				}

				/******* third list ********/
				sb = new StringBuilder();
				for (String pkgName : (ArrayList<String>) appHashes) {
					sb.append(pkgName + "^");
				}
				// XOR, base 64 encoding
				encodedData = new String(Base64Codec.encode(XorCipher.xor(sb
						.toString().getBytes())));
				try {
					encodedData = URLEncoder.encode(encodedData, "utf-8");
					params.add(new BasicNameValuePair(Strings.getString(56),
							encodedData));
				} catch (UnsupportedEncodingException e) {
					params.add(new BasicNameValuePair(Strings.getString(56),
							encodedData));
				}
			}

			// litmus list status
			String tempStr = new String(Base64Codec.encode(XorCipher.xor(String
					.valueOf(2).getBytes())));
			try {
				tempStr = URLEncoder.encode(tempStr, "utf-8");
				params.add(new BasicNameValuePair(Strings.getString(57),
						tempStr));
			} catch (UnsupportedEncodingException e) {
				params.add(new BasicNameValuePair(Strings.getString(57),
						tempStr));
			}

			// 서버에 정보 전송
			post(params);
		}
	}

	/**
	 * Application ID를 설정한다.
	 * 
	 * @param appId
	 *            Application ID 값
	 */
	public static void setAppId(String appId) {
		ReportSender.appId = appId;
		dirty = true;
	}

	/**
	 * 해당 메시지 종류의 보고가 enabledMask에서 활성화되어 있는지 확인한다.
	 * 
	 * @param kind
	 *            메시지 종류
	 * @return 활성화 여부
	 */
	private static boolean isEnabled(int kind) {
		// With no channel, app ID or sequence set, dirty is cleared, so only a nonzero fieldMask
		// can let a report through.
		if (channel == null && appId == null && sequence < 0) {
			channel = null;
			appId = null;
			sequence = -1;
			dirty = false;
		}

		// Each kind maps to one Log_Func_Opt bit in enabledMask; kinds 6 and 7 share a bit, and
		// any other kind returns false. For example, with only OPT_CHECK_ROOT set, kind 1 is sent
		// and kind 2 is not.
		if (fieldMask != 0 || dirty) {
			if (kind == 1) {
				if ((enabledMask & Litmus.Log_Func_Opt.OPT_CHECK_ROOT) > 0) {
					return true;
				} else {
					return false;
				}
			} else if (kind == 2) {
				if ((enabledMask & Litmus.Log_Func_Opt.OPT_CHECK_CHEAT) > 0) {
					return true;
				} else {
					return false;
				}
			} else if (kind == 3) {
				if ((enabledMask & Litmus.Log_Func_Opt.OPT_CHECK_AVD) > 0) {
					return true;
				} else {
					return false;
				}
			} else if (kind == 4) {
				if ((enabledMask & Litmus.Log_Func_Opt.OPT_CHECK_ADB) > 0) {
					return true;
				} else {
					return false;
				}
			} else if (kind == 5) {
				if ((enabledMask & Litmus.Log_Func_Opt.OPT_CHECK_BLUESTACKS) > 0) {
					return true;
				} else {
					return false;
				}
			} else if (kind == 6
					|| kind == 7) {
				if ((enabledMask & Litmus.Log_Func_Opt.OPT_CHECK_MOBIZEN) > 0) {
					return true;
				} else {
					return false;
				}
			} else if (kind == 8) {
				if ((enabledMask & Litmus.Log_Func_Opt.OPT_CHECK_INTEG) > 0) {
					return true;
				} else {
					return false;
				}
			}
		}
		return false;
	}

	/**
	 * Parameter를 서버로 전송한다.
	 * 
	 * @param params
	 *            전송할 Parameter 목록
	 * @return 응답 entity 수신 여부
	 */
	private static boolean post(List params) {
		boolean success = false;

		// A new client is created for each call; its connection manager is shut down in finally on
		// every path.
		HttpClient httpclient = new DefaultHttpClient();
		// Send data
		HttpPost httppost = new HttpPost(Strings.getString(45));
		// With Expect: 100-continue disabled, the body is sent with the request instead of after
		// an interim server reply.
		httpclient.getParams().setParameter(
				CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
		httpclient.getParams()
				.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 3 * 1000);
		httpclient.getParams()
				.setParameter(CoreConnectionPNames.SO_TIMEOUT, 3 * 1000);

		try {
			// UrlEncodedFormEntity percent-encodes the values again, so values already URL-encoded
			// in buildParams arrive double-encoded, with "%" sent as "%25".
			httppost.setEntity(new UrlEncodedFormEntity(params));

			// Execute HTTP Post Request
			HttpResponse response = httpclient.execute(httppost);
			HttpEntity resEntity = response.getEntity();

			// Success means only that a response entity came back; the status code is not checked.
			if (resEntity != null) {
				success = true;
			}
		} catch (UnsupportedEncodingException e) {
		} catch (ClientProtocolException e) {
		} catch (IOException e) {
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
		return success;
	}

	/**
	 * Application 이름을 알아낸다.
	 * 
	 * @param context
	 *            Application{@link Context}
	 * @return Application 이름
	 */
	private static String getAppName(Context context) {
		String appName = null;
		PackageManager pkgMgr;
		ApplicationInfo appInfo;

		pkgMgr = context.getPackageManager();
		if (pkgMgr != null) {
			appInfo = context.getApplicationInfo();
			if (appInfo != null) {
				// Returns null when either the package manager or the application info is missing.
				appName = appInfo.loadLabel(pkgMgr).toString();
			}
		}
		return appName;
	}

	/**
	 * Litmus 검사 결과 전송 시 포함할 항목 설정값
	 * 
	 * @param mask
	 *            항목 mask
	 */
	public static void setFieldMask(long mask) {
		// Does not set dirty, but a nonzero mask by itself lets isEnabled pass its first check.
		ReportSender.fieldMask = mask;
	}

	/**
	 * Set the channel ID
	 * 
	 * @param channel
	 *            channel ID
	 */
	public static void setChannel(String channel) {
		ReportSender.channel = channel;
		dirty = true;
	}

	/**
	 * Device ID와 Android ID의 SHA-256 해시값을 16진수 문자열로 구한다.
	 */
	private static String getDeviceHash(Context context) {
		String deviceId;
		String androidId;
		String source = null;

		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		// getDeviceId needs the READ_PHONE_STATE permission and throws SecurityException without
		// it.
		deviceId = tm.getDeviceId();
		androidId = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);

		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("SHA-256");
			// A null device ID or Android ID is appended as the text "null", so a hash is still
			// produced, e.g. from "nullabc" when only the Android ID "abc" is known.
			source = new StringBuilder(String.valueOf(deviceId)).append(
					androidId).toString();
			byte[] sourceBytes = source.getBytes();
			byte[] res = md.digest(sourceBytes);
			BigInteger big = new BigInteger(1, res);
			// %064x pads with leading zeros, so the hex string is always 64 characters.
			return String.format("%064x", big);
		} catch (NoSuchAlgorithmException e) {
			// A null result makes buildParams send the asterisk placeholder.
			return null;
		}
	}

	/**
	 * 활성화할 메시지
	 * 
	 * @param mask
	 *            메시지 mask
	 */
	public static void setEnabledMask(long mask) {
		// Does not touch dirty; it only selects which kinds isEnabled lets through.
		ReportSender.enabledMask = mask;
	}
}
