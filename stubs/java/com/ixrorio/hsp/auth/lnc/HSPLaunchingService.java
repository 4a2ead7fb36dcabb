/*
 * Stand-in for the launching server's client: it hands the platform the launching state and the
 * launching information that standin.PlatformServer holds.
 */
package com.ixrorio.hsp.auth.lnc;

import android.app.Activity;
import android.content.Context;

import com.ixrorio.hsp.HSPCore;
import com.ixrorio.hsp.HSPServiceProperties;
import com.ixrorio.hsp.HSPServiceProperties.HSPLaunchingState;
import com.ixrorio.hsp.util.Log;

import java.util.HashMap;

import standin.PlatformServer;

public final class HSPLaunchingService {

    private static final String TAG = "HSPLaunchingService";

    private HSPLaunchingService() {
    }

    /** Fetches the launching information, unless it is held and no fresh copy is asked for. */
    public static boolean getLaunchingInfoMap(boolean force) {
        if (!force && LncInfoManager.getLaunchingInfoMap() != null) {
            return true;
        }
        LncInfoManager.setLaunchingInfoMap(new HashMap<>(PlatformServer.launchingInfo));
        HSPServiceProperties properties = HSPCore.getInstance().getServiceProperties();
        properties.setLaunchingState(PlatformServer.launchingState);
        properties.setServerAddress(HSPServiceProperties.HSPServerName.HSP_SERVERNAME_GAMESVR,
                PlatformServer.gameServerAddress);
        Log.d(TAG, "launching state " + PlatformServer.launchingState);
        return true;
    }

    public static void showLaunchingNotice(Activity activity) {
        // The stand-in server publishes no notices.
    }

    /**
     * Whether the launching state lets the game log in. During an inspection it records whether
     * the platform itself is being inspected, in the "inspection.pref" preference.
     */
    public static boolean checkLanuchingState(Activity activity) {
        HSPLaunchingState state = HSPCore.getInstance().getServiceProperties().getLaunchingState();
        switch (state) {
        case HSP_LAUNCHINGSTATE_OK:
        case HSP_LAUNCHINGSTATE_CLIENT_LATESET_VERSION_EXIST:
            return true;
        case HSP_LAUNCHINGSTATE_IXRORIO_INSPECTION:
        case HSP_LAUNCHINGSTATE_GAME_INSPECTION:
        case HSP_LAUNCHINGSTATE_PLATFORM_INSPECTION:
            activity.getSharedPreferences("inspection.pref", Context.MODE_PRIVATE).edit()
                    .putString("inspection.pref",
                            String.valueOf(state == HSPLaunchingState.HSP_LAUNCHINGSTATE_PLATFORM_INSPECTION))
                    .commit();
            return false;
        default:
            return false;
        }
    }
}
