package com.cynebex.hsp.auth.login;

import com.ixrorio.hsp.HSPResult;
import com.ixrorio.hsp.auth.login.HSPSilosService;
import com.ixrorio.hsp.ui.DialogManager;
import com.ixrorio.hsp.ui.HSPUiFactory;
import com.ixrorio.hsp.ui.HSPUiLauncher;
import com.ixrorio.hsp.ui.HSPUiUri;
import com.ixrorio.hsp.ui.ViewEventManager;
import com.ixrorio.hsp.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base callback for the token login; subclasses override onOAuthLoginListener and onIdpLogout,
 * which do nothing here.
 */
public abstract class LoginUtilCB {
	// Log TAG
	private static final String TAG = "LoginUtilCB";
	
	/**
	 * Toast 서버로부터 accessToken을 가져오지 못한 경우의 처리
	 * @param json 서버 응답 (redirect 정보), 없으면 null
	 */
	protected void onProcessError(JSONObject json) {
		Log.d(TAG, "there is error in getOAuthToken");
		// error 처리
		if(json == null) {
			// Log out을 처리한다.
			onIdpLogout();
			HSPSilosService.setLoginResult(LoginUtil.mResultObj);
			LoginUtil.handleResult(LoginUtil.mResultObj);
		} else {
			try {
				// OAuth login listener call
				onOAuthLoginListener();

				final HSPUiUri uri = HSPUiFactory.getUiUri("auth.login.webview");
				uri.setParameter("weburl", json.getString("redirectURL"));
				// Reads the type of the current flow from LoginUtil, so it must be set before this
				// runs.
				uri.setParameter(LoginUtil.LOGIN_TYPE_PARAM, String.valueOf(LoginUtil.mLoginTp.getValue()));
				uri.setParameter("oAuthProviderName", "naver");
				uri.setParameter("_closecurrentview", "true");
				uri.setParameter("_topbarShow", "true");

				// 기존의 화면 종료
				DialogManager.closeAllProgressDialog();

				// 새로운 화면 오픈
				HSPUiLauncher.getInstance().launch(uri);
				
				ViewEventManager.addCloseViewEventListener(new ViewEventManager.CloseViewEventListener() {

					@Override
					public void onCloseView(HSPUiUri closedViewUri) {
						// A null uri is treated as a close of this view too; the listener removes
						// itself so it fires once.
						if (closedViewUri == null || closedViewUri == uri) {
							Log.d(TAG, "CloseViewEvent.onCloseView: " + closedViewUri);
							
							ViewEventManager.removeCloseViewEventListener(this);
							
							// Login 처리 결과를 저장한다.
		    				HSPResult resultObj = HSPResult.getResult("LOGINSERVICE", 
		    						16389, 
		    						"cancel by User");
	    					// Login 결과 저장			
	    					HSPSilosService.setLoginResult(resultObj);
	    					
	    					// Logout 수행
	    					onIdpLogout();

	    					// 모든 뷰를 종료시킨다.			
	    					HSPUiLauncher.getInstance().closeAllView();
	    			 	   
	    					// 취소 결과 처리			
	    					LoginUtil.handleResult(resultObj);
						}
					}
					
				});
			} catch (JSONException e) {
				Log.e(TAG, e.getMessage());
				
				// HSP 결과를 처리한다.
				HSPSilosService.setLoginResult(LoginUtil.mResultObj);
				LoginUtil.handleResult(LoginUtil.mResultObj);

				// Logout 처리
				onIdpLogout();
				HSPUiLauncher.getInstance().closeAllView();
			}
		}
	}

	/**
	 * OAuth 핸들러가 완료된 경우 처리
	 */
	protected void onOAuthLoginListener() {
	}

	/**
	 * IDP 연결 해제 수행
	 */
	protected void onIdpLogout() {
	}
}
