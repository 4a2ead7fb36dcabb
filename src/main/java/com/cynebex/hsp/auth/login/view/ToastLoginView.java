/*
 * Base login screen shared by the Facebook and Google views. Its constructor sets the game window
 * to fullscreen, shows a translucent layout and marks a login as in progress. It also records in
 * LoginUtil.mLoginTp whether this is a login, a mapping or an overwriting mapping. The lifecycle
 * methods hold the global HSPInternalState lock while the view is resumed and release it on pause
 * and close.
 */
package com.cynebex.hsp.auth.login.view;

import android.view.WindowManager;

import com.ixrorio.hsp.HSPCore;
import com.ixrorio.hsp.auth.login.HSPLoginService;
import com.ixrorio.hsp.auth.login.LoginService;
import com.ixrorio.hsp.core.HSPInternalState;
import com.ixrorio.hsp.ui.ContentViewContainer;
import com.ixrorio.hsp.ui.HSPUiUri;
import com.ixrorio.hsp.ui.ResourceUtil;
import com.ixrorio.hsp.util.Log;
import com.cynebex.hsp.auth.login.LoginUtil;

public class ToastLoginView extends ContentViewContainer{
    
    private static final String TAG = "ToastLoginView";
    
    public ToastLoginView(HSPUiUri uri) {
        super(uri);
        Log.d(TAG, "ToastLoginView");
        HSPLoginService.setWelcomeLogin(false);
        
        
        // Fullscreen is applied to the game activity's window, so it affects the whole game screen
        // and not only this view.
        HSPCore.getInstance().getGameActivity().getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setView(ResourceUtil.getLayout("hsp_auth_toast_facebook_mapping_translucent"));
        
        Log.d(TAG, "isLoginProcessing :: "+LoginService.getLoginService().isLoginProcessing());
        // The flag is set on the shared login service, and nothing in this class clears it.
        LoginService.getLoginService().setIsLoginProcessing(true);
        initLoginType(uri);
    }
    
    // 현재 로그인 타입을 지정한다.
    private void initLoginType(HSPUiUri uri){
        Log.d(TAG, "initLoginType");

        // Example: mappingOverwriteYN=Y gives OVERWRITE_MAPPING, "N" or any other value gives
        // MAPPING, and a missing parameter gives LOGIN.
        String overwriteYN = uri.getParameter("mappingOverwriteYN");
        if(overwriteYN!=null){
            // 이미 맵핑된 경우 덮어쓸지 여부에 따라 처리
            if(overwriteYN.equalsIgnoreCase("Y")) {
                LoginUtil.mLoginTp = LoginUtil.LoginType.OVERWRITE_MAPPING;
            }else{
                LoginUtil.mLoginTp = LoginUtil.LoginType.MAPPING;
            }
        }else{
            LoginUtil.mLoginTp = LoginUtil.LoginType.LOGIN;
        }
        
        Log.d(TAG, "initLoginType : mLoginTp : "+LoginUtil.mLoginTp);
    }
    
    @Override
    protected void onCreate() {
        super.onCreate();
        
        Log.d(TAG, "onCreate => " + HSPInternalState.isLock());
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        
        Log.d(TAG, "onPause => " + HSPInternalState.isLock());
        
        // The check keeps unlock from running when the lock is not held.
        if(HSPInternalState.isLock() == true){
            HSPInternalState.unlock();
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        Log.d(TAG, "onResume => " + HSPInternalState.isLock());
        
        Log.d(TAG, "isLoginProcessing :: "+LoginService.getLoginService().isLoginProcessing());
        // webview에서 OnPause가 발생하면 unlock이 되지 않은채 OnResume으로 떨어질 수 있다.
        if(HSPInternalState.isLock() == false){
            // Takes the lock again, so the view holds it whenever it is in the foreground.
            HSPInternalState.lock();
        }
    }
    
    @Override
    protected void onClose() {
        super.onClose();
        
        Log.d(TAG, "onClose => " + HSPInternalState.isLock());
        
        // A close without a prior pause would leave the lock held, so it is released here as well.
        if(HSPInternalState.isLock() == true){
            HSPInternalState.unlock();
        }
    }
}
