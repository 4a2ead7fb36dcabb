package com.milevo.marketing.sdk;

import android.content.Context;
import android.net.wifi.WifiManager;

/**
 * The device id the marketing API keys its records by: the Wi-Fi MAC address.
 */
public class DeviceInfoUtil {

	/**
	 * The device's Wi-Fi MAC address, encrypted with AESUtil when encrypt is set. The encryption
	 * gives the same text every time, so the id is stable. Null when the address can't be read.
	 */
	public static String getEncryptMacAddress(Context context, boolean encrypt) {
		// The application context keeps the manager from holding on to an Activity.
		WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		String macAddress = wifiManager.getConnectionInfo().getMacAddress();
		// Returns the plain address when encrypt is false; a null address is returned without
		// encrypting.
		if (!encrypt || macAddress == null) {
			return macAddress;
		}
		try {
			return AESUtil.encrypt(macAddress);
		} catch (Exception e) {
			SDKLog.logger().e("mac address encryption failed", e);
			return null;
		}
	}
}
