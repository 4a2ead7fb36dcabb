package com.ixrorio.hsp.auth.login;

import android.app.Activity;

import com.ixrorio.hsp.HSPResult;
import com.ixrorio.hsp.core.HSPResHandler;

/**
 * The login plug-in: the installed service signs in through its own screens. The platform holds
 * one installed service and whether a login through it is in progress.
 */
public abstract class LoginService {

	public enum HSPAuthType {
	}

	/**
	 * One installed service at a time: setting another replaces it. Null means none, which
	 * HSPCore.logout skips.
	 */
	private static LoginService sLoginService;
	/**
	 * Volatile so that a flag set on one thread is seen on another without locking.
	 */
	private volatile boolean mLoginProcessing;

	public static LoginService getLoginService() {
		return sLoginService;
	}

	protected static void setLoginService(LoginService loginService) {
		sLoginService = loginService;
	}

	public void setIsLoginProcessing(boolean processing) {
		mLoginProcessing = processing;
	}

	public boolean isLoginProcessing() {
		return mLoginProcessing;
	}

	public abstract HSPResult login(Activity activity, boolean manualLogin);

	public abstract HSPResult login(Activity activity, String oAuthProvider);

	public abstract HSPResult logout();

	public abstract String getUserId();

	public abstract void appLogin(Activity activity, HSPAuthType loginType, HSPResHandler handler);
}
