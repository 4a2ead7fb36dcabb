package com.nhn.nni.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.nhn.nni.Logger;
import com.nhn.nni.NNIConstant;
import com.nhn.nni.NNIProtocol;
import com.nhn.nni.library.PermissionManager;
import com.nhn.nni.library.RsaCrypto;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * NNI 통신에 필요한 req packet 생성 class
 *
 */
public class NNIRequestApi {
	
	// NNI 카테고리 id
	private static final int CATEGORY_ID = 0;
	
	/**
	 * 기기의 국가코드를 담아 Lookup 서버 접속을 요청한다.
	 */
	public static int connectLookupServer() throws JSONException {
		// Each request draws a new transaction id from NNIProtocol.getTransId(); methods that
		// return it hand the same value back so the caller can tie a reply to this request.
		JSONObject jsonParam = new JSONObject();
		// set command
		jsonParam.put("command", 3400);
		// set transaction id
		int transId = NNIProtocol.getTransId();
		jsonParam.put("transid", transId);
		
		// 기기의 국가코드. 알 수 없으면 "--"
		JSONArray jsonArray = new JSONArray();
		PermissionManager.OperatorWrapper operatorWrapper = PermissionManager.OperatorWrapper.getInstance(NNINetworkController.getInstance().getServiceContext());
		// A negative country code means unknown, so the string "--" is sent instead of a number.
		// The parameter slot can therefore hold either an int or a string.
		if (operatorWrapper.getCountryCode() >= 0) {
			jsonArray.put(operatorWrapper.getCountryCode());
		} else {
			jsonArray.put("--");
		}

		// set parameter
		jsonParam.put("parameter", jsonArray);
		NNINetworkController networkCtrl = NNINetworkController.getInstance();
		Logger.i("NNIRequestApi.connectLookupServer(): " + jsonParam);
		networkCtrl.connectLookupServer(jsonParam);
		return transId;
	}
	
	/**
	 * 네트워크 방식, 통신사 정보, sdk 버젼, 앱 이름을 담아 NPush 서버 접속을 요청한다.
	 */
	public static int connectNPushServer() throws JSONException {
		JSONObject jsonParam = new JSONObject();
		// set command
		jsonParam.put("command", 3585);
		// set transaction id
		int transId = NNIProtocol.getTransId();
		jsonParam.put("transid", transId);
		
		
		JSONArray jsonArray = new JSONArray();
		// service code
		jsonArray.put(1);
		// device type
		jsonArray.put(2);
		// nni version
		jsonArray.put(200);
		// 이동통신망, wifi 방식 체크.
		ConnectivityManager cm = (ConnectivityManager) NNINetworkController.getInstance().getServiceContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		if ( networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI ) {
			// wifi일때 1로 세팅.
			jsonArray.put(1);
			
		} else {
			// 그 외 0
			jsonArray.put(0);
		}
		
		PermissionManager.OperatorWrapper operatorWrapper = PermissionManager.OperatorWrapper.getInstance(NNINetworkController.getInstance().getServiceContext());
		// 국가코드;통신사코드;네트워크타입. 알 수 없으면 "--"
		if (operatorWrapper.getCountryCode() >= 0) {
			// The three operator values are joined with semicolons in this order:
			// country;operator;network type. Only the country code is checked; the operator code
			// and network type are sent as they are.
			String data = operatorWrapper.getCountryCode() + ";" + operatorWrapper.getOperatorCode() + ";"
					+ operatorWrapper.getNetworkType();
			jsonArray.put(data);
		} else {
			jsonArray.put("--");
		}
		
		// client sdk 버젼
		jsonArray.put(NNIConstant.VERSION_NAME);
		// client application package name 의 마지막 부분
		String packageName = NNINetworkController.getInstance().getServiceContext().getPackageName();
		// lastIndexOf gives -1 when there is no dot, so index becomes 0 and the whole package name
		// is sent. For "a.b.myapp" it sends "myapp".
		int index = packageName.lastIndexOf(".") + 1;
		String appName = packageName.substring(index);
		jsonArray.put(appName);

		jsonParam.put("parameter", jsonArray);
		Logger.i("NNIRequestApi.connectNPushServer(): " + jsonParam);
		NNINetworkController.getInstance().connectNPushServer(jsonParam);
		return transId;
	}
	
	/**
	 * RSA key를 생성한 후 공개키 정보를 server 로 전송한다.
	 */
	public static void sessionKeyExchange() throws JSONException {
		JSONObject jsonParam = new JSONObject();
		// set command
		jsonParam.put("command", 3595);
		// set transaction id
		int transId = NNIProtocol.getTransId();
		jsonParam.put("transid", transId);
		
		// A key creation failure is only logged. The modulus, exponent and radix below are still
		// read from RsaCrypto and sent.
		try {
			RsaCrypto.getInstance().createKey();
		} catch (Exception e) {
			Logger.e(e);
		}
		
		jsonParam.put("mod", RsaCrypto.getInstance().getPublicKeyModulus());
		jsonParam.put("exp", RsaCrypto.getInstance().getPublicKeyExponent());
		jsonParam.put("radix", RsaCrypto.getInstance().getStringRadix());

		Logger.i("NNIRequestApi.sessionKeyExchange(): " + jsonParam);
		NNINetworkController.getInstance().requestApi(jsonParam);
	}
	
	/**
	 * 새로운 세션키를 사용하도록 server 에 요청한다.
	 */
	public static void useNewSessionKey() throws JSONException {
		JSONObject jsonParam = new JSONObject();
		// set command
		jsonParam.put("command", 3566);
		// set transaction id
		int transId = NNIProtocol.getTransId();
		jsonParam.put("transid", transId);
		
		Logger.i("NNIRequestApi.useNewSessionKey(): " + jsonParam);
		NNINetworkController.getInstance().requestApi(jsonParam);
	}
	
	/**
	 * 아직 구독되지 않은 모든 서비스를 구독하게 하는 api
	 * @throws JSONException
	 */
	public static void subscribeAllService() throws JSONException {
		JSONObject jsonParam = new JSONObject();
		// set command
		jsonParam.put("command", 3587);
		// set transaction id
		int transId = NNIProtocol.getTransId();
		jsonParam.put("transid", transId);
		
		JSONArray jsonArray = new JSONArray();
		// service code
		jsonArray.put(1);
		// device type
		jsonArray.put(2);
		// nni version
		jsonArray.put(200);
		// connection id
		if ( NNIConnectedData.getInstance().getConnectionId() == null || NNIConnectedData.getInstance().getConnectionId().length() == 0 ) {
			return;
		}
		
		jsonArray.put(NNIConnectedData.getInstance().getConnectionId());
		// enc_sub_srcs // sub srcs 2차원 배열 구조.
		JSONArray subSrcArray = new JSONArray();
		int servicesLength = 0;
		for ( NNIConnectedData.SubscribeInfo info : NNIConnectedData.getInstance().getSubscribeMap().values() ) {
			// Only type 0 entries not yet marked are sent. Each one is tagged with this
			// transaction id and marked success as soon as it is added, before any reply, so a
			// later call will not send it again.
			if ( info.getType() == 0 && info.isSuccess() == false ) {
				JSONArray subSrcItemArray = new JSONArray();
				// target id
				subSrcItemArray.put(info.getTargetId());
				// nss_srvc_id;
				subSrcItemArray.put(info.getServiceId());
				// 항상 0
				subSrcItemArray.put(0);
				subSrcArray.put(subSrcItemArray);
				
				info.setTransId(transId);
				info.setSuccess(true);
				servicesLength++;
			}
		}
		jsonArray.put(subSrcArray);
		// With no pending entries nothing is sent, although a transaction id was already taken.
		if ( servicesLength != 0 ) {
			// report time
			jsonArray.put(System.currentTimeMillis());
			// 단말 정보 + client application package name
			String packageName = NNINetworkController.getInstance().getServiceContext().getPackageName();
			String extra = android.os.Build.MODEL + ";" + android.os.Build.MANUFACTURER + ";" 
					+ android.os.Build.DISPLAY+ ";" + android.os.Build.VERSION.SDK_INT + ";" + packageName;
			jsonArray.put(extra);
			jsonParam.put("parameter", jsonArray);
			
			Logger.i("NNIRequestApi.subscribeAllService(): " + jsonParam);
			// The controller's preparedPackets are cleared just before the subscribe request goes
			// out.
			NNINetworkController.getInstance().preparedPackets.clear();
			NNINetworkController.getInstance().requestApi(jsonParam);
		}
	}
	
	/**
	 * 구독 해제 api
	 * @throws JSONException
	 */
	public static void unsubscribeAllService() throws JSONException {
		JSONObject jsonParam = new JSONObject();
		// set command
		jsonParam.put("command", 3588);
		// set transaction id
		int transId = NNIProtocol.getTransId();
		jsonParam.put("transid", transId);
		
		JSONArray jsonArray = new JSONArray();
		// service code
		jsonArray.put(1);
		// device type
		jsonArray.put(2);
		// nni version
		jsonArray.put(200);
		// connection id
		if ( NNIConnectedData.getInstance().getConnectionId() == null || NNIConnectedData.getInstance().getConnectionId().length() == 0 ) {
			return;
		}
		
		jsonArray.put(NNIConnectedData.getInstance().getConnectionId());
		// enc_sub_srcs // sub srcs 2차원 배열 구조.
		JSONArray subSrcArray = new JSONArray();
		int servicesLength = 0;
		for ( NNIConnectedData.SubscribeInfo info : NNIConnectedData.getInstance().getSubscribeMap().values() ) {
			// Unlike subscribe, entries are not marked success here. Every pending type 1 entry is
			// sent again on each call until its flag is changed elsewhere.
			if ( info.getType() == 1 && info.isSuccess() == false ) {
				JSONArray subSrcItemArray = new JSONArray();
				// target id
				subSrcItemArray.put(info.getTargetId());
				// nss_srvc_id;
				subSrcItemArray.put(info.getServiceId());
				// 항상 0
				subSrcItemArray.put(0);
				subSrcArray.put(subSrcItemArray);
				
				info.setTransId(transId);
				servicesLength++;
			}
		}
		jsonArray.put(subSrcArray);
		if ( servicesLength != 0 ) {
			jsonParam.put("parameter", jsonArray);
			Logger.i("NNIRequestApi.unsubscribeAllService(): " + jsonParam);
			NNINetworkController.getInstance().requestApi(jsonParam);
		}
	}
	
	/**
	 * 헬스체크 응답 (NPush)
	 */
	public static int responseHealthCheck() throws JSONException {
		JSONObject jsonParam = new JSONObject();
		// set command
		jsonParam.put("command", 34896);
		// set transaction id
		int transId = NNIProtocol.getTransId();
		jsonParam.put("transid", transId);
		
		NNINetworkController networkCtrl = NNINetworkController.getInstance();
		networkCtrl.requestApi(jsonParam);
		return transId;
	}
	
	/**
	 * client 헬스체크 요청.
	 */
	public static int requestClientHealthCheck() throws JSONException {
		JSONObject jsonParam = new JSONObject();
		// set command
		jsonParam.put("command", 2129);
		// set transaction id
		int transId = NNIProtocol.getTransId();
		jsonParam.put("transid", transId);
		
		NNINetworkController networkCtrl = NNINetworkController.getInstance();
		Logger.i("NNIRequestApi.requestClientHealthCheck(): " + jsonParam);
		networkCtrl.requestApi(jsonParam);
		return transId;
	}
	
	/**
	 * 푸시 이벤트 수신 확인 응답 (NPush)
	 */
	public static int responseNotiPushEvent ( String eventId, String serviceId, int categoryId, String targetId ) throws JSONException {
		JSONObject jsonParam = new JSONObject();
		// set command
		jsonParam.put("command", 36357);
		// set transaction id
		int transId = NNIProtocol.getTransId();
		jsonParam.put("transid", transId);

		JSONArray jsonArray = new JSONArray();
		// 항상 1로 세팅.
		jsonArray.put(1);
		// event id
		jsonArray.put(eventId);
		// service id
		jsonArray.put(serviceId);
		// category id
		jsonArray.put(categoryId);
		// target id
		jsonArray.put(targetId);
		jsonParam.put("parameter", jsonArray);
		NNINetworkController networkCtrl = NNINetworkController.getInstance();
		networkCtrl.requestApi(jsonParam);
		return transId;
	}
}
