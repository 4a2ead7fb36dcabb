package com.ixrorio.hsp.auth.login;

import com.ixrorio.hsp.HSPCore;
import com.ixrorio.hsp.HSPResult;
import com.ixrorio.hsp.auth.OAuthData;
import com.ixrorio.hsp.core.HSPResHandler;
import com.ixrorio.hsp.core.HSPThreadPoolManager;
import com.ixrorio.hsp.core.HandlerDelegator;

/**
 * Logs in or maps the current member with OAuth data that a login screen obtained.
 */
public final class HSPLoginService {

	private static volatile boolean sWelcomeLogin;

	private HSPLoginService() {
	}

	public static void loginByOAuth(String idp, OAuthData data, HSPResHandler handler) {
		// Needs createInstance to have run. Unlike HSPCore.login, this does not wait for or take
		// the login lock.
		HSPThreadPoolManager.execute(new LoginExecutor(HSPCore.getInstance().getGameActivity(), idp, data, handler));
	}

	/** Links the signed-in member to the account of the data; "Y" takes it from another member. */
	public static void mapByOAuth(final String idp, final OAuthData data, final String overwriteYN,
			final HSPResHandler handler) {
		HSPThreadPoolManager.execute(new Runnable() {
			@Override
			public void run() {
				// Only "Y", in any case, means overwrite; null or any other value maps without
				// overwriting.
				HSPResult result = HSPSilosService.mapByOAuth(idp, data, "Y".equalsIgnoreCase(overwriteYN));
				// The result reaches the handler on the main looper; a null handler drops it.
				HandlerDelegator.delegateEventHolder(handler, null, result);
			}
		});
	}

	/** Whether the current login was completed through the login screens. */
	public static void setWelcomeLogin(boolean welcomeLogin) {
		sWelcomeLogin = welcomeLogin;
	}
}
