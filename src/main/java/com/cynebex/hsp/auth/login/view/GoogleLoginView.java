/*
 * Runs Google sign-in from a login view. The constructor resets the shared Google login state.
 * Each onResume checks Google Play services first, then the game helper's cancel and connection
 * flags. Only while the state is still INIT does it launch GoogleLoginActivity, and it moves the
 * state on so the activity is launched once. Failures are reported by storing an HSPResult with
 * the silos service and closing the views, and onActivityResult maps the result codes from
 * GoogleLoginActivity onto the same kind of report.
 */
package com.cynebex.hsp.auth.login.view;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.ixrorio.hsp.HSPResult;
import com.ixrorio.hsp.auth.login.HSPSilosService;
import com.ixrorio.hsp.core.HSPInternalState;
import com.ixrorio.hsp.ui.DialogManager;
import com.ixrorio.hsp.ui.HSPUiLauncher;
import com.ixrorio.hsp.ui.HSPUiUri;
import com.ixrorio.hsp.ui.ResourceUtil;
import com.ixrorio.hsp.util.Log;
import com.cynebex.hsp.auth.login.GoogleLoginActivity;
import com.cynebex.hsp.auth.login.LoginUtil;
import com.cynebex.hsp.auth.login.OneBuildLoginService;

/**
 * 구글 로그인시 진입하는 view
 */
public class GoogleLoginView extends ToastLoginView {
    private static final String TAG = "GoogleLoginView";

    /**
     * Request code used when starting GoogleLoginActivity; onActivityResult branches on resultCode
     * and only logs this value.
     */
    private static int REQUEST_CODE = 1001;

    public GoogleLoginView(HSPUiUri uri) {
        super(uri);

        Log.d(TAG, "GoogleLoginView");

        // Resetting to INIT lets the first onResume start the sign-in flow.
        LoginUtil.setGGLoginResultType(LoginUtil.GGLoginResultType.INIT);

        // Clears any connection result left over from an earlier attempt, so onResume does not
        // report a stale failure.
        OneBuildLoginService.getGameHelper().setConnectionResult(null);

    }

    private void googleLogin() {
        Log.d(TAG, "googleLogin");

        Intent intent = new Intent(ResourceUtil.getContext(), GoogleLoginActivity.class);
        ResourceUtil.getActivity().startActivityForResult(intent, REQUEST_CODE);

    }


    @Override
    protected void onResume() {
        super.onResume();

        Log.d(TAG, "onResume => " + HSPInternalState.isLock());

        // Checked on every resume before any other state, so a missing or unusable Play services
        // install takes priority over every other case.
        int googlePlayResult = GooglePlayServicesUtil.isGooglePlayServicesAvailable(ResourceUtil.getActivity());

        if (googlePlayResult != ConnectionResult.SUCCESS) {
            Log.d(TAG, "Google Play Service is unstable or not install");

            Dialog googlePlayDialog = GooglePlayServicesUtil.getErrorDialog(googlePlayResult, ResourceUtil.getActivity(), 100, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {

                    // Cancelling the Play services dialog ends login with code 16389 and closes
                    // every view.
                    HSPResult result = HSPResult.getResult("LOGINSERVICE", 16389, "ERROR_GOOGLE_PLAY_SERVICE");
                    HSPSilosService.setLoginResult(result);
                    
                    closeAllView();
                }
            });

            googlePlayDialog.show();

        } else if (OneBuildLoginService.getGameHelper().isSignInCancelled()) {

            // A cancelled sign-in is reset on the helper, with connect-on-start turned back on, so
            // the next attempt starts clean; it is then reported as a permission error.
            OneBuildLoginService.getGameHelper().setConnectOnStart(true);
            OneBuildLoginService.getGameHelper().setSignInCancelled(false);
            OneBuildLoginService.getGameHelper().setConnectionResult(null);

            HSPResult result = HSPResult.getResult("LOGINSERVICE", 16389, "ERROR_GOOGLE_PERMISSION");
            HSPSilosService.setLoginResult(result);

            closeAllView();

        }else if(OneBuildLoginService.getGameHelper().getConnectionResult() != null && OneBuildLoginService.getGameHelper().getConnectionResult().getErrorCode() != ConnectionResult.SUCCESS){
            // Cleared before reporting, so a later view does not see this failed connection again.
            OneBuildLoginService.getGameHelper().setConnectionResult(null);

            HSPResult result = HSPResult.getResult("LOGINSERVICE", 16385, "ERROR_GOOGLE_CONNECTION");
            HSPSilosService.setLoginResult(result);

            closeAllView();
        }else if (LoginUtil.getLoginResultType().getValue() == LoginUtil.GGLoginResultType.INIT.getValue()) {

            DialogManager.showProgressDialog(false);
            // Moving off INIT before launching means later resumes, such as the return from
            // GoogleLoginActivity, skip this branch and do not start a second sign-in.
            LoginUtil.setGGLoginResultType(LoginUtil.GGLoginResultType.NOT_GOOGLE_SIGN);
            googleLogin();
        }


    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.d(TAG, "onActivityResult : " + requestCode + " : " + resultCode);

        super.onActivityResult(requestCode, resultCode, data);

        // REQUEST_CODE_TOKEN_AUTH is only logged; no login result is set here.
        if (resultCode == GoogleLoginActivity.REQUEST_CODE_TOKEN_AUTH) {

            Log.d(TAG, "onActivityResult : REQUEST_CODE_TOKEN_AUTH " + requestCode + " : " + resultCode);
        } else if (resultCode == GoogleLoginActivity.ERROR_CODE_USER_RECOVERABLE_AUTH) {
            Log.d(TAG, "onActivityResult : ERROR_CODE_USER_RECOVERABLE_AUTH " + requestCode + " : " + resultCode);

            // A recoverable auth error is reported as a permission failure with code 16389.
            HSPResult result = HSPResult.getResult("LOGINSERVICE", 16389, "ERROR_GOOGLE_PERMISSION");
            HSPSilosService.setLoginResult(result);

            closeAllView();
        } else if (resultCode == GoogleLoginActivity.ERROR_CODE_TOKEN_AUTH || resultCode == GoogleLoginActivity.ERROR_CODE_GOOGLE_LOGIN) {

            String resultMsg = null;

            if (resultCode == GoogleLoginActivity.ERROR_CODE_TOKEN_AUTH) {
                // Both error codes sign out of Google first, so the next attempt starts without
                // the failed account.
                OneBuildLoginService.googleLogout();
                resultMsg = "ERROR_TOKEN_AUTH::";
            } else if (resultCode == GoogleLoginActivity.ERROR_CODE_GOOGLE_LOGIN) {
                OneBuildLoginService.googleLogout();
                resultMsg = "ERROR_GOOGLE_LOGIN::";
            }

            // Example: a token error gives "ERROR_TOKEN_AUTH::" followed by the detail held in
            // LoginUtil.mResultObj, reported under code 16385.
            resultMsg = resultMsg + LoginUtil.mResultObj.getDetail();

            HSPResult result = HSPResult.getResult("LOGINSERVICE", 16385, resultMsg);
            HSPSilosService.setLoginResult(result);

            // Back to INIT so that a new GoogleLoginView can launch sign-in again.
            LoginUtil.setGGLoginResultType(LoginUtil.GGLoginResultType.INIT);
            // 현재 스택의 모든 계층 처리
            if(HSPInternalState.isLock()){
                // The UI lock is released before all views close, so it is not left held once the
                // screens are gone.
                HSPInternalState.unlock();
            }
            HSPUiLauncher.getInstance().closeAllView();
        }

    }

}
