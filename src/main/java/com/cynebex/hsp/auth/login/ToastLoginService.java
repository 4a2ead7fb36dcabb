/*
 * Handles login, logout and user-id requests for this SDK by passing them on to the silos service,
 * the core singleton and the Facebook SDK. Provider-based login chooses between a plain login API
 * and a combined auto-login API. The choice depends on whether the Facebook app is installed and
 * which provider the stored preferences record as last used. The static initialize_core registers
 * the URIs that open the Facebook and web-view login screens, so it has to run before those
 * screens are requested.
 */
package com.cynebex.hsp.auth.login;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import com.facebook.Session;
import com.ixrorio.hsp.HSPCore;
import com.ixrorio.hsp.HSPResult;
import com.ixrorio.hsp.auth.login.HSPLoginService;
import com.ixrorio.hsp.auth.login.HSPSilosService;
import com.ixrorio.hsp.auth.login.LoginService;
import com.ixrorio.hsp.core.HSPResHandler;
import com.ixrorio.hsp.ui.HSPUiFactory;
import com.ixrorio.hsp.ui.ResourceUtil;
import com.ixrorio.hsp.util.Log;
import com.ixrorio.hsp.util.PreferenceUtil;
import com.cynebex.hsp.auth.login.view.FacebookLoginView;
import com.cynebex.hsp.auth.login.view.ToastLoginWebView;

public abstract class ToastLoginService extends LoginService{

    private static final String TAG = "ToastLoginService";

    @Override
    public HSPResult login(Activity activity, boolean manualLogin) {
        
        // Manual and automatic login both go through the silos service, and manualLogin is passed
        // on unchanged.
        return HSPSilosService.silosLogin(activity, manualLogin);
    }

    @Override
    public HSPResult login(Activity activity, String oAuthProvider) {
        Log.d(TAG, "login : oAuthProvider : "+oAuthProvider);

        HSPResult result;
        
        // Only Facebook gets special handling; every other provider, compared case-insensitively,
        // goes straight to the plain login API.
        if("facebook".equalsIgnoreCase(oAuthProvider)){
            boolean installed = false;

            try {
                // getApplicationInfo throws NameNotFoundException when the package is absent, so
                // reaching the next line means the Facebook app is installed.
                ResourceUtil.getContext().getPackageManager().
                        getApplicationInfo("com.facebook.katana",0);
                installed = true;
            } catch (PackageManager.NameNotFoundException e) {
                installed = false;
            }
            if(installed){
                Log.d(TAG, "facebook App is exists");
                // lastLoginOAuthProvider를 참조한다. ==> 마지막 접속을 보는 기준이 실제 서버 login api 호출여부 판단하기
                String lastLoginOAuthProvider = PreferenceUtil.getPreferences().getString("last.login.oauthprovider", null);
                Log.d(TAG, "facebook App is exists : lastLoginOAuthProvider : "+lastLoginOAuthProvider);

                // 마지막 접속이 facebook이 아닌 다른 아이디였다면 자동 로그인 API를 호출한다.
                if(lastLoginOAuthProvider != null && !"facebook".equalsIgnoreCase(lastLoginOAuthProvider)){                        
                    // Example: the app is installed and the stored last provider is "google", so
                    // the auto-login variant runs; a null or "facebook" value falls through to the
                    // plain API below.
                    result = HSPSilosService.silosToastAndAutoLoginAPI(activity,oAuthProvider,false);
                }else{
                    result = HSPSilosService.silosToastLoginAPI(activity,oAuthProvider);                    
                }
            }else{
                Log.d(TAG, "facebook App is not exists");
                // Without the Facebook app the auto-login variant is used no matter what the last
                // provider was.
                result = HSPSilosService.silosToastAndAutoLoginAPI(activity,oAuthProvider,false);
            }
        }else{            
            result = HSPSilosService.silosToastLoginAPI(activity,oAuthProvider);
        }
        
        return result;
    }

    @Override
    public HSPResult logout() {
        Log.d(TAG, "logout");
        boolean isUsefacebookSDK = true;

        try{
            // Probes for the Facebook SDK class at runtime; any exception marks the SDK as unused,
            // and then no session calls follow.
            Class.forName("com.facebook.Session");
        }catch(Exception e){
            isUsefacebookSDK = false;
        }

        if(isUsefacebookSDK && (Session.getActiveSession() != null)){
            Log.d(TAG, "Session.getActiveSession():"+Session.getActiveSession().toString());
            try{
                // Clears the cached token before closing the session; an exception here is only
                // logged, and logout still reports success.
                Session.getActiveSession().closeAndClearTokenInformation();
                Session.getActiveSession().close();        
            }catch(Exception e){
                Log.e(TAG, "logout error", e);                
            }
        }
        Log.d(TAG, "logout : isUsefacebookSDK : "+isUsefacebookSDK);

        // 현재 LoginService 로그아웃만 진행한다.
        return HSPResult.getSuccessResult("LOGINSERVICE");
    }
    
    @Override
    public String getUserId() {
        // The user id is the member ID held by the core singleton; this class stores none of its
        // own.
        return HSPCore.getInstance().getMemberID();
    }

    public static void initialize_core(Context context) {
        Log.d(TAG, "initialize");
        HSPLoginService.setWelcomeLogin(false);
        
        // Both screens share the same display options, which turn off the navigation bar, history
        // and top bar.
        HSPUiFactory.registerUiUri("auth.login.facebook",FacebookLoginView.class.getName(),
                "_gnbShow=false&_history=false&_topbarShow=false");
        
        HSPUiFactory.registerUiUri("auth.login.webview",ToastLoginWebView.class.getName(),
                "_gnbShow=false&_history=false&_topbarShow=false");
    }

    @Override
    public void appLogin(Activity activity, LoginService.HSPAuthType loginType, HSPResHandler handler) {
        // App-type login is not supported, and callers get a RuntimeException.
        throw new RuntimeException("Not Supported Method: appLogin");
    }
}
