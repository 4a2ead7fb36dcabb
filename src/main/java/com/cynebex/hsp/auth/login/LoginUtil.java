/*
 * Runs OAuth login and account mapping through Facebook. facebookSdkLogin opens a Facebook SDK
 * session and builds a tokenLogin.nhn URL from the session token and the stored IdP settings. With
 * isToastType() it hands that URL to a web view; otherwise it fetches the URL with
 * loginByOAuthWithTokenUrl. That method parses the JSON reply on a pool thread, and on success
 * loginByOAuth logs in or maps through HSPLoginService according to the LoginType. Most outcomes
 * end in handleResult, and state is shared in static fields: the chosen LoginType, pending
 * permission lists, the stored callback and the single mResultObj reused for failures.
 */
package com.cynebex.hsp.auth.login;

import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.text.TextUtils;
import android.util.Base64;

import com.facebook.Session;
import com.facebook.SessionDefaultAudience;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.ixrorio.hsp.HSPConfiguration;
import com.ixrorio.hsp.HSPResult;
import com.ixrorio.hsp.auth.OAuthData;
import com.ixrorio.hsp.auth.lnc.LncIdpInfo;
import com.ixrorio.hsp.auth.lnc.LncInfoManager;
import com.ixrorio.hsp.auth.login.HSPLoginService;
import com.ixrorio.hsp.auth.login.HSPSilosService;
import com.ixrorio.hsp.auth.login.LoginService;
import com.ixrorio.hsp.core.HSPResHandler;
import com.ixrorio.hsp.core.HSPThreadPoolManager;
import com.ixrorio.hsp.ui.DialogManager;
import com.ixrorio.hsp.ui.HSPUiFactory;
import com.ixrorio.hsp.ui.HSPUiLauncher;
import com.ixrorio.hsp.ui.HSPUiUri;
import com.ixrorio.hsp.ui.ResourceUtil;
import com.ixrorio.hsp.util.HSPResultUtil;
import com.ixrorio.hsp.util.HttpUtil;
import com.ixrorio.hsp.util.LocaleUtil;
import com.ixrorio.hsp.util.Log;
import com.ixrorio.hsp.util.PreferenceUtil;
import com.ixrorio.hsp.util.StringUtil;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public final class LoginUtil {
    // Log TAG
    private static final String TAG = "LoginUtil";
    /**
     * Extra Facebook permissions requested once the session opens. Publish takes precedence over
     * read, and each list is set back to null after its request so it is asked for only once.
     */
    private static List<String> mFBPublishPermissions = null;
    private static List<String> mFBReadPermissions = null;
	// Login Type 저장
	public static LoginType mLoginTp = null;

    /**
     * State held in ggloginResultType and reached only through getLoginResultType and
     * setGGLoginResultType. It starts at INIT.
     */
    public static enum GGLoginResultType  {
        INIT(1),
        NOT_GOOGLE_SIGN(2),
        NOT_HSP_LOGIN(3);
        
        private final int mValue;
        
        private GGLoginResultType(int value) {
            this.mValue = value;
        }
        
        public int getValue() {
            return mValue;
        }
    }

	// Toast OAuth Login 상태 변수
	private static LoginUtilCB mOAuthLoginCB = null;

    private static GGLoginResultType ggloginResultType = GGLoginResultType.INIT;

	// Login Parameter
	public static final String LOGIN_TYPE_PARAM = "LoginType";
	
    /**
     * Chooses whether the OAuth token logs in or maps the account, and for mapping whether the
     * overwrite flag is "N" (MAPPING) or "Y" (OVERWRITE_MAPPING).
     */
    public static enum LoginType {
        LOGIN(1),
        MAPPING(2),
        OVERWRITE_MAPPING(3);
        
        private final int mValue;
        
        private LoginType(int value) {
            this.mValue = value;
        }
        
        public int getValue() {
            return mValue;
        }

    	/**
    	 * Any number other than 1 or 2, for example 0 or 7, falls through to OVERWRITE_MAPPING
    	 * rather than failing.
    	 */
    	public static LoginType getLoginTypeByNum(int paramNum) {
    		if(paramNum == 1) return LOGIN;
    		else if(paramNum == 2) return MAPPING;
    		else return OVERWRITE_MAPPING;
    	}
    }
	// Login 실패 시 사용하는 HSPResult 객체
	public static final HSPResult mResultObj = HSPResult.getResult("LOGINSERVICE", 
			16385, 
			"wrong OAuthToken");

    /**
     * Facebook 로그인 시 Publish 권한 추가
     */
    public static void addFBPublishPermissions(List<String> permissions) {
        // toString() is called on the argument, so the list must not be null; it replaces any
        // earlier list rather than being merged.
        Log.d(TAG, "addFBPublishPermissions : " + permissions.toString());
        mFBPublishPermissions = permissions;
    }

    /**
     * Facebook 로그인시 Read 권한 추가
     */
    public static void addFBReadPermissions(List<String> permissions) {
        Log.d(TAG, "addFBReadPermissions : " + permissions.toString());
        mFBReadPermissions = permissions;
    }
    
	/**
	 * Facebook 인증받은 후 Toast 서버에 연결하여 OAuth Token 가져와서 
	 * Idp Login 수행
	 */
	public static void facebookSdkLogin(LoginType loginTp) {
		// loginTp is copied into the shared mLoginTp because the session callback and
		// LoginUtilCB.onProcessError read that field later, not the parameter.
		LncIdpInfo lncIdpInfo = null;
		mLoginTp = loginTp;
		Log.d(TAG, "facebookSdkLogin : " + mLoginTp.toString());
		// The "facebook" IdP entry must exist in LncInfoManager. Its id doubles as the Facebook
		// application id and snsClientId, and its secret and client id also go into the token URL.
		lncIdpInfo = LncInfoManager.getIdpInfo("facebook");
        
        final String fbConsumerKey = lncIdpInfo.getId();
        final String fbConsumerSecret = lncIdpInfo.getSecret();
        final String fbClientId = lncIdpInfo.getClientId();
        
        try {
            //apk가 설치된 패키지명을 이용해서 key를 추출할 수 있다.
            PackageManager packageManager = ResourceUtil.getContext().getPackageManager();
            // Takes a SHA digest of each signing certificate and logs it Base64-encoded; the
            // hashes are only logged and do not affect the login.
            PackageInfo packageInfo = packageManager.getPackageInfo(ResourceUtil.getActivity().getPackageName(), PackageManager.GET_SIGNATURES);

            for(Signature signature : packageInfo.signatures ){
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.d(TAG, "KeyHash:" + Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } catch (PackageManager.NameNotFoundException e) {
             Log.e(TAG, e.toString());
        } catch (NoSuchAlgorithmException e) {
             Log.e(TAG, e.toString());
        }

        // For MAPPING or OVERWRITE_MAPPING, any active Facebook session has its token cleared and
        // is closed so the user signs in afresh; a plain LOGIN keeps it.
        if(loginTp.getValue() != LoginType.LOGIN.getValue() && Session.getActiveSession() != null) {
            Log.d(TAG, "Session.getActiveSession():" + Session.getActiveSession().toString());
            try {
                Session.getActiveSession().closeAndClearTokenInformation();
                Session.getActiveSession().close();
            } catch (Exception e) {
                Log.e(TAG, "logout error", e);
            }
        }

        Settings.setApplicationId(fbConsumerKey);
        // The status callback runs on each session state change. Each call with a pending
        // permission list makes one request and clears that list, and only a call with no list
        // left goes on to the token login.
        Session.openActiveSession(ResourceUtil.getActivity(), true, Arrays.asList("email", "user_friends", "public_profile"), new Session.StatusCallback() {
            @Override
            public void call(Session session, SessionState state, Exception exception) {
                Log.d(TAG, "SessionState::" + session);
                if(session.isOpened()) {
                    if(mFBPublishPermissions != null) {
                        Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(ResourceUtil.getActivity(), mFBPublishPermissions);
                        newPermissionsRequest.setDefaultAudience(SessionDefaultAudience.EVERYONE);
                        session.requestNewPublishPermissions(newPermissionsRequest);
                        mFBPublishPermissions = null;
                    } else if(mFBReadPermissions != null) {
                        Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(ResourceUtil.getActivity(), mFBReadPermissions);
                        newPermissionsRequest.setDefaultAudience(SessionDefaultAudience.EVERYONE);
                        session.requestNewReadPermissions(newPermissionsRequest);
                        mFBReadPermissions = null;
                    } else {
                        DialogManager.showProgressDialog(false);

                        Log.d(TAG, "@@@@ facebook consumerkey:" + fbConsumerKey + " channelId:" + fbClientId);
                        // AccessToken 임시 SharedPerference에 넣기...
                        PreferenceUtil.savePreference("silos.login.facebook.accesstoken", session.getAccessToken());
                        // The access token is saved to preferences first. tokenLogin.nhn is
                        // appended directly to the "toastLoginUrl" entry of the login URL map.
                        Map<String, Object> loginUrlMap = LncInfoManager.getLoginUrlMap();

                        // tokenLogin url 생성
                        String facebookUrl = (String)loginUrlMap.get("toastLoginUrl");
                        // Only the Facebook token is URL-encoded; the key, secret and client id
                        // are inserted as they are.
                        facebookUrl += "tokenLogin.nhn?snsCd=facebook&clientId=" + fbClientId
                                + "&snsClientId=" + fbConsumerKey
                                + "&snsClientSecret=" + fbConsumerSecret
                                + "&snsToken=" + StringUtil.getUrlEncodedString(session.getAccessToken());
                        // A KR country code together with isToastType() sends agreeYn=Y. Every
                        // other case sends agreeYn=N with returnType=JSON, the form that
                        // loginByOAuthWithTokenUrl parses.
                        if("KR".equalsIgnoreCase(LocaleUtil.getCountry().toUpperCase()) && HSPConfiguration.getInstance(ResourceUtil.getContext()).isToastType()) {
                            facebookUrl += "&agreeYn=Y";
                        } else {
                            facebookUrl += "&agreeYn=N&returnType=JSON";
                        }

                        if(HSPConfiguration.getInstance(ResourceUtil.getContext()).isToastType()) {
                            HSPUiUri uri;
                            // With isToastType() the URL is not fetched here. It is passed as
                            // weburl to the view chosen by mLoginTp; for example,
                            // OVERWRITE_MAPPING opens auth.mapping with mappingOverwriteYN=Y.
                            if(mLoginTp.getValue() == LoginType.LOGIN.getValue()) {
                                uri = HSPUiFactory.getUiUri("auth.login");
                            } else if(mLoginTp.getValue() == LoginType.MAPPING.getValue()) {
                                uri = HSPUiFactory.getUiUri("auth.mapping");
                                uri.setParameter("mappingOverwriteYN", "N");
                            } else {
                                uri = HSPUiFactory.getUiUri("auth.mapping");
                                uri.setParameter("mappingOverwriteYN", "Y");
                            }
                            uri.setParameter("weburl", facebookUrl);
                            uri.setParameter("oAuthProviderName", "facebook");
                            uri.setParameter("_closecurrentview", "true");
                            // 기존의 화면 종료
                            DialogManager.closeAllProgressDialog();

                            // 새로운 화면 오픈
                            HSPUiLauncher.getInstance().launch(uri);
                        } else {
                            DialogManager.closeAllProgressDialog();
                            // The URL is fetched directly with a FacebookCB, so a failed token
                            // exchange also closes the Facebook session.
                            loginByOAuthWithTokenUrl(facebookUrl, mLoginTp, new FacebookCB());
                        }
                    }
                } else {
                    // A session that is not open and has no exception does nothing. Exceptions
                    // whose message starts with "Log in attempt" are also ignored, while a null
                    // message is reported.
                    if(exception != null) {
                        Log.e(TAG, exception.toString());
                        if(exception.getMessage() == null || !exception.getMessage().startsWith("Log in attempt")) {
                            // The exception message becomes the detail of the shared mResultObj.
                            // Without isToastType() the result is stored and handled at once; with
                            // it, an alert is shown and the result is stored only when the user
                            // dismisses it.
                            mResultObj.setDetail(exception.getMessage());

                            if(!HSPConfiguration.getInstance(ResourceUtil.getContext()).isToastType()) {
                                HSPSilosService.setLoginResult(mResultObj);
                                // HSP결과를 처리
                                handleResult(mResultObj);
                            } else {
                                DialogManager.showAlertDialogWithOkButton(
                                        ResourceUtil.getString("hsp.auth.facebook.login.fail.alert.title"),
                                        ResourceUtil.getString("hsp.auth.facebook.login.fail.alert"),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int button) {
                                                // Login 결과 저장
                                                HSPSilosService.setLoginResult(mResultObj);
                                                HSPUiLauncher.getInstance().closeCurrentView();
                                            }
                                        });
                            }
                        }
                    }
                }
            }

        });

	}

    /**
     * Shows a progress dialog, then does a blocking GET of the token URL on a pool thread. Success
     * leads to loginByOAuth, REDIRECT or another errorType leads to callback.onProcessError, and
     * missing JSON, a parse failure or a null or non-200 response leads to handleResult.
     */
    public static void loginByOAuthWithTokenUrl(final String toastApiRequestUrl, final LoginType loginTp, final LoginUtilCB callback) {
        Log.d(TAG, "loginByOAuthWithTokenUrl");
        
        DialogManager.showProgressDialog(false);
        
        HSPThreadPoolManager.execute(new Runnable() {
            public void run() {
                
                List<NameValuePair> headers = new ArrayList<NameValuePair>();
                headers.add(new BasicNameValuePair("Accept-Encoding","gzip, compress"));
                
                HttpUtil.HttpResult hsr = HttpUtil.queryRESTUrlWithGET(toastApiRequestUrl, headers, HttpUtil.ResponseType.STRING);
                if(hsr != null && hsr.getStatusCode() == 200) {
                    String jsonStr = (String)hsr.getContent();
                    // JSON 객체에 저장
                    int startIndex = jsonStr.indexOf("{");
                    // When no JSON is found the login fails as it does for unreadable JSON.
                    if(startIndex < 0) {
                        // Error 처리
                        Log.d(TAG, "there is no OAuth Token");
                        mResultObj.setDetail("ERROR_TOKEN_AUTH::cannot read Json Data of tokenLogin.nhn(" + jsonStr + ")");
                        
                        DialogManager.closeAllProgressDialog();
                        mOAuthLoginCB = callback;
                        HSPSilosService.setLoginResult(mResultObj);
                        handleResult(mResultObj);
                    } else {
                        // Keeps the text from the first '{' to the first '}', so a reply such as
                        // cb({"errorType":"success"}) becomes the bare object. The callback is
                        // stored so that handleResult can notify it later.
                        jsonStr = (String) jsonStr.subSequence(jsonStr.indexOf("{"), jsonStr.indexOf("}")+1);
                        mOAuthLoginCB = callback;
                        
                        Log.d(TAG, "getOAuthToken");
                        
                        JSONObject json;
                        try {
                            json = new JSONObject(jsonStr);
                            
                            // errorType is required; if it is absent, getString throws
                            // JSONException and the catch block below runs.
                            String errorType = json.getString("errorType");

                            // REDIRECT passes the whole JSON to the callback.
                            // LoginUtilCB.onProcessError opens its redirectURL in a web view and
                            // closes the progress dialog itself.
                            if (errorType.equalsIgnoreCase("REDIRECT")) {
                                callback.onProcessError(json);
                            }
                            else if (!errorType.equalsIgnoreCase("success")) {
                                // Any other non-success errorType stores the raw JSON as the
                                // detail. onProcessError(null) then logs out of the IdP and
                                // handles mResultObj, either directly or, with isToastType(),
                                // after the error alert is dismissed.
                                mResultObj.setDetail(jsonStr);
                                DialogManager.closeAllProgressDialog();

                                if(!HSPConfiguration.getInstance(ResourceUtil.getContext()).isToastType()) {
                                    callback.onProcessError(null);
                                } else {
                                    HSPResultUtil.showErrorAlertDialog(mResultObj, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            callback.onProcessError(null);
                                        }
                                    });
                                }
                            } else {
                                // OAuthToken 처리
                                String oauth_token = json.getString("access_token");
                                // access_token_secret and expires_in are required keys as well. An
                                // empty or unparsable expires_in leaves expires_in at 0, while
                                // "3600" gives 3600.
                                String oauth_token_secret = json.getString("access_token_secret");
                                String expiresInStr = json.getString("expires_in");
                                long expires_in = 0;
                                if(!TextUtils.isEmpty(expiresInStr)) {
                                    try {
                                        expires_in = Long.parseLong(expiresInStr);
                                    } catch(Exception e) {
                                        Log.d(TAG, "expiresIn : " + expiresInStr + "::" +  e.toString());
                                    }
                                }

                                // The OAuthData uses the id of the "toast" IdP entry as its
                                // consumer key, not the Facebook key, and has no auth code or
                                // attributes.
                                LncIdpInfo lncIdpInfo = LncInfoManager.getIdpInfo("toast");
                                String consumerkey = lncIdpInfo.getId();

                                Log.d(TAG, "LoginResult expiresIn : " + expiresInStr);
                                OAuthData oauth = OAuthData.createGlobalGameGSquareOAuthData(consumerkey,
                                        null, // authCode,
                                        oauth_token,
                                        oauth_token_secret,
                                        expires_in,
                                        null //authAttributes
                                );
                                // ToastLogin 수행하기
                                loginByOAuth(oauth, loginTp);
                            }
                        } catch (JSONException e) {
                            // Malformed JSON or a missing required key ends here. The cut text
                            // goes into the detail, and the failure is stored and handled, which
                            // also notifies the stored callback.
                            e.printStackTrace();
                            DialogManager.closeAllProgressDialog();
                            mResultObj.setDetail("ERROR_TOKEN_AUTH::cannot read Json Data of tokenLogin.nhn(" + jsonStr + ")");
                            // Login 결과 저장
                            HSPSilosService.setLoginResult(mResultObj);
                            // HSP결과를 처리
                            handleResult(mResultObj);
                        }
                        
                    }
                } else {
                    // 네트워크 접속에러
                    mResultObj.setDetail("ERROR_NETWORK_CONNECTION::cannot access tokenLogin");
                    // Login 결과 저장
                    HSPSilosService.setLoginResult(mResultObj);
                    // HSP결과를 처리
                    handleResult(HSPResult.getResult("LOGINSERVICE", 
                            4098, 
                            "cannot access tokenLogin"));
                }
            }
        });
    }
    
	/**
	 * Idp Login 수행
	 */
	public static void loginByOAuth(OAuthData oauthData, LoginType loginTp) {
		// Dispatches on loginTp: LOGIN calls HSPLoginService.loginByOAuth, and MAPPING or
		// OVERWRITE_MAPPING call mapByOAuth with overwrite flag "N" or "Y". All three pass the
		// server result to handleResult.
		if(loginTp.getValue() == LoginType.LOGIN.getValue()) {
			HSPLoginService.loginByOAuth("toast", oauthData, new HSPResHandler() {
				@Override
				public void onReceive(Object context, HSPResult result, byte[] recData) {
					Log.d(TAG, "loginByOAuth result : " + result);
					handleResult(result);
				}
			});
		} else if(loginTp.getValue() == LoginType.MAPPING.getValue()){
			HSPLoginService.mapByOAuth("toast", oauthData, "N", new HSPResHandler() {
				@Override
				public void onReceive(Object context, HSPResult result, byte[] recData) {
					Log.d(TAG, "mapByOAuth result : " + result);
					handleResult(result);
				}
			});
		} else {
			HSPLoginService.mapByOAuth("toast", oauthData, "Y", new HSPResHandler() {
				@Override
				public void onReceive(Object context, HSPResult result, byte[] recData) {
					Log.d(TAG, "mapByOAuth result : " + result);
					handleResult(result);
				}
			});
		}
	}

	/**
	 * Notifies the stored callback first, then clears the login-processing flag and all progress
	 * dialogs so a new login can start.
	 */
	public static void handleResult(HSPResult result) {
		Log.d(TAG, "handleResult : ");
		// OAuthLoginCB 수행
		if(mOAuthLoginCB != null) {
			mOAuthLoginCB.onOAuthLoginListener();
		}
		
		LoginService.getLoginService().setIsLoginProcessing(false);
		DialogManager.closeAllProgressDialog();
		
	    // Success turns on the welcome login and closes all views. With isToastType(), a failure
	    // shows an error alert and closes the views when it is dismissed. The two listed codes,
	    // and every failure without isToastType(), close the views at once.
	    if(result.isSuccess()) {
	    	// Welcome Login 수행 설정
	    	HSPLoginService.setWelcomeLogin(true);
	        // Login 결과에 따라 모든 뷰 종료
	        HSPUiLauncher.getInstance().closeAllView();
	    } else {

			// 모든 뷰 종료 및 사용자 취소 결과는 에러창을 띄우지 않는다.
			if(HSPConfiguration.getInstance(ResourceUtil.getContext()).isToastType()
					&& (result.getCode() != -2130706321 && result.getCode() != 1310831)){
				HSPResultUtil.showErrorAlertDialog(result, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						HSPUiLauncher.getInstance().closeAllView();
					}
				});
			}
			else {
				HSPUiLauncher.getInstance().closeAllView();
			}
	    }
	}

	/**
	 * Only this getter and the setter below touch ggloginResultType; the login flow in this class
	 * never changes it.
	 */
	public static GGLoginResultType getLoginResultType(){
		return ggloginResultType;
	}	
	public static void setGGLoginResultType(GGLoginResultType ggloginResult){
		Log.d(TAG, "setLoginResultType : " + ggloginResult);
		ggloginResultType = ggloginResult;
	}
	
	// Facebook callback class
	public static class FacebookCB extends LoginUtilCB {
		/**
		 * Facebook version of LoginUtilCB. Its onIdpLogout lets the error paths in onProcessError
		 * sign out of Facebook before results are handled.
		 */
		private static final String TAG="FacebookCB";

		/**
         * OAuth 핸들러가 완료된 경우 처리
         */
        @Override
        protected void onOAuthLoginListener() {
            // Only logs; nothing Facebook-specific is needed when handleResult notifies the
            // callback.
            Log.d(TAG, "onOAuthLoginListener");
            
        }
        
    	/**
    	 * IDP 연결 해제 수행
    	 */
    	@Override
    	protected void onIdpLogout() {
    		// Clears the token and closes any active session, then closes all views.
    		// onProcessError calls it on errors and when the redirect web view is closed.
    		Log.d(TAG, "onIdpLogout");
             if (Session.getActiveSession() != null) {
                 Log.d(TAG, "Session.getActiveSession():close" + Session.getActiveSession().toString());
                 Session.getActiveSession().closeAndClearTokenInformation();
                 Session.getActiveSession().close();
             }
    		HSPUiLauncher.getInstance().closeAllView();
    	}
	}
}
