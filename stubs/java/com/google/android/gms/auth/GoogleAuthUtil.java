/*
 * Stand-in for Google's auth tokens: a token for the device's Google account, issued and revoked
 * in standin.SignInServices.
 */
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;

import standin.SignInServices;

public final class GoogleAuthUtil {

    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope)
            throws UserRecoverableAuthException, IOException {
        // No main-thread check here, unlike the real getToken.
        SignInServices.Account account = SignInServices.googleAccount;
        if (account == null || !account.name.equals(accountName)) {
            throw new IOException("no Google account " + accountName + " on this device");
        }
        return SignInServices.issueToken("google", account);
    }

    public static void clearToken(Context context, String token) {
        SignInServices.revoke(token);
    }
}
