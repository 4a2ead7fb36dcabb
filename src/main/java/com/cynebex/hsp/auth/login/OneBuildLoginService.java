/*
 * Extends ToastLoginService with Google Play Games sign-in. initialize registers the Google login
 * and mapping views, checks for the Games class, builds the shared GameHelper on the main thread
 * when that class is found, and installs itself as the login service. The "google" provider logs
 * in through HSPSilosService.silosToastAndAutoLoginAPI, and other providers go to the parent.
 * Logout adds a GameHelper stop and sign-out, then drops the helper so that getGameHelper builds a
 * new one.
 */
package com.cynebex.hsp.auth.login;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.example.games.basegameutils.GameHelper;
import com.ixrorio.hsp.HSPConfiguration;
import com.ixrorio.hsp.HSPCore;
import com.ixrorio.hsp.HSPResult;
import com.ixrorio.hsp.auth.login.HSPLoginService;
import com.ixrorio.hsp.auth.login.HSPSilosService;
import com.ixrorio.hsp.ui.HSPUiFactory;
import com.ixrorio.hsp.util.Log;
import com.cynebex.hsp.auth.login.view.GoogleLoginView;

/**
 * Login Service
 * 
 */
public final class OneBuildLoginService extends ToastLoginService {
	// Log TAG정의
	private static final String TAG = "OneBuildLoginService";
	/**
	 * Created lazily by getGameHelper and set back to null on logout. isGoogleSupport records
	 * whether the Games class was found during initialize.
	 */
	private static GameHelper mHelper = null;	
	private static boolean isGoogleSupport = false;	
	
    /**
     * Login Service Initialization
     */
    public static void initialize(Context context) {
        // HSPLoginService Initialize
        initialize_core(context);
        Log.d(TAG, "initialize");

        HSPUiFactory.registerUiUri("auth.login.google", GoogleLoginView.class.getName(), "_gnbShow=false&_history=false");
        HSPUiFactory.registerUiUri("auth.mapping.google", GoogleLoginView.class.getName(), "_gnbShow=false&_history=false");

        // Class.forName checks for the Google Play Games library; if the class is missing it
        // throws, Google support stays off, and no GameHelper is created here.
        try {
            Class.forName("com.google.android.gms.games.Games");
            isGoogleSupport = true;
        } catch(Exception e) {
            isGoogleSupport = false;
        }

        // Google 지원 시 메인 스레드에서 GameHelper를 생성한다.
        if(isGoogleSupport) {
            Handler handler = new Handler(Looper.getMainLooper());
            // Posting with zero delay to the main looper makes the GameHelper get created on the
            // main thread.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getGameHelper();
                }
            }, 0);
        }

        setLoginService(new OneBuildLoginService());

    } 

    public static GameHelper getGameHelper() {
        // Creates the helper once, bound to the game activity current at that moment. Debug
        // logging is turned on only when the configured debug level is exactly "HIGH".
        if(mHelper == null) {
            // 7: 사용할 client 플래그 조합
            mHelper = new GameHelper(HSPCore.getInstance().getGameActivity(), 7);
            if ("HIGH".equals(HSPConfiguration.getInstance(HSPCore.getInstance().getGameActivity()).getDebugLevel())) {
                mHelper.enableDebugLog(true);
            }
        }
        return mHelper;
    }

    @Override
    public HSPResult login(Activity activity, String oAuthProvider) {
        HSPResult result = null;

        // The provider is compared ignoring case, so "Google" takes this route too; a null
        // provider is not accepted.
        if(oAuthProvider.equalsIgnoreCase("google")) {
            Log.d(TAG, "login : oAuthProvider : " + oAuthProvider);
            result = HSPSilosService.silosToastAndAutoLoginAPI(activity, oAuthProvider, false);
        } else {
            result = super.login(activity, oAuthProvider);
        }

        return result;
    }

    @Override
    public HSPResult logout() {
        Log.d(TAG, "logout");

        // The parent logout runs first. Google sign-out follows only if a helper exists, Google
        // support was found and setup is done, and then the helper is dropped.
        HSPResult result = super.logout();
        
        if (mHelper != null && isGoogleSupport && getGameHelper().isSetupDone()) {
            googleLogout();
            mHelper = null;
        }
        HSPLoginService.setWelcomeLogin(false);

        return result;
    }

    public static void googleLogout(){
        // Stop and sign-out are guarded separately, so a failing onStop still lets signOut run,
        // and errors are only logged. If no helper exists, getGameHelper creates one first.
        try {
            getGameHelper().onStop();
        } catch(Exception e) {
            Log.e(TAG, "logout error", e);
        }

        try {
            getGameHelper().signOut();
        } catch(Exception e) {
            Log.e(TAG, "logout error", e);
        }

    }

    public static boolean isGoogleSupport() {
        return isGoogleSupport;
    }
}
