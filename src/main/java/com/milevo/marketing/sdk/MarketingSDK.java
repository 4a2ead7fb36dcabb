/*
 * Records install referrers, user keys and purchases by posting them to a backend over HTTP, and
 * reports the outcomes through ApiCallback. Each public call on the shared instance creates an
 * ApiRequestor. The requestor builds form data, appends the device ID and package name, encrypts
 * the result and posts it on a new thread, and the outcome code returns in a Message to a
 * main-thread Handler. Referrer and user-key sends happen once, tracked by flags kept in
 * SharedPreferenceManager. Purchase logs that fail are stored by order number and resent, three at
 * most, on each init.
 */
package com.milevo.marketing.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Currency;
import java.util.Map;

import org.json.JSONObject;

public class MarketingSDK {

	/**
	 * Created lazily by getInstance; the constructor is private, so callers share this one object
	 * and its cached device ID and package name.
	 */
	private static MarketingSDK marketingSDK = null;

	private static final String API_URL_REFERRER = "http://api.sdk-backend.example/marketing/saveReferer.json";

	private static final String API_URL_BILLING = "http://api.sdk-backend.example/marketing/savePurchaseLog.json";
	
	private static final String API_URL_CHECK_USERTYPE  = "http://api.sdk-backend.example/marketing/isChnlMbr.json";

	private static final String MILEVO_REFERRER_IDENTIFIER = "issue_TS";

	public final static int RESULTCODE_OK = 0;
	private String deviceId;
	private String packageName;

	private MarketingSDK() {
	}

	public static MarketingSDK getInstance() {
		if (marketingSDK == null) {
			marketingSDK = new MarketingSDK();
		}

		return marketingSDK;
	}

	/**
	 * Computed once through DeviceInfoUtil and then cached, so later calls return the first value
	 * even when passed a different context.
	 */
	public String getDeviceID(Context context) {
		if (deviceId == null) {
			deviceId = DeviceInfoUtil.getEncryptMacAddress(context, true);
		}
		return deviceId;
	}

	public String getReferrer(Context context) {
		return SharedPreferenceManager.getReferrerString(context);
	}

	/**
	 * Stores the referrer before delegating so the user-key request can read it; this overload
	 * does not send the referrer itself, only the user key and pending purchase logs.
	 */
	public void init(Context context, String referrerStr, String userKey, boolean printDebugLog){
		SharedPreferenceManager.putReferrerString(context, referrerStr);
		init(context, userKey, printDebugLog);
	}

	/**
	 * Send Referrer and purchase_log
	 * Referrer와 purchase_log를 전송한다.
	 *
	 * @param context
	 * @param printDebugLog
	 */
	public void init(Context context, boolean printDebugLog) {

		// Set first so the logging done by the requests below follows the flag.
		SDKLog.logger().setPrintLog(printDebugLog);

		// No callback is given, so a referrer result only updates the reported flag in the
		// handler.
		ApiRequestor apiRequestor = new ApiRequestor(null, context);
		apiRequestor.sendReferrerRequestor();
		
		reSendFailedPurchaseLog(context);

	}

	/**
	 * Send Referrer with user_key and purchase_log
	 * USER KEY를 포함하여 전송한다.
	 * @param context
	 * @param userKey
	 * @param printDebugLog
	 */
	public void init(Context context, String userKey, boolean printDebugLog) {

		SDKLog.logger().setPrintLog(printDebugLog);

		saveUserKey(context, userKey);
		
		reSendFailedPurchaseLog(context);

	}

	/*
	 * 네트워크, 결제 오류등의 문제로 전송되지 못한 purchaseLog를 재전송한다.
	 * 한번의 초기화 실행시 최대 3개의 purchase_log를 전송한다.
	 */
	private void reSendFailedPurchaseLog(Context context){
		// Counts sends so at most three stored logs go out per call; HashMap iteration order
		// decides which three, and the rest wait for a later init.
		int retryCount = 0;
		Map<String, String> purchaseLogMap = SharedPreferenceManager.getUnsentPurchaseLog(context);
		for (Map.Entry<String, ?> pair : purchaseLogMap.entrySet()) {
			SDKLog.logger().d("[Retry Payment Info] " + pair.getKey() + " ==> " + pair.getValue().toString());
			ApiRequestor apiRequestor = new ApiRequestor(null, context);
			// The stored value is already the form string, so it is sent as is; the map key is the
			// order number, which lets the response remove or re-store the same entry.
			apiRequestor.sendPurchaseLog(pair.getValue().toString(), pair.getKey());
			if(++retryCount >= 3)
			{
				break;
			}
		}
	}

	/**
	 * Send Referrer with user_key
	 * USER KEY를 포함하여 전송한다.
	 * @param context
	 * @param userKey
	 */
	public void saveUserKey(Context context, String userKey) {
		ApiRequestor apiRequestor = new ApiRequestor(null, context);
		apiRequestor.sendUserKeyRequestor(userKey);
	}

	public void savePurchaseLog(Context context, ApiCallback apiCallback, String userKey, String itemCode, String itemName, double price,  Currency currency, String orderNo, long purchaseTime) {

		// Checks run in this order, and the first failure is returned synchronously on the
		// caller's thread with no request; an empty userKey with a null currency yields only 1100.
		// A price or purchaseTime of exactly zero counts as missing, and apiCallback must be
		// non-null on these paths.
		ApiResult apiResult;

		if (userKey == null || userKey.length() == 0) {
			apiResult = new ApiResult(1100);
			apiCallback.onApiResult(apiResult);
		} else if (itemCode == null || itemCode.length() == 0) {
			apiResult = new ApiResult(1101);
			apiCallback.onApiResult(apiResult);
		} else if (orderNo == null || orderNo.length() == 0) {
			apiResult = new ApiResult(1104);
			apiCallback.onApiResult(apiResult);
		} else if(currency == null) {
			apiResult = new ApiResult(1103);
			apiCallback.onApiResult(apiResult);
		} else if(price == 0) {
			apiResult = new ApiResult(1102);
			apiCallback.onApiResult(apiResult);
		} else if(purchaseTime == 0) {
			apiResult = new ApiResult(1105);
			apiCallback.onApiResult(apiResult);
		} else {
			// Only fully valid purchases reach the network, and their result arrives later on the
			// main thread.
			ApiRequestor apiRequestor = new ApiRequestor(apiCallback, context);
			apiRequestor.sendPurchaseLog(userKey, itemCode, itemName, price, currency, orderNo, purchaseTime);
		}
	}
	
	/**
	 * The answer comes back through apiCallback, with isCampaignUser set when the server's result
	 * field is true.
	 */
	public void chcekCampaignUser(Context context, ApiCallback apiCallback) {
	
		ApiRequestor apiRequestor = new ApiRequestor(apiCallback, context);
		apiRequestor.sendCheckCampaignUser();
	}

	private String getPackageName(Context context) {
		if(packageName == null)
			packageName = context.getPackageName();

		return packageName;
	}

	/**
	 * Handles one request: the two flags tell the shared handler which stored report flag to set
	 * on success, so each instance is used for a single send.
	 */
	private class ApiRequestor {

		Context context;
		ApiCallback apiCallback;
		boolean referrerRequest = false;
		boolean userKeyRequest = false;

		public ApiRequestor(ApiCallback apiCallback, Context context) {
			this.apiCallback = apiCallback;
			this.context = context;
		}

		public void sendReferrerRequest(String referrerStr) {

			referrerRequest = true;
			sendHttpRequest(API_URL_REFERRER, "referer=" + referrerStr, null);

		}

		public void sendUserKeyRequest(String referrerStr, String userKey) {

			userKeyRequest = true;
			sendHttpRequest(API_URL_REFERRER, "referer=" + referrerStr + "&userKey=" + userKey, null);

		}

		/**
		 * Sends the stored referrer only if it contains the identifier constant and was not
		 * reported yet; a referrer without it is never sent, whatever the flag says. With no
		 * referrer stored but the flag set, the already-sent branch is taken.
		 */
		public void sendReferrerRequestor() {

			boolean reported = SharedPreferenceManager.getReferrerReported(context);
			String referrerStr = SharedPreferenceManager.getReferrerString(context);

			SDKLog.logger().d("[Referrer] " + referrerStr);
			SDKLog.logger().d("[Referrer Reported] " + reported);

			if (referrerStr != null && !referrerStr.contains(MILEVO_REFERRER_IDENTIFIER)) {
				SDKLog.logger().inform("referrer format mismatch!!");
			} else if (!reported && referrerStr != null) {
				SDKLog.logger().inform("send referrer info!!");
				sendReferrerRequest(referrerStr);
			} else if (reported) {
				SDKLog.logger().i("already sent referrer info!!!!");
			} else if (referrerStr == null) {
				SDKLog.logger().i("referrer is null!!!!");
			}
		}

		public void sendUserKeyRequestor(String userKey) {

			boolean reported = SharedPreferenceManager.getUserKeyReported(context);
			String referrerStr = SharedPreferenceManager.getReferrerString(context);


			// All three conditions must hold; with a key present, no referrer stored and nothing
			// reported, no branch matches and nothing is sent or logged.
			if (!reported && userKey != null && referrerStr != null) {
				SDKLog.logger().inform("send userKey info!!");
				sendUserKeyRequest(referrerStr, userKey);
			} else if (reported) {
				SDKLog.logger().i("already sent userkey info!!!!");
			} else if (userKey == null) {
				SDKLog.logger().i("userkey is null!!!!");
			}
		}

		@SuppressLint("DefaultLocale")
		public void sendPurchaseLog(String userKey, String itemCode, String itemName, double price, Currency currency, String orderNo, long purchaseTime) {

			// price goes through %f, so 1.5 becomes 1.500000, using the default locale's decimal
			// separator.
			String postData = String.format(
					"itemCode=%s&itemName=%s&price=%f&orderNo=%s&userKey=%s&purchaseTime=%d&currency=%s",
					itemCode, itemName, price, orderNo, userKey, purchaseTime, currency.getCurrencyCode());
			
			// This formatted string, not the final request body, is what is stored on failure, so
			// a resend appends the device ID and package name again.
			sendPurchaseLog(postData , orderNo);
		}
		
		public void sendPurchaseLog(String postData, String orderNo) {

			sendHttpRequest(API_URL_BILLING, postData , orderNo);
		}
		
		public void sendCheckCampaignUser() {

			// Empty data makes sendHttpRequest send only deviceId and packageName.
			sendHttpRequest(API_URL_CHECK_USERTYPE, "", null);
		}
		

		/*
		 * http request handler
		 */
		@SuppressLint("HandlerLeak") Handler httpHandler = new Handler(Looper.getMainLooper())
		{
			// Runs on the main thread. arg1 holds either the server's JSON code or a local code
			// (1000 for a timeout, 1001 for a non-200 HTTP status, 1900 for any other failure), so
			// it equals 200 only when the server's JSON said 200.
			@Override
			public void handleMessage (Message reqMsg)
			{
				String message = (String) reqMsg.obj;
				int code = reqMsg.arg1;

				if (code == HttpURLConnection.HTTP_OK) {

					// Each requestor sets at most one flag, so a 200 marks only the report this
					// requestor sent; purchase and campaign requests set neither.
					if (referrerRequest) {
						SharedPreferenceManager.putReferrerReported(context, true);
					} else if (userKeyRequest) {
						SharedPreferenceManager.putUserKeyReported(context, true);
					}
				}

				// Referrer and user-key requests have no callback, so their results stop here.
				if (apiCallback != null) {ApiResult apiResult;

					if (message != null) {
						apiResult = new ApiResult(code, message);
					} else {
						apiResult = new ApiResult(code);
					}

					/* arg2 가 1이면 캠페인 유저이다. */
					if(reqMsg.arg2 == 1 ){
						apiResult.setIsCampaignUser(true);
					}

					apiCallback.onApiResult(apiResult);
				}
			}

		};

		/**
		 * Runs the request on a new thread so the caller never blocks. The Message is obtained
		 * first so every exit path, success or exception, can fill in arg1 and send it. orderNo is
		 * non-null only for purchase logs, and it turns on their store-or-remove handling.
		 */
		private void sendHttpRequest(final String apiURL, final String postData, final String orderNo) {

			new Thread() {

				public void run() {
					Message reqMsg = httpHandler.obtainMessage();
					HttpURLConnection conn = null;
					OutputStream os = null;
					BufferedWriter writer = null;
					BufferedReader reader = null;

					try {
						//송신할 postData string 구성.
						String requestData = null;
						// For example, "referer=abc" becomes
						// "referer=abc&deviceId=D&packageName=P"; empty data has no leading
						// ampersand.
						if ( postData!=null && postData.length()>0 ) {
							requestData = postData + "&deviceId=" + getDeviceID(context) + "&packageName=" + getPackageName(context);
						}
						else{
							requestData = "deviceId=" + getDeviceID(context) + "&packageName=" + getPackageName(context);
						}
						// The whole form string is sent as the single param field after
						// AESUtil.encrypt.
						String encryptedParam = "param="+AESUtil.encrypt(requestData); //AES encryption
						SDKLog.logger().d("Plain : " + requestData);
						SDKLog.logger().d("Encrypt : " + encryptedParam);

						URL url = new URL(apiURL);
						SDKLog.logger().d(url.toString());

						conn = (HttpURLConnection) url.openConnection();
						conn.setReadTimeout(10 * 1000);
						conn.setConnectTimeout(10 * 1000);
						conn.setRequestMethod("POST");
						conn.setDoOutput(true);
						conn.setDoInput(true);
						// Redirects are not followed, so a 3xx answer takes the non-200 path
						// below.
						conn.setInstanceFollowRedirects(false);

						os = conn.getOutputStream();
						writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
						writer.write(encryptedParam);
						writer.flush();
						// The body is written and closed before getResponseCode, which is where
						// the request is sent and the reply is read.
						writer.close(); //리소스 해제
						os.close();

						// A non-200 HTTP status is reported as 1001, and the purchase log stays
						// stored for a retry.
						if (HttpURLConnection.HTTP_OK != conn.getResponseCode()) {
							reqMsg.arg1 = 1001;
							if (orderNo != null) {
								SharedPreferenceManager.putPurchaseLog(context, orderNo, postData);
							}
						} else {
							StringBuilder response = new StringBuilder();
							String line = null;
							reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
							while ((line = reader.readLine()) != null) {
								response.append(line + "\n");
							}

							SDKLog.logger().d("Response : " + response.toString());
							// The body must be JSON with code and message fields; bad JSON or a
							// missing field throws and falls to the 1900 branch, which also stores
							// the purchase log.
							JSONObject jsonResponse = new JSONObject(response.toString());

							reqMsg.arg1 = jsonResponse.getInt("code");
							reqMsg.obj = jsonResponse.getString("message");

							if (orderNo != null) {
								// Only a JSON code of 200 clears the stored log; any other code
								// stores it again under the same key, overwriting the earlier
								// copy.
								if (jsonResponse.getInt("code") == HttpURLConnection.HTTP_OK) {
									SharedPreferenceManager.removeUnsentPurchaseLog(context, orderNo);
								} else {
									SharedPreferenceManager.putPurchaseLog(context, orderNo, postData);
								}
							}

							/* arg2 에는 해당 유져가 본사 캠페인 유져인경우 값을 추가 */
							if(apiURL.equals(API_URL_CHECK_USERTYPE)){
								reqMsg.arg2 = jsonResponse.getBoolean("result")?1:0;
							}

						}
						httpHandler.sendMessage(reqMsg);
					} catch (SocketTimeoutException e) {
						// Raised when the 10-second connect or read limit runs out.
						reqMsg.arg1 = 1000;
						if (orderNo != null) {
							SharedPreferenceManager.putPurchaseLog(context, orderNo, postData);
						}
						httpHandler.sendMessage(reqMsg);
					} catch (Exception e) {
						reqMsg.arg1 = 1900;
						if (orderNo != null) {
							SharedPreferenceManager.putPurchaseLog(context, orderNo, postData);
						}
						httpHandler.sendMessage(reqMsg);
					} finally {
						try {
							if (reader != null) {
								reader.close();
							}
						} catch (IOException e) {
							reqMsg.arg1 = 1900;
							httpHandler.sendMessage(reqMsg);
						}
						if (conn != null)
						{
							conn.disconnect();
						}
					}
				}
			}.start();
		}
	}
}
