package com.nhn.nni.network;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.nhn.nni.Logger;
import com.nhn.nni.NNIConstant;
import com.nhn.nni.NNIIntent;
import com.nhn.nni.NNIPreferences;
import com.nhn.nni.library.AesPacket;
import com.nhn.nni.library.PermissionManager;
import com.nhn.nni.library.RsaCrypto;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Nni 전송 프로토콜을 처리하는 핸들러
 */
public class NNIBaseRoutePacket implements NNINetworkController.Routing {
	
	Handler retryHandler = new Handler();

	Runnable retrySubscribe = new Runnable() {
		public void run() {
			subscribeAll();
		}
	};

	Runnable retryUnsubscribe = new Runnable() {
		public void run() {
			unsubscribeAll();
		}
	};

	volatile HashMap<String, String> lastEventIds = new HashMap<String, String>();

	/**
	 * Synchronized so packets are handled one at a time. Every packet is dropped once the
	 * controller reports shutdown.
	 */
	@Override
	public synchronized void onRoutePacket(int commandId, int transId,
			JSONObject json) {
		if (NNINetworkController.getInstance().isShutdown())
			return;

		switch (commandId) {
		case 3401:
			connectNPushServer();
			break;

		case 36353:
			sessionKeyExchange();
			break;

		// The new session key is only used if it decrypted. On failure the code subscribes anyway
		// with the key it already had.
		case 35357:
			if (onSessionKeyExchangeResult(transId, json)) {
				useNewSessionKey();
			} else {
				subscribeProcess();
			}
			break;

		case 36359:
			onUseNewSessionKey(transId, json);
			subscribeProcess();
			break;

		// Each subscribe, unsubscribe, ping and time response drops one wake-lock reference. If
		// release() returns false, the count is restored so it stays in step with the lock.
		case 36355:
			onSubscribeResult(transId, json);

			PermissionManager.WakeLockWrapper wakeLock2 = PermissionManager
					.WakeLockWrapper.getInstance(NNINetworkController
							.getInstance().getServiceContext());
			NNIConstant.wakeLockRefCount.decrementAndGet();

			if (wakeLock2.release() == false)
				NNIConstant.wakeLockRefCount.incrementAndGet();

			break;

		case 36356:
			onUnsubscribeResult(transId, json);

			PermissionManager.WakeLockWrapper wakeLock3 = PermissionManager
					.WakeLockWrapper.getInstance(NNINetworkController
							.getInstance().getServiceContext());
			NNIConstant.wakeLockRefCount.decrementAndGet();

			if (wakeLock3.release() == false)
				NNIConstant.wakeLockRefCount.incrementAndGet();

			break;

		case 3589:
			onNotiPushEvent(transId, json);

			break;
		case 36357:

			// Ping Timeout Timer Reseting
			NNINetworkController.getInstance().resetScheduleCheckClientPingTimer();

			PermissionManager.WakeLockWrapper wakeLock4 = PermissionManager
					.WakeLockWrapper.getInstance(NNINetworkController
							.getInstance().getServiceContext());
			NNIConstant.wakeLockRefCount.decrementAndGet();

			if (wakeLock4.release() == false)
				NNIConstant.wakeLockRefCount.incrementAndGet();

			break;

		// The round-trip time is computed from recvTime and sendTime after the wake lock is
		// handled. This case relies on sendTime having been set when the request went out.
		case 34897:
			NNINetworkController.getInstance().recvTime = System
					.currentTimeMillis();

			PermissionManager.WakeLockWrapper wakeLock5 = PermissionManager
					.WakeLockWrapper.getInstance(NNINetworkController
							.getInstance().getServiceContext());
			NNIConstant.wakeLockRefCount.decrementAndGet();

			if (wakeLock5.release() == false)
				NNIConstant.wakeLockRefCount.incrementAndGet();

			NNINetworkController.getInstance().crsTime = NNINetworkController
					.getInstance().recvTime
					- NNINetworkController.getInstance().sendTime;
			break;

		}

		// 노티 푸시 이벤트는 로그에서 제외한다.
		if (commandId != 3589) {
			// Throws if json is null, after the command has already been handled.
			Logger.i("[Recv] NNIBaseRoutePacket.onRoutePacket commandId: "
					+ commandId + ", json: " + json.toString());
		}
	}

	/**
	 * Method to connect push server. Push 서버에 접속한다.
	 */
	private void connectNPushServer() {
		Context ServiceContext = NNINetworkController.getInstance().getServiceContext();

		NNIPreferences.resetBackoff(ServiceContext);
		NNINetworkController.getInstance().resetConnectNPushServer();
	}

	/**
	 * 서버에 세션키 교환을 요청한다.
	 */
	private void sessionKeyExchange() {
		try {
			NNIRequestApi.sessionKeyExchange();
		} catch (JSONException e) {
			Logger.e(e);
		}
	}

	/**
	 *  새로운 세션키를 받았으니, 사용해라.
	 */
	private void useNewSessionKey() {
		try {
			NNIRequestApi.useNewSessionKey();
		} catch (JSONException e) {
			Logger.e(e);
		}
	}

	/**
	 * Subscribe 프로세스 시작한다.
	 */
	private void subscribeProcess() {
		initSubscribe();
		subscribeAll();

		onNNIConnected();
	}

	/**
	 * Subscribe 하기 전에 미리 저장된 subscribeMap의 초기화를 수행한다.
	 * subscribeMap이 존재할 경우 Subscribe 상태를 false로 만들고 subscribeMap이
	 * 존재하지 않을 경우 문제 발생했으므로 Service를 재시작한다.
	 */
	private void initSubscribe() {
		if (NNIConnectedData.getInstance().getSubscribeMap().isEmpty()) {
			Logger.i("Subscribe ServiceId is not exist, Stop NNI Service");

			NNINetworkController.getInstance().restartService();
		}

		for (NNIConnectedData.SubscribeInfo subscribeInfo : NNIConnectedData.getInstance().getSubscribeMap().values()) {
			subscribeInfo.setSuccess(false);
		}
	}

	/**
	 * 등록되어 있는 모든 Subscribe를 진행한다.
	 */
	private void subscribeAll() {
		try {
			NNIRequestApi.subscribeAllService();
		} catch (JSONException e) {
			Logger.e(e);
		}
	}

	/**
	 * 등록되어 있는 모든 Unsubscribe를 진행한다.
	 */
	private void unsubscribeAll() {
		try {
			NNIRequestApi.unsubscribeAllService();
		} catch (JSONException e) {
			Logger.e(e);
		}
	}

	/**
	 * Nni가 동작 가능해졌을 때 호출되는 함수이다.
	 */
	private void onNNIConnected() {
		NNINetworkController.getInstance().getServiceContext();
	}

	/**
	 * 세션키 교환에 대한 응답결과를 처리한다.
	 * 
	 * @param jsonObj
	 *            json 데이터
	 */
	private boolean onSessionKeyExchangeResult(int transId, JSONObject jsonObj) {
		NNINetworkController.getInstance().getServiceContext();
		boolean ret = true;
		try {
			// 서버로부터 전달받은 key를 디코딩한다.
			String key = jsonObj.getString("key");
			int radix = jsonObj.getInt("radix");
			AesPacket.getInstance().setNewSecretKey(
					RsaCrypto.getInstance().decrypt(key, radix));
		} catch (Exception ex) {
			NNISocketChannel.getInstance().setCurrentNetworkStatus(9); // error in calculating of sessionKey
			ret = false;
		}
		
		return ret;
	}

	/**
	 * 서버에서 encrypted AES key를 복호화할 필요가 없을때 이를 처리한다.
	 * 
	 * @param jsonObj
	 *            json 데이터
	 */
	private void onUseNewSessionKey(int transId, JSONObject jsonObj) {
		AesPacket.getInstance().setAesSecretKey(true);
		NNISocketChannel.getInstance().setCurrentNetworkStatus(9);
	}

	/**
	 * 서버로부터 Subscribe 요청에 대한 응답을 받았을 때, 이를 처리해주는 함수이다. 자세한 내용은 protocol을
	 * 참조하라. 모든 Subscribe 성공 이벤트의 마무리는 이곳에서 처리된다. 또한, 실패에 대한 Event도 이곳에서 처리한다.
	 * 
	 * @param jsonObj
	 *            json 데이터
	 */
	private void onSubscribeResult(int transId, JSONObject jsonObj) {
		Logger.i("NNIBaseRoutePacket.onSubscribeResult(): "
				+ NNINetworkController.getInstance().getCurrentBatteryLevel()+ "onSubscribeResult "
				+ jsonObj.toString());
		
		try {
			JSONArray parameter = jsonObj.getJSONArray("parameter");
			int resultCode = parameter.getInt(0);

			List<NNIConnectedData.SubscribeInfo> SubscribeInfoList = NNIConnectedData.getInstance().getSubscribeInfoListByTransId(transId);

			if (resultCode == 0) {
				for (NNIConnectedData.SubscribeInfo subscribeInfo : SubscribeInfoList) {

					/* 어떤 패키지에서 intent를 보내야 하는지 확인을 위한 로그와 태그 */
					Logger.i( subscribeInfo.getServiceId() + " / "
							+ subscribeInfo.getPackageName() + " / "
							+ subscribeInfo.getTransId());
					subscribeInfo.setSuccess(true);
				}
				NNISocketChannel.getInstance().setCurrentNetworkStatus(7); // connected and success of subscribe.
				
				if (NNIConnectedData.getInstance().getSubscribeMap().size() == 1) {
					Logger.d("SubscribeList == 1, " + "requsetSubscribeBroadcast()");
					NNINetworkController.getInstance().requestSubscribeBroadcast();
				}
			} else if (resultCode != 61){
				// The entries were marked done when they were sent; the retry must send them again.
				for (NNIConnectedData.SubscribeInfo subscribeInfo : SubscribeInfoList) {
					subscribeInfo.setSuccess(false);
				}
				int sec = NNINetworkController.getInstance()
						.getRandomAccessTimeInSec();
				// Removing pending callbacks first keeps repeated failures from stacking several
				// retries.
				retryHandler.removeCallbacks(retrySubscribe);
				retryHandler.postDelayed(retrySubscribe, sec * 1000);
				Logger.d("retry subscribe scheduled after " + sec + " sec");
			}
		} catch (Exception ex) {
			Logger.e(ex);
		}
	}

	/**
	 * 서버로부터 Unsubscribe 요청에 대한 응답을 받았을 때, 이를 처리해주는 함수이다. 자세한 내용은 protocol을
	 * 참조하라. 모든 Unsubscribe 성공 이벤트의 마무리는 이곳에서 처리된다. 또한, 실패에 대한 Event도 이곳에서 처리한다.
	 * 
	 * @param jsonObj
	 *            json 데이터
	 */
	private void onUnsubscribeResult(int transId, JSONObject jsonObj) {

		Logger.i("NNIBaseRoutePacket.onUnsubscribeResult(): " + NNINetworkController.getInstance().getCurrentBatteryLevel() + "onUnSubscribeResult " + jsonObj.toString());

		try {
			JSONArray parameter = jsonObj.getJSONArray("parameter");
			int resultCode = parameter.getInt(0);

			List<NNIConnectedData.SubscribeInfo> SubscribeInfoList = NNIConnectedData
					.getInstance().getSubscribeInfoListByTransId(transId);

			// Successful entries are removed from the map. Once none are left, the service
			// restarts. A failure reschedules a single unsubscribe retry.
			if (resultCode == 0) {
				for (NNIConnectedData.SubscribeInfo subscribeInfo : SubscribeInfoList) {

					subscribeInfo.setSuccess(true);

					NNIConnectedData.getInstance().removeSubscribeInfo(
							subscribeInfo.getServiceId());

				}
				if (NNIConnectedData.getInstance().getSubscribeMap().size() == 0) {
					NNINetworkController.getInstance().restartService();
				}
			}
			else {
				int sec = NNINetworkController.getInstance()
						.getRandomAccessTimeInSec();
				retryHandler.removeCallbacks(retryUnsubscribe);
				retryHandler.postDelayed(retryUnsubscribe, sec * 1000);
				Logger.d("retry unsubscribe scheduled after " + sec + " sec");
			}
		} catch (Exception ex) {
			Logger.e(ex);
		}
	}

	/**
	 * 알림이 왔을때 Intent 를 서비스 어플리케이션에 전송한다.
	 * 
	 * @param jsonObj
	 *            json 데이터
	 */
	private synchronized void onNotiPushEvent(int transId, JSONObject jsonObj) {
		Service ServiceContext = NNINetworkController.getInstance().getServiceContext();
		if (ServiceContext == null) {
			return;
		}

		try {
			JSONArray paramArray = jsonObj.getJSONArray("parameter");

			int paramLen = paramArray.length();
			JSONArray notiPushInfo;
			int idx;
			for (int paramIdx = 0; paramIdx < paramLen; paramIdx++) {
				notiPushInfo = paramArray.getJSONArray(paramIdx);
				idx = 0;
				
				notiPushInfo.getInt(idx++);
				String eventId = notiPushInfo.getString(idx++);

				String serviceId = notiPushInfo.getString(idx++);
				int categoryId = notiPushInfo.getInt(idx++);
				String sender = notiPushInfo.getString(idx++);
				String message = notiPushInfo.getString(idx++);
								
				String targetId = NNIConnectedData.getInstance().getServiceTargetId(serviceId);

				
				// Only the last eventId per service is remembered. A repeat is acknowledged again
				// but not broadcast, so only back-to-back duplicates are filtered.
				String lastEventId = lastEventIds.get(serviceId);
				if(eventId.equals(lastEventId)) {
					Logger.w("[Recv] " 
							+ NNINetworkController.getInstance().getCurrentBatteryLevel()
							+ "NNIBaseRoutePacket.onNotiPushEvent() : already Received. "
							+ " eventId: " + eventId);
					NNIRequestApi.responseNotiPushEvent(eventId, serviceId, categoryId, targetId);	
					continue;
				} else {
					lastEventIds.put(serviceId, eventId);
				}
				// An entry for a serviceId with no SubscribeInfo is skipped; the remaining entries
				// in this packet are still delivered.
				NNIConnectedData.SubscribeInfo subscribeInfo = NNIConnectedData.getInstance().getSubscribeInfo(serviceId);
				if (subscribeInfo == null) {
					continue;
				}

				/* 푸시 메시지가 Android 에 표시되도록 실행시킨다. */
				Intent notiIntent = new Intent()
						.setAction(NNIIntent.ACTION_FROM_NNI_MESSAGE)
						.addCategory(subscribeInfo.getPackageName());

				notiIntent.putExtra("eventId", eventId);
				notiIntent.putExtra("serviceId", serviceId);
				notiIntent.putExtra("categoryId", categoryId);
				notiIntent.putExtra("from", sender);
				notiIntent.putExtra("message", message);

				notiIntent.setPackage(subscribeInfo.getPackageName());
				
				// The broadcast is sent only if checkAndUpdateIntent finds a receiver. The event
				// is acknowledged to the server either way.
				boolean isExist = PermissionManager.checkAndUpdateIntent(ServiceContext, notiIntent);
				String msg = "[Recv] " + NNINetworkController.getInstance().getCurrentBatteryLevel() + this.getClass().getSimpleName() + "Nni.onNotiPushEvent() "
				     	+ " eventId: " + eventId
						+ ", serviceId: " + serviceId
						+ ", categoryId: " + categoryId
						+ ", sender: " + sender;
				if(isExist) {
					ServiceContext.sendBroadcast(notiIntent);
					Logger.i(msg);
				} else {
					Logger.e(msg);
				}
				
				NNIRequestApi.responseNotiPushEvent(eventId, serviceId, categoryId, targetId);
			}
		} catch (Exception ex) {
			Logger.e(ex);
		}
	}
	
	
}
