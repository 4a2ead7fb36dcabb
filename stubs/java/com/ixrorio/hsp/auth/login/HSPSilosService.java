/*
 * Stand-in for the sign-in server's client. It signs a guest in by the device's id and an account
 * by the platform access token in its OAuth data, against the accounts standin.PlatformServer
 * keeps, so the same device or account is the same member again. The account last signed in is
 * kept on the device for automatic login. A provider's login goes through its login screen
 * (auth.login.<provider>): the call waits until the screens close and answers with the result
 * they handed back (setLoginResult, or the OAuth login or mapping they ran).
 */
package com.ixrorio.hsp.auth.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;

import com.ixrorio.hsp.HSPResult;
import com.ixrorio.hsp.auth.OAuthData;
import com.ixrorio.hsp.ui.HSPUiFactory;
import com.ixrorio.hsp.ui.HSPUiLauncher;
import com.ixrorio.hsp.ui.HSPUiUri;
import com.ixrorio.hsp.ui.ViewEventManager;
import com.ixrorio.hsp.util.DeviceInfoUtil;
import com.ixrorio.hsp.util.Log;
import com.ixrorio.hsp.util.PreferenceUtil;
import com.ixrorio.hspls.HandleResponse;

import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import standin.PlatformServer;

public final class HSPSilosService {

    private static final String TAG = "HSPSilosService";
    private static final String SERVICE = "LOGINSERVICE";
    private static final int NOT_EXIST_AUTH_DATA = -2130665472;
    private static final int CANNOT_FOUND_ACCOUNT = -2130706427;
    private static final int ALREADY_MAPPED_ACCOUNT_TO_SNO = 1310829;
    private static final String PREF_ACCOUNT = "silos.login.account";
    private static final String PREF_LAST_PROVIDER = "last.login.oauthprovider";

    private static final int USER_CANCELED = 16389;

    private static volatile PlatformServer.Member member;
    private static volatile String ticket;
    /** The result the login screens handed back while they were open. */
    private static volatile HSPResult screenResult;

    private HSPSilosService() {
    }

    public static void initialize() {
        Log.d(TAG, "initialize");
    }

    /** Signs in with OAuth data whose access token the platform issued. */
    public static HSPResult login(Activity activity, String provider, OAuthData data) {
        String account = PlatformServer.accountOf(data.getAccessToken());
        HSPResult result = account == null
                ? HSPResult.getResult(SERVICE, CANNOT_FOUND_ACCOUNT, "unknown access token")
                : signIn(account);
        screenResult = result;
        return result;
    }

    /** Signs in with a provider, through the installed login plug-in when there is one. */
    public static HSPResult login(Activity activity, String provider) {
        LoginService loginService = LoginService.getLoginService();
        if (loginService != null) {
            return loginService.login(activity, provider);
        }
        return silosToastLoginAPI(activity, provider);
    }

    public static HSPResult login(Activity activity, boolean manualLogin) {
        LoginService loginService = LoginService.getLoginService();
        if (loginService != null) {
            return loginService.login(activity, manualLogin);
        }
        return silosLogin(activity, manualLogin);
    }

    /** Signs in again as the account last signed in on this device. */
    public static HSPResult silosLogin(Activity activity, boolean manualLogin) {
        SharedPreferences prefs = PreferenceUtil.getPreferences();
        String account = prefs.getString(PREF_ACCOUNT, null);
        if (account == null) {
            return HSPResult.getResult(SERVICE, NOT_EXIST_AUTH_DATA, "no account on this device");
        }
        return signIn(account);
    }

    /** Signs in through the provider's login screen; a guest signs in directly. */
    public static HSPResult silosToastLoginAPI(Activity activity, String provider) {
        if ("guest".equals(provider)) {
            return signIn("guest:" + DeviceInfoUtil.getUdid(activity));
        }
        return runLoginScreen(provider, null);
    }

    /** Signs the device's account in again when it is of this provider; otherwise as silosToastLoginAPI. */
    public static HSPResult silosToastAndAutoLoginAPI(Activity activity, String provider, boolean manualLogin) {
        SharedPreferences prefs = PreferenceUtil.getPreferences();
        String account = prefs.getString(PREF_ACCOUNT, null);
        if (!manualLogin && account != null && provider.equals(prefs.getString(PREF_LAST_PROVIDER, null))) {
            return signIn(account);
        }
        return silosToastLoginAPI(activity, provider);
    }

    /** Maps the signed-in member to an account of the provider, through its login screen. */
    public static HSPResult silosToastMappingAPI(Activity activity, String provider, boolean overwrite) {
        if (member == null) {
            return HSPResult.getResult(SERVICE, NOT_EXIST_AUTH_DATA, "not signed in");
        }
        return runLoginScreen(provider, overwrite ? "Y" : "N");
    }

    /** The result a login screen hands back; the first one while the screens are open counts. */
    public static void setLoginResult(HSPResult result) {
        if (screenResult == null) {
            screenResult = result;
        }
    }

    private static HSPResult runLoginScreen(String provider, String mappingOverwriteYN) {
        HSPUiUri uri = mappingOverwriteYN == null ? null : HSPUiFactory.getUiUri("auth.mapping." + provider);
        if (uri == null) {
            uri = HSPUiFactory.getUiUri("auth.login." + provider);
        }
        if (uri == null) {
            return HSPResult.getResult(SERVICE, NOT_EXIST_AUTH_DATA, "no login screen for " + provider);
        }
        if (mappingOverwriteYN != null) {
            uri.setParameter("mappingOverwriteYN", mappingOverwriteYN);
        }
        screenResult = null;
        final CountDownLatch closed = new CountDownLatch(1);
        ViewEventManager.CloseViewEventListener listener = closedUri -> PlatformServer.answer(() -> {
            if (!HSPUiLauncher.getInstance().hasOpenView()) {
                closed.countDown();
            }
        });
        ViewEventManager.addCloseViewEventListener(listener);
        try {
            HSPUiLauncher.getInstance().launch(uri);
            closed.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            ViewEventManager.removeCloseViewEventListener(listener);
        }
        HSPResult result = screenResult;
        return result != null ? result : HSPResult.getResult(SERVICE, USER_CANCELED, "login screen closed");
    }

    /** Signs an account ("<provider>:<id>") in, and keeps it and its provider on the device. */
    private static HSPResult signIn(String account) {
        member = PlatformServer.signIn(account);
        ticket = UUID.randomUUID().toString();
        PreferenceUtil.getPreferences().edit()
                .putString(PREF_ACCOUNT, account)
                .putString(PREF_LAST_PROVIDER, account.substring(0, account.indexOf(':')))
                .commit();
        Log.d(TAG, "signed in " + account + " as member " + member.memberNo);
        return HSPResult.getResult(SERVICE, 0, "memberNo=" + member.memberNo);
    }

    /** Links the signed-in member to the account of the data. */
    static HSPResult mapByOAuth(String provider, OAuthData data, boolean overwrite) {
        PlatformServer.Member current = member;
        String account = PlatformServer.accountOf(data.getAccessToken());
        PlatformServer.Member owner = account == null ? null : PlatformServer.memberOf(account);
        HSPResult result;
        if (current == null || account == null) {
            result = HSPResult.getResult(SERVICE, NOT_EXIST_AUTH_DATA, "nothing to map");
        } else if (owner != null && owner != current && !overwrite) {
            result = HSPResult.getResult(SERVICE, ALREADY_MAPPED_ACCOUNT_TO_SNO, "account of member " + owner.memberNo);
        } else {
            PlatformServer.link(account, current);
            result = HSPResult.getSuccessResult(SERVICE);
        }
        screenResult = result;
        return result;
    }

    public static HSPResult updateLoginStatus() {
        return member != null ? HSPResult.getSuccessResult(SERVICE)
                : HSPResult.getResult(SERVICE, NOT_EXIST_AUTH_DATA, "not signed in");
    }

    public static HandleResponse checkLoggedIn() {
        return member != null ? new HandleResponse(0, "signed in")
                : new HandleResponse(NOT_EXIST_AUTH_DATA, "not signed in");
    }

    /** Signs out and forgets the device's account. */
    public static HSPResult logout() {
        member = null;
        ticket = null;
        PreferenceUtil.getPreferences().edit().remove(PREF_ACCOUNT).remove(PREF_LAST_PROVIDER).commit();
        return HSPResult.getSuccessResult(SERVICE);
    }

    public static long getMemberNo() {
        PlatformServer.Member current = member;
        return current == null ? 0 : current.memberNo;
    }

    public static String getMemberID() {
        PlatformServer.Member current = member;
        return current == null ? null : current.memberId;
    }

    public static String getTicket() {
        return ticket;
    }

    public static void showPunishAlert(Activity activity) {
        showAlert(activity, "This account is suspended.");
    }

    public static void showLoginAlert(Activity activity, HSPResult result) {
        showAlert(activity, result.getDetail());
    }

    private static void showAlert(final Activity activity, final String message) {
        activity.runOnUiThread(() -> new AlertDialog.Builder(activity).setMessage(message)
                .setPositiveButton(android.R.string.ok, null).show());
    }
}
