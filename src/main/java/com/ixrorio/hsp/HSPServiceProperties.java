/*
 * Holds the launching state and the server addresses for one HSPCore, and can refresh the
 * launching information on a worker thread.
 */
package com.ixrorio.hsp;

import android.os.Handler;
import android.os.Looper;

import com.ixrorio.hsp.auth.lnc.HSPLaunchingService;
import com.ixrorio.hsp.core.HSPThreadPoolManager;

import java.util.EnumMap;
import java.util.Map;

/**
 * What the launching server says about the game: whether it may be played (the launching state)
 * and the addresses of the game's servers.
 */
public final class HSPServiceProperties {

	/**
	 * Each state has the result code the server uses for it; the codes are not consecutive, with
	 * 8202 and 8203 unused.
	 */
	public enum HSPLaunchingState {
		HSP_LAUNCHINGSTATE_OK(0),
		HSP_LAUNCHINGSTATE_GAME_INFO_FAIL(8193),
		HSP_LAUNCHINGSTATE_CLIENT_VERSION_FAIL(8194),
		HSP_LAUNCHINGSTATE_CLIENT_LATESET_VERSION_EXIST(8195),
		HSP_LAUNCHINGSTATE_IXRORIO_INSPECTION(8196),
		HSP_LAUNCHINGSTATE_GAME_INSPECTION(8197),
		HSP_LAUNCHINGSTATE_PLATFORM_INSPECTION(8198),
		HSP_LAUNCHINGSTATE_BLOCKED_DEVICE(8199),
		HSP_LAUNCHINGSTATE_NOT_USABLE_DEVICE(8200),
		HSP_LAUNCHINGSTATE_RESOURCE_UPDATE_FAIL(8201),
		HSP_LAUNCHINGSTATE_SERVICE_CLOSED(8204),
		HSP_LAUNCHINGSTATE_INTERNAL_ERROR(61441);

		private final int mResultCode;

		HSPLaunchingState(int resultCode) {
			mResultCode = resultCode;
		}

		public int getResultCode() {
			return mResultCode;
		}
	}

	public enum HSPServerName {
		HSP_SERVERNAME_GAMESVR
	}

	public interface HSPLoadServicePropertiesCB {
		void onServicePropertiesLoad(HSPResult result);
	}

	/**
	 * Starts as OK, so a login that finishes before any state is set reports the game as playable.
	 */
	private volatile HSPLaunchingState mLaunchingState = HSPLaunchingState.HSP_LAUNCHINGSTATE_OK;
	/**
	 * EnumMap is not thread-safe, so it is read and written only through the synchronised
	 * accessors.
	 */
	private final Map<HSPServerName, String> mServerAddresses = new EnumMap<>(HSPServerName.class);

	public HSPLaunchingState getLaunchingState() {
		return mLaunchingState;
	}

	public void setLaunchingState(HSPLaunchingState state) {
		mLaunchingState = state;
	}

	public synchronized String getServerAddress(HSPServerName name) {
		return mServerAddresses.get(name);
	}

	public synchronized void setServerAddress(HSPServerName name, String address) {
		mServerAddresses.put(name, address);
	}

	/** Fetches the launching information again; the callback runs on the main looper. */
	public void loadServiceProperties(final HSPLoadServicePropertiesCB callback) {
		HSPThreadPoolManager.execute(new Runnable() {
			@Override
			public void run() {
				// A true return from the fetch gives success; false gives code 4097. The launching
				// state is not changed here.
				final HSPResult result = HSPLaunchingService.getLaunchingInfoMap(true)
						? HSPResult.getSuccessResult("HSPSERVICE")
						: HSPResult.getResult("HSPSERVICE", 4097);
				// A new handler on the main looper is made for each call.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						callback.onServicePropertiesLoad(result);
					}
				});
			}
		});
	}
}
