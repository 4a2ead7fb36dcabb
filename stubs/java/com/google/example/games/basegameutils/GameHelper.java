/*
 * Stand-in for the Google games sign-in helper: it signs the device's Google account in through
 * a GoogleApiClient and tells its listener, on the main looper, whether that succeeded.
 */
package com.google.example.games.basegameutils;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.request.GameRequest;

import java.util.ArrayList;

import standin.PlatformServer;
import standin.SignInServices;

/**
 * Sign-in is a single client.connect() whose outcome arrives through PlatformServer.answer: it
 * sets connectionResult to SUCCESS or SIGN_IN_REQUIRED and calls the listener captured when
 * connect started. The connecting flag stops onStart from starting a second attempt while one is
 * pending.
 */
public class GameHelper {

    public interface GameHelperListener {
        void onSignInFailed();

        void onSignInSucceeded();
    }

    private final GoogleApiClient client = new GoogleApiClient();
    private GameHelperListener listener;
    private boolean connectOnStart = true;
    private boolean userInitiatedSignIn;
    private boolean signInCancelled;
    private boolean connecting;
    private ConnectionResult connectionResult;

    /**
     * Both arguments are ignored, unlike the real helper, which keeps the activity and builds its
     * client from the client flags.
     */
    public GameHelper(Activity activity, int clients) {
    }

    public void enableDebugLog(boolean enabled) {
    }

    public void setMaxAutoSignInAttempts(int attempts) {
    }

    public void setShowErrorDialogs(boolean show) {
    }

    /** Sets the listener; calling it again replaces the listener. */
    public void setup(GameHelperListener listener) {
        this.listener = listener;
    }

    public boolean isSetupDone() {
        return listener != null;
    }

    public void beginUserInitiatedSignIn() {
        userInitiatedSignIn = true;
        connectOnStart = true;
        signInCancelled = false;
        connect();
    }

    public void onStart(Activity activity) {
        if (connectOnStart && !client.isConnected() && !connecting) {
            connect();
        }
    }

    private void connect() {
        connecting = true;
        final GameHelperListener notified = listener;
        PlatformServer.answer(() -> {
            connecting = false;
            if (client.connect()) {
                connectionResult = new ConnectionResult(ConnectionResult.SUCCESS);
                notified.onSignInSucceeded();
            } else {
                connectionResult = new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED);
                notified.onSignInFailed();
            }
        });
    }

    public void onStop() {
        client.disconnect();
    }

    public void signOut() {
        client.disconnect();
        connectOnStart = false;
    }

    /**
     * Does nothing here, whereas the real helper uses this result to carry on a sign-in
     * resolution.
     */
    public void onActivityResult(int requestCode, int responseCode, Intent data) {
    }

    public GoogleApiClient getApiClient() {
        return client;
    }

    public boolean isSignedIn() {
        return client.isConnected();
    }

    public boolean isConnecting() {
        return connecting;
    }

    public boolean isConnectOnStart() {
        return connectOnStart;
    }

    public void setConnectOnStart(boolean connectOnStart) {
        this.connectOnStart = connectOnStart;
    }

    public boolean isUserInitiatedSignIn() {
        return userInitiatedSignIn;
    }

    public boolean isSignInCancelled() {
        return signInCancelled;
    }

    public void setSignInCancelled(boolean cancelled) {
        signInCancelled = cancelled;
    }

    public ConnectionResult getConnectionResult() {
        return connectionResult;
    }

    public void setConnectionResult(ConnectionResult result) {
        connectionResult = result;
    }

    /** The requests other players sent to the signed-in account, or null when there are none. */
    public ArrayList<GameRequest> getRequests() {
        return SignInServices.receivedRequests.isEmpty() ? null : new ArrayList<>(SignInServices.receivedRequests);
    }
}
