/*
 * Web view for Toast login. It takes the channel id from the "toast" IdP info, reads the login
 * type from the URI, and hands each OAuth result to LoginUtil together with that type.
 */
package com.cynebex.hsp.auth.login.view;

import com.ixrorio.hsp.auth.OAuthData;
import com.ixrorio.hsp.auth.lnc.LncIdpInfo;
import com.ixrorio.hsp.auth.lnc.LncInfoManager;
import com.ixrorio.hsp.ui.HSPUiUri;
import com.ixrorio.hsp.ui.view.ToastWebView;
import com.cynebex.hsp.auth.login.LoginUtil;

public final class ToastLoginWebView extends ToastWebView {
    
    private static final String TAG = "ToastLoginWebView";
    private LoginUtil.LoginType mLoginType;
    
    public ToastLoginWebView(HSPUiUri uri) {
        super(uri);
        
        LncIdpInfo idpInfo = LncInfoManager.getIdpInfo("toast");
        mChannelId = idpInfo.getId();     
        int loginType = 1;
        try{
            // A missing or non-numeric parameter keeps the default of 1, because the exception is
            // ignored.
            loginType = Integer.valueOf(uri.getParameter(LoginUtil.LOGIN_TYPE_PARAM));
        }catch(Exception e){
            
        }
        // The stored type is passed along with each OAuth result below.
        mLoginType = LoginUtil.LoginType.getLoginTypeByNum(loginType);
    }
    
    @Override
    protected void loginByOAuth(OAuthData auth) {
        LoginUtil.loginByOAuth(auth, mLoginType);
    }
}
