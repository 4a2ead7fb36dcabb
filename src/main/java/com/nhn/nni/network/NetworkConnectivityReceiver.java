/*
 * Handles connectivity broadcasts that carry a NetworkInfo extra. When the network is connected
 * and available, it skips the first such event and only logs later ones for mobile, Wi-Fi and
 * WiMAX. Otherwise it checks whether another active network is still up while the controller
 * reports status 8, 2, 7 or 9; if so it stops there. In every other case it drops either the
 * lookup server or the push server connection, depending on NNIConnectedData.isLookup(), and
 * schedules a reconnect.
 */
package com.nhn.nni.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.nhn.nni.Logger;
import com.nhn.nni.NNIPreferences;

public class NetworkConnectivityReceiver extends BroadcastReceiver {

	/**
	 * Per-instance flag that is set by the first connected-and-available event this instance
	 * receives.
	 */
	private boolean  initializeEvent = false;

	public NetworkConnectivityReceiver() {
		initializeEvent = false;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		 
		// When the extra is absent, networkInfo is null and the broadcast is ignored entirely.
		NetworkInfo networkInfo = (NetworkInfo) intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);

		if (networkInfo != null) {
			if((networkInfo.isConnected() == true) && (networkInfo.isAvailable() == true)){
				//ignoring the first connected message
				if(initializeEvent == false){
					initializeEvent = true;
					return;
				}
				Logger.d("NetworkConnectivityReceiver.onReceive() network info = " + networkInfo.toString());
			
				// On the connected path both switches only write log lines, with the battery level
				// prefixed. Other network types do nothing.
				switch (networkInfo.getType()) {
				
				case ConnectivityManager.TYPE_MOBILE:
				case ConnectivityManager.TYPE_WIFI:
				case ConnectivityManager.TYPE_WIMAX:
					
					switch (networkInfo.getType()) {
					
					case ConnectivityManager.TYPE_MOBILE:
						Logger.d(NNINetworkController.getInstance().getCurrentBatteryLevel() + "Available to 3G");
						break;
	
					case ConnectivityManager.TYPE_WIFI:
						Logger.d(NNINetworkController.getInstance().getCurrentBatteryLevel() +"Available to WIFI");
						break;
	
					case ConnectivityManager.TYPE_WIMAX:
						Logger.d(NNINetworkController.getInstance().getCurrentBatteryLevel() +"Available to WiMax");
						break;
					}
					
					break;
					
				}
			}else {
				// The network named in the broadcast may be down while a different network is
				// active, so the currently active network is queried separately.
				ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo(); 
				boolean isConnected;
				if(activeNetwork!=null)
					isConnected = activeNetwork.isConnected() && activeNetwork.isAvailable();
				else
					isConnected = false; 
				
				if(isConnected){
					int currentNetworkStatus = NNINetworkController.getInstance().getCurrentNetworkStatus();
					// When the active network is up and the controller status is one of these four
					// values, nothing is torn down.
					if(currentNetworkStatus == 8 || currentNetworkStatus == 2 || currentNetworkStatus == 7 || currentNetworkStatus == 9){
						Logger.d("NetworkConnectivityReceiver.onReceive(): already connected");
						return; 
					}
				}
				
				Logger.i("NetworkConnectivityReceiver.onReceive(): " + NNINetworkController.getInstance().getCurrentBatteryLevel() + String.format("networkInfo.isConnected()->%b, networkInfo.isAvailable()->%b", networkInfo.isConnected(), networkInfo.isAvailable()));


				NNINetworkController n = NNINetworkController.getInstance();

				// When not in lookup mode, it disconnects the lookup server, resets the stored
				// backoff and schedules a new backoff. In lookup mode, it disconnects the push
				// server, sets a retry alarm with 10000L and clears crsTime.
				if(!NNIConnectedData.getInstance().isLookup()) {

					n.disconnectLookupServer();
					NNIPreferences.resetBackoff(context);
					n.scheduleBackoff();
				} else {

					n.disconnectNPushServer();
					NNINetworkController.getInstance().setRetryConnectAlarmManager(10000L);
					n.crsTime = 0;
				}
			}
		}
	}
}
