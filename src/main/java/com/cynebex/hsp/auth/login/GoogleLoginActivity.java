/*
 * Runs a Google sign-in through the shared GameHelper, exchanges the resulting OAuth token for a
 * login at a token-login URL, and reports the outcome to the caller through result codes. onCreate
 * registers this activity with the helper and starts a user-initiated sign-in. Success, or a
 * returning consent or token request in onActivityResult, starts a background task that fetches
 * the token and calls LoginUtil with a GoogleCB callback. A static instance guarded by lock lets
 * the static requestDestroy finish the current activity from callbacks. Failures set detail text
 * on LoginUtil.mResultObj and close with an error code.
 */
package com.cynebex.hsp.auth.login;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
import com.google.example.games.basegameutils.GameHelper;
import com.ixrorio.hsp.auth.lnc.LncIdpInfo;
import com.ixrorio.hsp.auth.lnc.LncInfoManager;
import com.ixrorio.hsp.ui.DeviceController;
import com.ixrorio.hsp.ui.ResourceUtil;
import com.ixrorio.hsp.util.Log;
import com.ixrorio.hsp.util.PreferenceUtil;
import com.ixrorio.hsp.util.StringUtil;

public class GoogleLoginActivity extends Activity implements GameHelper.GameHelperListener {

	private static final String TAG = "GoogleLoginActivity";
	/**
	 * Static so the static requestDestroy can reach the live activity; onDestroy clears it only
	 * while it still points at that activity, so a newer instance is not dropped.
	 */
	private static Activity instance = null;
	private static final Object lock = new Object();

	/**
	 * Matched as a request code in onActivityResult and also set by GoogleCB as the success
	 * result; 400 and 500 are matched as request codes too, while the rest serve only as result
	 * codes.
	 */
	public static final int REQUEST_CODE_TOKEN_AUTH = 100;
	public static final int ERROR_CODE_TOKEN_AUTH = 200;
	public static final int ERROR_CODE_GOOGLE_LOGIN = 300;
	public static final int ERROR_CODE_GOOGLE_PLAY_SERVICE = 400;
	public static final int ERROR_CODE_USER_RECOVERABLE_AUTH = 500;

	protected GoogleApiClient getApiClient() {
		return OneBuildLoginService.getGameHelper().getApiClient();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");

		setContentView(ResourceUtil.getLayout("hsp_auth_toast_facebook_mapping_translucent"));

		instance = this;

		OneBuildLoginService.getGameHelper().setMaxAutoSignInAttempts(9999); //자동 로그인 시도 횟수를 사실상 제한하지 않음
		OneBuildLoginService.getGameHelper().setup(this);

		// setup registers this activity as the listener for onSignInSucceeded and onSignInFailed,
		// so it has to run before the sign-in begins.
		OneBuildLoginService.getGameHelper().beginUserInitiatedSignIn();

	}

	@Override
	protected void onStart() {
		Log.d(TAG, "onStart");
		super.onStart();


		Log.d(TAG, "isConnected() : " + getApiClient().isConnected());
		Log.d(TAG, "isConnectOnStart() : " + OneBuildLoginService.getGameHelper().isConnectOnStart());
		Log.d(TAG, "isUserInitiatedSignIn() : " + OneBuildLoginService.getGameHelper().isUserInitiatedSignIn());


		// Reconnects only when the helper is meant to connect on start and the client is not yet
		// connected, so each return to the foreground does not start a second connect.
		if(OneBuildLoginService.getGameHelper().isConnectOnStart() && getApiClient().isConnected() == false) {
			OneBuildLoginService.getGameHelper().onStart(this);
		}

	}

	@Override
	protected void onStop() {
		super.onStop();
	}


	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestroy");
		synchronized (lock) {
			if (instance == this) instance = null;
		}
		super.onDestroy();

	}


	@Override
	protected void onResume() {
		Log.d(TAG, "onResume");
		super.onResume();

		// A cancelled sign-in is picked up when the activity resumes and closes it with
		// ERROR_CODE_GOOGLE_LOGIN.
		if (OneBuildLoginService.getGameHelper().isSignInCancelled()) {
			LoginUtil.mResultObj.setDetail("isSignInCancelled");
			setResult(ERROR_CODE_GOOGLE_LOGIN, getIntent());
			requestDestroy();
		}
	}


	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.d(TAG, "onNewIntent");
		if (intent != null) {
			setIntent(intent);
		}
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

		Log.d(TAG, "onActivityResult : requestCode : " + requestCode +" resultCode : "+resultCode);


		Log.d(TAG, "onActivityResult : " + OneBuildLoginService.getGameHelper().isConnecting());

		// Branch order matters: code 100 retries the token fetch whatever resultCode it carries,
		// but 500 retries only with RESULT_OK. For example, 500 with RESULT_CANCELED fails this
		// test, skips the 400 branch and lands in the 500 branch, which finishes.
		if ((requestCode == REQUEST_CODE_TOKEN_AUTH) || (requestCode == ERROR_CODE_USER_RECOVERABLE_AUTH && resultCode == Activity.RESULT_OK)) {
			getAndUseAuthTokenInAsyncTask();

		} else if (requestCode == ERROR_CODE_GOOGLE_PLAY_SERVICE) {
			LoginUtil.mResultObj.setDetail("ERROR_CODE_GOOGLE_PLAY_SERVICE");
			setResult(ERROR_CODE_GOOGLE_LOGIN, getIntent());
			finish();
		} else if (requestCode == ERROR_CODE_USER_RECOVERABLE_AUTH) {
			//Token 권한 요청이 승인되지 않으면 종료
			setResult(ERROR_CODE_USER_RECOVERABLE_AUTH, getIntent());
			finish();
		} else if (OneBuildLoginService.getGameHelper().isConnecting() == false) {
			LoginUtil.mResultObj.setDetail("GameHelper is not Connecting");
			setResult(ERROR_CODE_GOOGLE_LOGIN, getIntent());
			finish();
		} else {
			//그 밖의 requestCode는 에러 다이얼로그 없이 GameHelper에 전달
			super.onActivityResult(requestCode, resultCode, data);
			// Dialogs are turned off just for this forwarded result and turned back on afterwards.
			OneBuildLoginService.getGameHelper().setShowErrorDialogs(false);
			OneBuildLoginService.getGameHelper().onActivityResult(requestCode, resultCode, data);
			OneBuildLoginService.getGameHelper().setShowErrorDialogs(true);
		}
	}


	@Override
	public void onSignInFailed() {
		Log.d(TAG, "onSignInFailed");

		LoginUtil.mResultObj.setDetail("onSignInFailed");
		setResult(ERROR_CODE_GOOGLE_LOGIN, getIntent());
		requestDestroy();
	}


	@Override
	public void onSignInSucceeded() {
		Log.d(TAG, "onSignInSucceeded");

		LoginUtil
				.setGGLoginResultType(LoginUtil.GGLoginResultType.NOT_HSP_LOGIN);

		try {
			// Only starting the task is serialized with requestDestroy; the token work itself runs
			// later, outside the lock.
			synchronized (lock) {
				getAndUseAuthTokenInAsyncTask();
			}
		}catch (Exception e) {
			setResult(ERROR_CODE_TOKEN_AUTH, getIntent());
			finish();

		}
	}

	/**
	 * Retrieve the authToken for the account. You should only call this method
	 * from within an async thread as the implementation makes network calls
	 * (directly and indirectly) and will block.
	 */
	void getAndUseAuthTokenBlocking() {
		Log.d(TAG, "getAndUseAuthTokenBlocking");
		// Retrieve an OAuth token for the selected account and use it
		// to log in with the token login URL.
		try {
			String scopeStr = "oauth2:";
			LoginUtil.mResultObj.setDetail("try to Google Token");


			// Clears any saved token from GoogleAuthUtil's cache first, so getToken returns a
			// fresh token instead of the cached one.
			if (PreferenceUtil.getPreferences().getString("silos.login.google.accesstoken",
					null) != null) {
				GoogleAuthUtil.clearToken(
						this,
						PreferenceUtil
								.getPreferences()
								.getString(
										"silos.login.google.accesstoken",
										null));
			}

			// The scope reads "oauth2:" followed by the space-separated plus.login and plus.me
			// URLs and "profile". The account name needs a connected client, so this only works
			// after sign-in.
			String token = GoogleAuthUtil
					.getToken(
							this,
							Plus.AccountApi.getAccountName(getApiClient()),
							(scopeStr
									+ "https://www.googleapis.com/auth/plus.login"
									+ " https://www.googleapis.com/auth/plus.me" + " profile"));
			//これまでの、プリファレンスに保管する
			PreferenceUtil.savePreference(
					"silos.login.google.accesstoken", token);

			// Do something with token
			LncIdpInfo lncIdpInfo = LncInfoManager.getIdpInfo("google");
			String clientId = lncIdpInfo.getClientId();
			String snsClientId = lncIdpInfo.getId();
			String tokenUrl = (String) LncInfoManager.getLoginUrlMap().get("toastLoginUrl");
			// Only the token is URL-encoded; both client ids are appended as they are, after a
			// base URL that is expected to end where the path begins.
			tokenUrl += "tokenLogin.nhn?agreeYn=N&returnType=JSON&snsCd=google";
			tokenUrl += "&clientId=" + clientId;
			tokenUrl += "&snsClientId=" + snsClientId;
			tokenUrl += "&snsToken=" + StringUtil.getUrlEncodedString(token);

			// The result of the login arrives in GoogleCB.
			LoginUtil.loginByOAuthWithTokenUrl(tokenUrl, LoginUtil.mLoginTp, new GoogleCB());

		}catch (UserRecoverableAuthException userAuthEx) {

			//Start the next activity to show the user a dialog requesting the permission.
			//Re-attempt your request once the user has granted the permission
			Log.d(TAG, "DeviceController.getOrientation() : "+DeviceController.getOrientation());
			// The consent screen returns to onActivityResult as request 500, which retries the
			// fetch on RESULT_OK. The orientation is pinned before it is shown.
			setRequestedOrientation(DeviceController.getOrientation());
			startActivityForResult( userAuthEx.getIntent(), ERROR_CODE_USER_RECOVERABLE_AUTH);


		} catch (Exception e) {

			Log.e(TAG, "GET TOKEN ERROR", e);
			setResult(ERROR_CODE_TOKEN_AUTH, getIntent());
			// Resets the result type set in onSignInSucceeded before closing.
			LoginUtil
					.setGGLoginResultType(LoginUtil.GGLoginResultType.INIT);
			requestDestroy();
		}

	}


	void getAndUseAuthTokenInAsyncTask() {

		Log.d(TAG, "getAndUseAuthTokenInAsyncTask");

		AsyncTask task = new AsyncTask() {
			@Override
			protected Object doInBackground(Object... params) {

				try {
					// The blocking method catches its own exceptions, so only those thrown inside
					// its handlers reach this catch.
					getAndUseAuthTokenBlocking();
				} catch (Exception e) {
					setResult(ERROR_CODE_TOKEN_AUTH, getIntent());
					finish();
				}



				return null;
			}

		};

		// Runs the network work off the main thread; the parameter is unused.
		task.execute((Void) null);
	}



	/**
	 * Nulling instance under lock makes a repeated call do nothing.
	 */
	public static void requestDestroy() {
		Log.d(TAG, "requestDestroy");
		synchronized (lock) {
			if (instance != null) {
				instance.finish();
				instance = null;
			}
		}
	}

	/**
	 * An inner class, so setResult and getIntent act on the enclosing activity.
	 */
	public class GoogleCB extends LoginUtilCB {

		private static final String TAG = "GoogleCB";

		@Override
		protected void onIdpLogout(){
			Log.d(TAG, "onIdpLogout");
			OneBuildLoginService.googleLogout();
			LoginUtil.setGGLoginResultType(LoginUtil.GGLoginResultType.INIT);

		}

		@Override
		protected void onOAuthLoginListener(){
			Log.d(TAG, "onOAuthLoginListener");
			LoginUtil.setGGLoginResultType(LoginUtil.GGLoginResultType.INIT);
			// Success closes with REQUEST_CODE_TOKEN_AUTH as the result code.
			setResult(REQUEST_CODE_TOKEN_AUTH, getIntent());
			requestDestroy();

		}
	}

}
