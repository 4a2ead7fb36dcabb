/*
 * Runs one login attempt as a Runnable and reports the outcome to an HSPResHandler. run() chooses
 * a short queue of commands from the onlyForLnc flag and the current HSPInternalState. It then
 * runs them in order, where a null result means "go on" and a non-null result stops the queue.
 * Commands share mServiceUnavailable with run(), which uses it on failure to pick the UNAVAILABLE
 * state over INVALID. The launching and Litmus check, when queued, always comes before the login
 * or resume step.
 */
package com.ixrorio.hsp.auth.login;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.ixrorio.hsp.HSPBip;
import com.ixrorio.hsp.HSPCore;
import com.ixrorio.hsp.HSPResult;
import com.ixrorio.hsp.HSPServiceProperties;
import com.ixrorio.hsp.auth.OAuthData;
import com.ixrorio.hsp.auth.lnc.HSPLaunchingService;
import com.ixrorio.hsp.core.HSPInternalState;
import com.ixrorio.hsp.core.HSPResHandler;
import com.ixrorio.hsp.core.HSPServiceDomain;
import com.ixrorio.hsp.core.HandlerDelegator;
import com.ixrorio.hsp.debug.ProfilingManager;
import com.ixrorio.hsp.litmus.LitmusService;
import com.ixrorio.hsp.mashup.HSPMashupService;
import com.ixrorio.hsp.ui.ResourceUtil;
import com.ixrorio.hsp.util.Log;
import com.ixrorio.hspls.HandleResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * 로그인 수행을 위한 클래스
 * Silos 를 통해 로그인 페이지를 제공하고
 * Silos 로 부터 응답이 오면 결과를 콜백해준다.
 */
public final class LoginExecutor implements Runnable {
	private static final String TAG = "LoginExecutor";
	/**
	 * Consumed from the front by run(); commands are inner classes and may append to it while the
	 * loop is running.
	 */
	private final List<Command> mCommandList = new ArrayList<Command>(); 
	private final boolean mManualLogin;
	private final HSPResHandler mHandler;
	private final Activity mActivity;
	/**
	 * Set by GetLncInfoCommand when launching info cannot be fetched, the launching state is not
	 * loginable, or Litmus fails; it makes run() set HSP_STATE_UNAVAILABLE instead of
	 * HSP_STATE_INVALID.
	 */
	private boolean mServiceUnavailable;

	private String mOAuthProvider;
	private OAuthData mAuthData;
	/**
	 * Only the first constructor assigns this; the others keep false, so run() chooses its
	 * commands from the state.
	 */
	private Boolean mOnlyForLnc = false;
	
	/**
	 * With onlyForLnc true, run() queues only the launching and Litmus check; provider and auth
	 * data stay null.
	 */
	public LoginExecutor(Activity activity, HSPResHandler handler, Boolean onlyForLnc) {
		this.mActivity = activity;
		this.mManualLogin = false;
		this.mHandler = handler;
		this.mOnlyForLnc = onlyForLnc;
	}

	/**
	 * Both provider and data set, so LoginCommand calls the three-argument HSPSilosService.login.
	 */
	public LoginExecutor(Activity activity, String oauth, OAuthData data, HSPResHandler handler){
		this.mActivity = activity;
		this.mManualLogin = false;
		this.mHandler = handler;
		this.mServiceUnavailable = false;
		this.mOAuthProvider = oauth;
		this.mAuthData = data;
	}

	/**
	 * Provider without data, so LoginCommand calls login(activity, provider).
	 */
	public LoginExecutor(Activity activity, String oauth, HSPResHandler handler) {
		this.mActivity = activity;
		this.mManualLogin = false;
		this.mHandler = handler;
		this.mServiceUnavailable = false;
		this.mOAuthProvider = oauth;
		this.mAuthData = null;
	}
	
	/**
	 * No provider, so LoginCommand falls back to login(activity, manualLogin).
	 */
	public LoginExecutor(Activity activity, boolean manualLogin, HSPResHandler handler) {
		this.mActivity = activity;			
		this.mManualLogin = manualLogin;			
		this.mHandler = handler;	
		this.mServiceUnavailable = false;
		this.mOAuthProvider = null;
		this.mAuthData = null;
	}
	
	@Override
    public void run() {
		HSPInternalState state = HSPInternalState.getCurrentState();
    	Log.d(TAG, "LoginExecutor: state = " + state + " manual login: " + mManualLogin);
		
    	// Example: state MASHUP_ONLINE and flag false queues GetLncInfo then Resume; LNC_ONLINE
    	// queues Login only; any other state queues GetLncInfo then Login.
    	if(mOnlyForLnc){
			//LNC 정보 조회(Litmus 포함)만 수행하고 나머지는 무시한다.
			mCommandList.add(new GetLncInfoCommand());
			
		}else if (state == HSPInternalState.HSP_STATE_LNC_ONLINE) {
			//Lnc만 되어있는 상태인 경우
			//로그인만 진행한다.
			mCommandList.add(new LoginCommand());
		}else{
			//LNC,로그인 진행을 모두 진행 수행한다.
			mCommandList.add(new GetLncInfoCommand());
			if (state == HSPInternalState.HSP_STATE_MASHUP_OFFLINE){
				mCommandList.add(new ResumeCommand());
				
			}else if (state == HSPInternalState.HSP_STATE_MASHUP_ONLINE) {
				mCommandList.add(new ResumeCommand());
				
			}else{
				mCommandList.add(new LoginCommand());
			}
			
		}
				
		//LNC,로그인 진행을 모두 진행 수행한다.
    	HSPResult res = null;
    	boolean litmusInitFail = false;
    	// Stops at the first non-null result; if every command returns null, res stays null and
    	// counts as success below.
    	while (!mCommandList.isEmpty() && res == null) {
    		Command command = null;
    		try {
    			// The command is removed before it runs, so anything it appends is picked up by
    			// later iterations.
    			command = mCommandList.remove(0);
    			res = command.execute();
				// NOT_INIT_BUT_LOGIN from a command is not treated as a stop: the flag is kept and the
				// remaining commands still run, then it is reported after the loop.
				if (res != null && res.getDetailCode() == LitmusService.NOT_INIT_BUT_LOGIN) {
				    litmusInitFail = true;
				    res = null;
				}
			} catch (Throwable ex) {
				Log.e(TAG, ex.toString(), ex);
				
				// When the throwable has no message, the concatenated stack trace is used, so the
				// 61441 result still carries some text.
				String msg = ex.getLocalizedMessage();
				if (msg == null) {
					msg = "";
					StackTraceElement[] stackTrace = ex.getStackTrace();
					for (StackTraceElement elt : stackTrace) {
						msg += elt.toString();
					}
				}
				res = HSPResult.getResult("LOGINSERVICE", 61441, msg);
			}
    	}
    	
    	// The flag wins over any later result, so a later success or failure is replaced by
    	// LITMUS_ERROR with detail NOT_INIT_BUT_LOGIN and the state is left unchanged.
    	if (litmusInitFail) {
    		res = HSPResult.getResult("LOGINSERVICE", LitmusService.LITMUS_ERROR, LitmusService.NOT_INIT_BUT_LOGIN);
    	} else if (res == null) {
            // all succeed
            res = HSPResult.getSuccessResult("LOGINSERVICE");
        } else if (!res.isSuccess()) {
    		// A failure only changes the state here; success leaves whatever state the commands
    		// set.
    		if (mServiceUnavailable) {
            	HSPInternalState.setCurrentStateWithUnlock(HSPInternalState.HSP_STATE_UNAVAILABLE);
    		} else {
                // failed
                HSPInternalState.setCurrentStateWithUnlock(HSPInternalState.HSP_STATE_INVALID);
    		}
        }
    	
         // delegate to handler
    	HandlerDelegator.delegateEventHolder(mHandler, null, res);
    }
    
	 

    /**
     * Returning null lets the next queued command run; returning a result ends the queue with it.
     */
    private interface Command {
    	HSPResult execute();
    }

	/**
	 * Result code 0 or -2130702317 counts as logged in and sets MASHUP_ONLINE; otherwise a
	 * LoginCommand is appended to the queue. The response's code and string are returned as the
	 * result.
	 */
	private class CheckLoginStatusCommand implements Command {
		@Override
		public HSPResult execute() {
			Log.d(TAG, "CheckLoginStatusCommand");
			HandleResponse response = HSPSilosService.checkLoggedIn();
			if (response != null
					&& (response.getResultCode() == 0
						|| response.getResultCode() == -2130702317)){
				//각종 성공
				HSPInternalState.setCurrentStateWithUnlock(HSPInternalState.HSP_STATE_MASHUP_ONLINE);
			}
			else{
				mCommandList.add(new LoginCommand());
			}
			
			return HSPResult.getResult("LOGINSERVICE", response.getResultCode(), response.getResultString());
		}
	}

	/**
	 * Refreshes an existing session; on success it sets MASHUP_ONLINE, starts the heartbeat and
	 * returns null so the queue continues, otherwise it returns the failure result.
	 */
	private class ResumeCommand implements Command {
		@Override
		public HSPResult execute() {
			Log.d(TAG, "ResumeCommand");
			HSPResult res = HSPSilosService.updateLoginStatus();
			
			Log.d(TAG, "HSPSilosService.updateLoginStatus : " + res);
			if (res.isSuccess()) {
				HSPInternalState.setCurrentStateWithUnlock(HSPInternalState.HSP_STATE_MASHUP_ONLINE);
				HSPMashupService.startHeartBeatTask();
				res = null;
			}
			return res;
		}
	}

	private class LoginCommand implements Command {
		@Override
		public HSPResult execute() {
			Log.d(TAG, "LoginNeoCommand");

			ProfilingManager.startTimeMeasure("LoginNeoCommand");

			// Stability reporting, here and in finally, is skipped for Line games.
			if (!HSPServiceDomain.isLineGame()) {
			    HSPBip.reportNeloStabilityIndex(HSPBip.HSPNeloLogLevel.HSP_NELOLOGLEVEL_INFO, "HSP_STAIND_LOGIN_START", "0");
			}

			HSPResult res = null;
			HSPResult loginResult = null;
			try {
				HSPSilosService.initialize();

				// Login is attempted only if Mashup initialization succeeds; otherwise the Mashup
				// result is returned as the failure.
				res = HSPMashupService.initialize(mActivity.getApplicationContext());
				Log.d(TAG, "Mashup Init : " + res);

				if (res.isSuccess()) {
					if (mOAuthProvider != null && mAuthData != null){
						loginResult = HSPSilosService.login(mActivity, mOAuthProvider, mAuthData);
					} else if (mOAuthProvider != null && mAuthData == null) {
						loginResult = HSPSilosService.login(mActivity, mOAuthProvider);
					} else {
						loginResult = HSPSilosService.login(mActivity, mManualLogin);
					}
					res = loginResult;

					if (res.isSuccess()) {
						HSPInternalState.setCurrentStateWithUnlock(HSPInternalState.HSP_STATE_MASHUP_ONLINE);
						HSPMashupService.startHeartBeatTask();
						if (HSPCore.getInstance().getConfiguration().isShowUiWelcomeMessage()) {
						    BridgeToast.showToast(mActivity);
						}
						// Null tells run() this step succeeded.
						res = null;
					} else if (res.getCode() == -2130706321
							|| res.getCode() == 1310831) {
						HSPSilosService.showPunishAlert(mActivity);
					} else if (res.getCode() == -2130706320
							|| res.getCode() == 1310832) {
						HSPSilosService.showLoginAlert(mActivity, res);
					}
				}
			} catch (Exception ex) {
				Log.e(TAG, ex.toString(), ex);
				// Any exception in init or login becomes code 61446 with the exception message.
				res = HSPResult.getResult("LOGINSERVICE", 61446, ex.getLocalizedMessage());
			} finally {
			    // Runs on every path: it reports completion when login succeeded, otherwise
			    // failure with the login result's detail, or with res (the Mashup or 61446 result)
			    // when login never produced one.
			    if (!HSPServiceDomain.isLineGame()) {
    			    if (loginResult != null && loginResult.isSuccess()) {
            		    HSPBip.reportNeloStabilityIndex(HSPBip.HSPNeloLogLevel.HSP_NELOLOGLEVEL_INFO, "HSP_STAIND_LOGIN_COMPLETE", String.valueOf(0), loginResult.getDetail());
            	    } else {
            	        // without a login result, report the mashup or exception result instead
            	        HSPBip.reportNeloStabilityIndex(HSPBip.HSPNeloLogLevel.HSP_NELOLOGLEVEL_ERROR, "HSP_STAIND_LOGIN_FAILED", String.valueOf(16385), (loginResult != null ? loginResult : res).getDetail());
            	    }
			    }
    
				ProfilingManager.endTimeMeasure("LoginNeoCommand");
			}
			return res;
		}
	}

	/**
	 * Fetches launching info, shows the launching notice, checks the launching state, then runs
	 * Litmus detection, stopping at the first failing stage with a result.
	 */
	private class GetLncInfoCommand implements Command {
		@Override
		public HSPResult execute() {
			Log.d(TAG, "GetLncInfoCommand");
			ProfilingManager.startTimeMeasure("Get LNC in Login");
			HSPResult result;
			boolean res = HSPLaunchingService.getLaunchingInfoMap(false);
			ProfilingManager.endTimeMeasure("Get LNC in Login");
			if (res == false) {
				Log.e(TAG, "Get Launching Server Info failed");
				mServiceUnavailable = true;
				if (!HSPServiceDomain.isLineGame()) {
				    HSPBip.reportNeloStabilityIndex(HSPBip.HSPNeloLogLevel.HSP_NELOLOGLEVEL_INFO, "HSP_STAIND_LOGIN_START", String.valueOf(4097), "Get Launching Server Info failed. lnc:" + HSPCore.getInstance().getConfiguration().getAddressLaunching());
				}
				// Same 4097 code as the stability report above.
				result = HSPResult.getResult("LOGINSERVICE", 4097);
			} else {
				// Show Notice
				HSPLaunchingService.showLaunchingNotice(mActivity);

				// Check Launching State
				res = HSPLaunchingService.checkLanuchingState(mActivity);

				if (!res) {
					Log.e(TAG, "Launching Server is not Loginable");
					mServiceUnavailable = true;

					HSPServiceProperties.HSPLaunchingState state = HSPCore.getInstance().getServiceProperties().getLaunchingState();
					if (!HSPServiceDomain.isLineGame()) {
					    HSPBip.reportNeloStabilityIndex(HSPBip.HSPNeloLogLevel.HSP_NELOLOGLEVEL_INFO, "HSP_STAIND_LOGIN_START", String.valueOf(state.getResultCode()), "Launching Server is not Loginable");
					}
					// For the three inspection states, a one-time "inspection.pref" value picks
					// the detail: "false" gives 8205, "true" gives 8206, and absent or anything
					// else gives no detail.
					if (state == HSPServiceProperties.HSPLaunchingState.HSP_LAUNCHINGSTATE_IXRORIO_INSPECTION
							|| state == HSPServiceProperties.HSPLaunchingState.HSP_LAUNCHINGSTATE_GAME_INSPECTION
							|| state == HSPServiceProperties.HSPLaunchingState.HSP_LAUNCHINGSTATE_PLATFORM_INSPECTION) {
						SharedPreferences pref = ResourceUtil.getContext().getSharedPreferences("inspection.pref", Context.MODE_PRIVATE);
						String platformAgent = pref.getString("inspection.pref", null);
						// Removed at once, so the stored value affects only the first inspection
						// failure after it was written.
						pref.edit().remove("inspection.pref").commit();
						if ("false".equals(platformAgent)) {
							result = HSPResult.getResult("LOGINSERVICE", state.getResultCode(), 8205);
						} else if ("true".equals(platformAgent)) {
							result = HSPResult.getResult("LOGINSERVICE", state.getResultCode(), 8206);
						} else {
							result = HSPResult.getResult("LOGINSERVICE", state.getResultCode());
						}
					} else {
						result = HSPResult.getResult("LOGINSERVICE", state.getResultCode());
					}
				} else {
					ProfilingManager.startTimeMeasure("Litmus in Login");
					// Reached only when the launching state is loginable; Litmus then decides
					// whether login may go on.
					result = LitmusService.detect(mActivity);
					ProfilingManager.endTimeMeasure("Litmus in Login");
					
					int detailCode = result.getDetailCode();
					if(!result.isSuccess() && HSPServiceDomain.isLineGame() == false){
					    HSPBip.reportNeloStabilityIndex(HSPBip.HSPNeloLogLevel.HSP_NELOLOGLEVEL_INFO, "HSP_STAIND_LOGIN_START", String.valueOf(detailCode), "Litmus init failed or detected...");
					}
					
					// NOT_INIT_BUT_LOGIN counts as passing the launching step: the state still becomes
					// LNC_ONLINE, but the result is kept so run() can see the Litmus init failure.
					if(result.isSuccess() || detailCode == LitmusService.NOT_INIT_BUT_LOGIN){
						 HSPInternalState.setCurrentState(HSPInternalState.HSP_STATE_LNC_ONLINE);
						 if(detailCode != LitmusService.NOT_INIT_BUT_LOGIN){
							 // Plain success returns null so run() moves on to the login or resume
							 // command.
							 result = null;
						 }
					}else{
						// A Litmus failure other than NOT_INIT_BUT_LOGIN leaves the state
						// unchanged and returns the result, which stops the queue.
						Log.e(TAG, "Litmus detected...");
						mServiceUnavailable = true;
					}
				}
			}
			return result;
		}
	}
}
