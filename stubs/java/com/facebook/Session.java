/*
 * Stand-in for the Facebook SDK 3 session. Opening a session signs in the device's Facebook
 * account that standin.SignInServices holds: the callback gets an opened session with a fresh
 * access token, and again each time more permissions are granted. Without an account on the
 * device, or without an app id, the session closes with an error. Closing it revokes its token.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import standin.PlatformServer;
import standin.SignInServices;

public final class Session {

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static final class NewPermissionsRequest {
        private final List<String> permissions;

        public NewPermissionsRequest(Activity activity, List<String> permissions) {
            this.permissions = new ArrayList<>(permissions);
        }

        /**
         * The audience is dropped in this stub; the SDK's request keeps it for the permissions it
         * asks for.
         */
        public NewPermissionsRequest setDefaultAudience(SessionDefaultAudience audience) {
            return this;
        }
    }

    private static volatile Session activeSession;

    private final StatusCallback callback;
    private final List<String> permissions = new ArrayList<>();
    private volatile SessionState state = SessionState.CLOSED;
    private volatile String accessToken;

    private Session(StatusCallback callback) {
        this.callback = callback;
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    public static Session openActiveSession(Activity activity, boolean allowLoginUI, List<String> permissions,
            StatusCallback callback) {
        final Session session = new Session(callback);
        activeSession = session;
        final SignInServices.Account account = SignInServices.facebookAccount;
        if (account == null || Settings.getApplicationId() == null) {
            session.state = SessionState.CLOSED_LOGIN_FAILED;
            PlatformServer.answer(() -> session.callback.call(session, session.state,
                    new IllegalStateException("No Facebook account is signed in on this device")));
        } else {
            session.permissions.addAll(permissions);
            session.accessToken = SignInServices.issueToken("facebook", account);
            session.state = SessionState.OPENED;
            PlatformServer.answer(() -> session.callback.call(session, session.state, null));
        }
        return session;
    }

    public boolean isOpened() {
        return state == SessionState.OPENED || state == SessionState.OPENED_TOKEN_UPDATED;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void requestNewPublishPermissions(NewPermissionsRequest request) {
        grant(request);
    }

    public void requestNewReadPermissions(NewPermissionsRequest request) {
        grant(request);
    }

    private void grant(NewPermissionsRequest request) {
        if (isOpened()) {
            permissions.addAll(request.permissions);
            state = SessionState.OPENED_TOKEN_UPDATED;
            PlatformServer.answer(() -> callback.call(this, state, null));
        }
    }

    /** The stand-in signs in without a Facebook activity, so there is no result to take. */
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Always false in this stub; the SDK's session returns true when the result belongs to its
        // login.
        return false;
    }

    public void closeAndClearTokenInformation() {
        if (accessToken != null) {
            SignInServices.revoke(accessToken);
            accessToken = null;
        }
        close();
    }

    public void close() {
        state = SessionState.CLOSED;
    }

    @Override
    public String toString() {
        return "Session[" + state + " permissions=" + permissions + "]";
    }
}
