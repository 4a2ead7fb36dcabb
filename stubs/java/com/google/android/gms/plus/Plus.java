/*
 * Stand-in for Google+ services: the name of the account a client is connected to.
 */
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;

public final class Plus {

    public interface Account {
        String getAccountName(GoogleApiClient client);
    }

    public static final Account AccountApi = client -> client.isConnected() ? client.getAccount().name : null;

    private Plus() {
    }
}
