package com.pridalio.android.analytics.common.utils;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

/** 
 * AdvertisingID를 조회하는 클래스 <br>
 */

public class AdvertisingIdUtil {

	/** log tag */
	static final String TAG = "AdvertisingIdUtil";
	
	// Application 객체
	static Context _sApplicationContext = null;

	// Listener
	static IOnLoadAdvertisingPolicy _sListener = null;

	/** 
     * Advertising Policy를 로드한 후 호출될 콜백 <br>
     */
	public interface IOnLoadAdvertisingPolicy {
		/**
		 * Advertising Policy 로드가 완료 되었을때 콜백 함수
		 * @param advertisingId 어드버타이징 Id
		 * @param isLimitAdTrackingEnabled 어드버타이징 추적 허용
		 */
		void onComplete(String advertisingId, boolean isLimitAdTrackingEnabled);
	}

	/**
	 * Listener를 설정 <br>
	 * @param listener  콜백 처리를 위한 OnLoadAdvertisingPolicy 오브젝트
	 */
	public static void setOnLoadAdvertisingPolicy(IOnLoadAdvertisingPolicy listener) {
		// Listener가 변경 되면 최신 리스너 만으로 관리
		if (_sListener != listener) {
			// Only one listener is kept. A thread already running calls whichever listener is set
			// when it finishes, not the one passed when it started.
			_sListener = null;
		}
		_sListener = listener;
	}

	/**
     * Application context 설정
     * @param context
     */
	public static void initialize(Context context) {
		_sApplicationContext = context;
	}

	/**
	 * This lookup blocks, so it runs on its own thread.
	 */
	private static class AdvertisingPolicyProcess extends Thread {
		@Override
		public void run() {
			String advertsingID = null;
			AdvertisingIdClient.Info info = null;
			boolean isLimitAdvertisingTrackingEnable = false;

			try {
				info = AdvertisingIdClient.getAdvertisingIdInfo(_sApplicationContext);
			} catch (IOException e) {
				Tracer.error(TAG, "IOException: " + e.getMessage());
			} catch (GooglePlayServicesRepairableException e) {
				Tracer.error(TAG, "GooglePlayServicesRepairableException: " + e.getMessage());
			} catch (GooglePlayServicesNotAvailableException e) {
				Tracer.error(TAG, "GooglePlayServicesNotAvailableException: " + e.getMessage());
			}

			// On any failure the listener still gets called, with a null id and false.
			if (info != null) {
				advertsingID = info.getId();
				isLimitAdvertisingTrackingEnable = info.isLimitAdTrackingEnabled();
			}

			if (_sListener != null) {
				_sListener.onComplete(advertsingID, isLimitAdvertisingTrackingEnable);
			}
		}
	}

	/**
	 * 어드버타이징 Id 요청 sync<br>
	 * @return 어드버타이징 ID
	 */
	public static String requestSyncAdvertisingId() {
		// Calling this before initialize() throws an Error rather than returning null.
		if (_sApplicationContext == null) {
			throw new Error("initialize!");
		}

		AdvertisingIdClient.Info info = null;
		try {
			// This call blocks, so call it off the main thread. Every exception is swallowed and
			// yields null.
			info = AdvertisingIdClient.getAdvertisingIdInfo(_sApplicationContext);
		} catch (Exception e) {

			e.printStackTrace();
		}

		return info != null ? info.getId() : null;
	}

	/**
	 * 어드버타이징 Id 요청 async<br>
	 * @param listener 콜백 처리를 위한 OnLoadAdvertisingPolicy 오브젝트
	 */
	public static void requestAdvertisingId(IOnLoadAdvertisingPolicy listener) {

		if (_sApplicationContext == null) {
			throw new Error("initialize!");
		}
		
		setOnLoadAdvertisingPolicy(listener);
		// A new thread starts on every call, and concurrent calls share the one static listener.
		new AdvertisingPolicyProcess().start();
	}
}
