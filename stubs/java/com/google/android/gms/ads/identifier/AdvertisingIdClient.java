/*
 * Stand-in for Google Play services' advertising id: the device's id (made once per run) and
 * whether the user limits ad tracking; without Play services (standin.SignInServices'
 * playServicesStatus) it fails as the real client does.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.UUID;

import standin.SignInServices;

public final class AdvertisingIdClient {

    /** The device's advertising id and ad-tracking choice; a test may change them. */
    public static volatile String advertisingId = UUID.randomUUID().toString();
    public static volatile boolean limitAdTracking;

    public static final class Info {
        private final String id;
        private final boolean limitAdTrackingEnabled;

        Info(String id, boolean limitAdTrackingEnabled) {
            this.id = id;
            this.limitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTrackingEnabled;
        }
    }

    private AdvertisingIdClient() {
    }

    public static Info getAdvertisingIdInfo(Context context)
            throws IOException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
        // No main-thread check here; the Play services client throws IllegalStateException when
        // called on the main thread.
        if (SignInServices.playServicesStatus != 0) {
            throw new GooglePlayServicesNotAvailableException(SignInServices.playServicesStatus);
        }
        return new Info(advertisingId, limitAdTracking);
    }
}
