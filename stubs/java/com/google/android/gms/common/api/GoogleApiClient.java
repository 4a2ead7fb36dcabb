/*
 * Stand-in for Google Play services' API client: connected to the device's Google account.
 */
package com.google.android.gms.common.api;

import standin.SignInServices;

public final class GoogleApiClient {

    private volatile SignInServices.Account account;

    /** Connects to the device's Google account; false when the device has none. */
    public boolean connect() {
        // The real connect is void and asynchronous.
        account = SignInServices.googleAccount;
        return account != null;
    }

    public void disconnect() {
        account = null;
    }

    public boolean isConnected() {
        return account != null;
    }

    /** The connected account. */
    public SignInServices.Account getAccount() {
        return account;
    }
}
