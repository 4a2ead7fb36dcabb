/*
 * Runs the platform session for one game activity. createInstance resets the launching information
 * and internal state and starts the Litmus setup; login, logout, account mapping and suspend then
 * act on the shared HSPInternalState and HSPSilosService. Logins run on HSPThreadPoolManager
 * workers and are serialised by the HSPInternalState lock, which each one waits for under that
 * class's monitor. Registered listeners are told about login, logout and account resets, and
 * logout, mapping and suspend results are posted to the main looper. getInstance returns null
 * until createInstance has run.
 */
package com.ixrorio.hsp;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.ixrorio.hsp.auth.lnc.LncInfoManager;
import com.ixrorio.hsp.auth.login.HSPSilosService;
import com.ixrorio.hsp.auth.login.LoginExecutor;
import com.ixrorio.hsp.auth.login.LoginService;
import com.ixrorio.hsp.core.HSPInternalState;
import com.ixrorio.hsp.core.HSPResHandler;
import com.ixrorio.hsp.core.HSPThreadPoolManager;
import com.ixrorio.hsp.litmus.LitmusService;
import com.ixrorio.hsp.util.Log;
import com.ixrorio.hsp.util.PreferenceUtil;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The platform SDK's entry point: one instance for the game activity. Logins run on the
 * platform's worker threads, one at a time, and every callback arrives on the main looper.
 */
public final class HSPCore {

	private static final String TAG = "HSPCore";

	public interface HSPLoginCB {
		void onLogin(HSPResult result, boolean playable);
	}

	public interface HSPLogoutCB {
		void onLogout(HSPResult result);
	}

	public interface HSPSuspendCB {
		void onSuspend(HSPResult result);
	}

	public interface HSPReMappingAndMemberNoCB {
		void onIdpIDMap(HSPResult result, long prevMemberNo);
	}

	public interface HSPBeforeLoginListener {
		void onBeforeLogin();
	}

	public interface HSPAfterLoginListener {
		void onAfterLogin();
	}

	public interface HSPAfterLogoutListener {
		void onAfterLogout();
	}

	public interface HSPAfterResetAccountListener {
		void onAfterResetAccount();
	}

	/**
	 * Volatile so that the unsynchronised getInstance sees an instance published by the
	 * synchronised createInstance.
	 */
	private static volatile HSPCore sInstance;

	private final Activity mGameActivity;
	private final int mGameNo;
	private final HSPServiceProperties mServiceProperties = new HSPServiceProperties();
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());

	/**
	 * Copy-on-write lists let listeners be added or removed while another thread is notifying
	 * them; each loop walks a snapshot.
	 */
	private final List<HSPBeforeLoginListener> mBeforeLoginListeners = new CopyOnWriteArrayList<>();
	private final List<HSPAfterLoginListener> mAfterLoginListeners = new CopyOnWriteArrayList<>();
	private final List<HSPAfterLogoutListener> mAfterLogoutListeners = new CopyOnWriteArrayList<>();
	private final List<HSPAfterResetAccountListener> mAfterResetAccountListeners = new CopyOnWriteArrayList<>();

	private HSPCore(Activity gameActivity, int gameNo) {
		mGameActivity = gameActivity;
		mGameNo = gameNo;
	}

	/**
	 * Creates the core for the game activity, with nothing launched or signed in yet, and starts
	 * initialising the security checks.
	 */
	public static synchronized boolean createInstance(Activity gameActivity, int gameNo, String gameId, String gameVersion) {
		Log.d(TAG, "createInstance: game " + gameNo + " " + gameId + " " + gameVersion);
		// A second call replaces the instance, so listeners and service properties held by the old
		// one are dropped.
		sInstance = new HSPCore(gameActivity, gameNo);
		LncInfoManager.setLaunchingInfoMap(null);
		// Setting INIT through this call also releases the login lock and wakes any login thread
		// waiting for it.
		HSPInternalState.setCurrentStateWithUnlock(HSPInternalState.HSP_STATE_INIT);
		// Litmus starts on a worker thread; this method returns before that work finishes.
		LitmusService.initialize(gameActivity.getApplicationContext());
		return true;
	}

	public static HSPCore getInstance() {
		return sInstance;
	}

	public static boolean isInitialized() {
		return sInstance != null;
	}

	public void login(Activity activity, boolean manualLogin, HSPLoginCB callback) {
		// A null provider makes runLogin use the manualLogin executor.
		runLogin(new Login(callback), activity, manualLogin, null);
	}

	public void login(Activity activity, HSPOAuthProvider provider, HSPLoginCB callback) {
		// The provider is passed as its wire string, and that executor constructor takes no
		// manualLogin flag.
		runLogin(new Login(callback), activity, false, provider.toString());
	}

	private void runLogin(final Login login, final Activity activity, final boolean manualLogin, final String provider) {
		// Before-login listeners run on the caller's thread before the login task is queued.
		for (HSPBeforeLoginListener listener : mBeforeLoginListeners) {
			listener.onBeforeLogin();
		}
		HSPThreadPoolManager.execute(new Runnable() {
			@Override
			public void run() {
				// The loop re-checks after every wake-up, because unlock wakes all waiters and
				// another login may take the lock first; isLock and lock synchronise on this same
				// class monitor.
				synchronized (HSPInternalState.class) {
					while (HSPInternalState.isLock()) {
						try {
							HSPInternalState.class.wait();
						} catch (InterruptedException e) {
							// After an interrupt the interrupt flag is restored and the login is
							// skipped, so this login's callback is not called.
							Thread.currentThread().interrupt();
							return;
						}
					}
					HSPInternalState.lock();
				}
				// The executor runs synchronously on this worker thread while the lock is held.
				try {
					(provider == null ? new LoginExecutor(activity, manualLogin, login)
							: new LoginExecutor(activity, provider, login)).run();
				} finally {
					// The lock may already have been released during the login, for example
					// through setCurrentStateWithUnlock; the finally block releases it even if the
					// executor throws.
					if (HSPInternalState.isLock()) {
						HSPInternalState.unlock();
					}
				}
			}
		});
	}

	/** Turns a login's result into the game's callback. */
	private final class Login implements HSPResHandler {
		private final HSPLoginCB mCallback;

		Login(HSPLoginCB callback) {
			mCallback = callback;
		}

		@Override
		public void onReceive(Object context, HSPResult result, byte[] recData) {
			// After-login listeners run only on success and always before the game's callback.
			if (result.isSuccess()) {
				for (HSPAfterLoginListener listener : mAfterLoginListeners) {
					listener.onAfterLogin();
				}
			}
			// Playability is read from the launching state at the moment the result arrives.
			mCallback.onLogin(result, isPlayable(mServiceProperties.getLaunchingState()));
		}
	}

	/**
	 * Only OK (0) and a newer client version existing (8195) count as playable; for example 8194
	 * (client version fail) or 8199 (blocked device) gives false.
	 */
	private static boolean isPlayable(HSPServiceProperties.HSPLaunchingState state) {
		return state == HSPServiceProperties.HSPLaunchingState.HSP_LAUNCHINGSTATE_OK
				|| state == HSPServiceProperties.HSPLaunchingState.HSP_LAUNCHINGSTATE_CLIENT_LATESET_VERSION_EXIST;
	}

	/** Signs out of the login plug-in and the platform. */
	public void logout(final HSPLogoutCB callback) {
		// The plug-in logout runs only when a login service is installed; the platform logout, the
		// INIT state and the lock release happen whatever the results are.
		HSPThreadPoolManager.execute(new Runnable() {
			@Override
			public void run() {
				LoginService loginService = LoginService.getLoginService();
				if (loginService != null) {
					loginService.logout();
				}
				final HSPResult result = HSPSilosService.logout();
				HSPInternalState.setCurrentStateWithUnlock(HSPInternalState.HSP_STATE_INIT);
				// Logout listeners run on the main thread even when the platform logout failed,
				// and before the game's callback.
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						for (HSPAfterLogoutListener listener : mAfterLogoutListeners) {
							listener.onAfterLogout();
						}
						callback.onLogout(result);
					}
				});
			}
		});
	}

	/**
	 * Links the signed-in member to an account of the provider, through the provider's login
	 * screen; with overwrite, an account that belongs to another member is taken from it. The
	 * callback gets the member number from before the mapping.
	 */
	public void requestMappingToAccount(final HSPMappingType type, final boolean overwrite,
			final HSPReMappingAndMemberNoCB callback) {
		HSPThreadPoolManager.execute(new Runnable() {
			@Override
			public void run() {
				// The member number is read before the mapping call, so the callback can report
				// the member as it was before.
				final long previousMemberNo = getMemberNo();
				final HSPResult result = HSPSilosService.silosToastMappingAPI(mGameActivity, type.toString(), overwrite);
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						// Reset-account listeners run only for a successful mapping made with
						// overwrite.
						if (result.isSuccess() && overwrite) {
							for (HSPAfterResetAccountListener listener : mAfterResetAccountListeners) {
								listener.onAfterResetAccount();
							}
						}
						callback.onIdpIDMap(result, previousMemberNo);
					}
				});
			}
		});
	}

	/** Takes an online session offline; the next login resumes it. */
	public void suspend(final HSPSuspendCB callback) {
		// The state check and change happen synchronously on the caller's thread; only the
		// callback is posted. Only ONLINE becomes OFFLINE; any other state is left unchanged,
		// reported as code 61442, and the login lock is not touched.
		final HSPResult result;
		if (HSPInternalState.getCurrentState() == HSPInternalState.HSP_STATE_MASHUP_ONLINE) {
			HSPInternalState.setCurrentState(HSPInternalState.HSP_STATE_MASHUP_OFFLINE);
			result = HSPResult.getSuccessResult("LOGINSERVICE");
		} else {
			result = HSPResult.getResult("LOGINSERVICE", 61442);
		}
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				callback.onSuspend(result);
			}
		});
	}

	public HSPState getState() {
		return HSPState.from(HSPInternalState.getCurrentState());
	}

	public long getMemberNo() {
		return HSPSilosService.getMemberNo();
	}

	public String getMemberID() {
		return HSPSilosService.getMemberID();
	}

	public String getTicket() {
		return HSPSilosService.getTicket();
	}

	/** The Facebook access token of the last Facebook login. */
	public String getOAuthAccessToken() {
		// Returns null when no token has been stored in the preferences.
		return PreferenceUtil.getPreferences().getString("silos.login.facebook.accesstoken", null);
	}

	public int getGameNo() {
		return mGameNo;
	}

	public Activity getGameActivity() {
		return mGameActivity;
	}

	public HSPConfiguration getConfiguration() {
		return HSPConfiguration.getInstance(mGameActivity);
	}

	public HSPServiceProperties getServiceProperties() {
		return mServiceProperties;
	}

	public void addBeforeLoginListener(HSPBeforeLoginListener listener) {
		mBeforeLoginListeners.add(listener);
	}

	public void removeBeforeLoginListener(HSPBeforeLoginListener listener) {
		mBeforeLoginListeners.remove(listener);
	}

	public void addAfterLoginListener(HSPAfterLoginListener listener) {
		mAfterLoginListeners.add(listener);
	}

	public void removeAfterLoginListener(HSPAfterLoginListener listener) {
		mAfterLoginListeners.remove(listener);
	}

	public void addAfterLogoutListener(HSPAfterLogoutListener listener) {
		mAfterLogoutListeners.add(listener);
	}

	public void removeAfterLogoutListener(HSPAfterLogoutListener listener) {
		mAfterLogoutListeners.remove(listener);
	}

	public void addAfterResetAccountListener(HSPAfterResetAccountListener listener) {
		mAfterResetAccountListeners.add(listener);
	}

	public void removeAfterResetAccountListener(HSPAfterResetAccountListener listener) {
		mAfterResetAccountListeners.remove(listener);
	}
}
