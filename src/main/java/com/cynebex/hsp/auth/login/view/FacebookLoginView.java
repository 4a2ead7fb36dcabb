/*
 * Shows the Facebook login or account-mapping screen. It starts the Facebook SDK login as soon as
 * it is constructed and passes activity results back to the active Facebook session.
 */
package com.cynebex.hsp.auth.login.view;

import android.content.Intent;

import com.facebook.Session;
import com.ixrorio.hsp.ui.HSPUiUri;
import com.ixrorio.hsp.ui.ResourceUtil;
import com.ixrorio.hsp.util.Log;
import com.cynebex.hsp.auth.login.LoginUtil;

public class FacebookLoginView extends ToastLoginView {

    private static final String TAG = "FacebookLoginView";
    
    public FacebookLoginView(HSPUiUri uri) {
        super(uri);
        Log.d(TAG, "FacebookLoginView");
        // The parent constructor has already set LoginUtil.mLoginTp from the URI, so the SDK login
        // runs in that mode.
        LoginUtil.facebookSdkLogin(LoginUtil.mLoginTp);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);        
        Log.d(TAG, "onActivityResult requestCode => "+requestCode + " resultCode => "+resultCode+" data : "+data);
        // Expects an active Facebook session to exist by the time the result arrives.
        Session.getActiveSession().onActivityResult(ResourceUtil.getActivity(), requestCode, resultCode, data);
    }
}
