/*
 * Robolectric tests of HSPCore's member lifecycle against PlatformServer: guest login, automatic
 * login, a launching state that blocks play, Litmus not yet initialised, and suspend, resume and
 * logout. Every test resets the server, creates a new core for a plain activity and logs the Silos
 * service out, so no member is left from an earlier test. The login helpers wait until the
 * callback has delivered its result, so assertions see the state after the login has finished.
 */
package com.ixrorio.hsp;

import static com.milevo.SKPLANET.UiTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.ixrorio.hsp.HSPServiceProperties.HSPLaunchingState;
import com.ixrorio.hsp.auth.login.HSPSilosService;
import com.ixrorio.hsp.litmus.LitmusService;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import standin.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class HSPCoreTest {

	private Activity activity;
	private final List<String> events = new ArrayList<>();

	@Before
	public void setUp() {
		PlatformServer.reset();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		HSPCore.createInstance(activity, 7, "game", "1.0");
		HSPSilosService.logout();
	}

	/** A login's result, with whether it arrived on the main looper. */
	static final class LoginResult implements HSPCore.HSPLoginCB {
		HSPResult result;
		boolean playable;
		boolean onMainLooper;

		@Override
		public void onLogin(HSPResult result, boolean playable) {
			this.playable = playable;
			this.onMainLooper = Looper.myLooper() == Looper.getMainLooper();
			// The result is set last, because the helpers wait on result being non-null. By the
			// time they see it, playable and onMainLooper are already recorded.
			this.result = result;
		}
	}

	private LoginResult login(HSPOAuthProvider provider) throws InterruptedException {
		LoginResult cb = new LoginResult();
		HSPCore.getInstance().login(activity, provider, cb);
		await(() -> cb.result != null);
		return cb;
	}

	private LoginResult autoLogin() throws InterruptedException {
		LoginResult cb = new LoginResult();
		// This boolean overload serves as the automatic login. It asks for no provider, so it can
		// only sign in with an account stored earlier.
		HSPCore.getInstance().login(activity, false, cb);
		await(() -> cb.result != null);
		return cb;
	}

	@Test
	public void guestLoginBringsTheDeviceOnlineAsOneMember() throws Exception {
		HSPCore core = HSPCore.getInstance();
		core.addBeforeLoginListener(() -> events.add("before"));
		core.addAfterLoginListener(() -> events.add("after"));

		LoginResult first = login(HSPOAuthProvider.GUEST);
		assertTrue(first.result.toString(), first.result.isSuccess());
		assertTrue(first.playable);
		assertTrue(first.onMainLooper);
		long memberNo = core.getMemberNo();
		assertTrue(memberNo > 0);
		assertNotNull(core.getTicket());
		assertEquals(HSPState.HSP_STATE_ONLINE, core.getState());
		// The before-login listener runs ahead of the after-login listener, and each runs exactly
		// once for one login.
		assertEquals(List.of("before", "after"), events);

		core.logout(result -> events.add("logout"));
		await(() -> events.contains("logout"));
		assertTrue(login(HSPOAuthProvider.GUEST).result.isSuccess());
		// A guest who logs out and logs in again gets the same member number.
		assertEquals(memberNo, core.getMemberNo());
	}

	@Test
	public void automaticLoginNeedsAnEarlierAccount() throws Exception {
		LoginResult none = autoLogin();
		// With no earlier account, the automatic login reports code -2130665472, and the core
		// stays in its initial state.
		assertEquals(-2130665472, none.result.getCode());
		assertEquals(HSPState.HSP_STATE_INIT, HSPCore.getInstance().getState());

		login(HSPOAuthProvider.GUEST);
		long memberNo = HSPCore.getInstance().getMemberNo();
		// A new core is created, so the member has to come from the stored earlier login and not
		// from memory.
		HSPCore.createInstance(activity, 7, "game", "1.0");
		LoginResult again = autoLogin();
		assertTrue(again.result.toString(), again.result.isSuccess());
		assertEquals(memberNo, HSPCore.getInstance().getMemberNo());
	}

	@Test
	public void anInspectionStopsLoginAndPlay() throws Exception {
		PlatformServer.launchingState = HSPLaunchingState.HSP_LAUNCHINGSTATE_GAME_INSPECTION;
		LoginResult cb = login(HSPOAuthProvider.GUEST);
		// With the inspection launching state, the login reports code 8197 and detail 8205. The
		// game is not playable, the state is unavailable, and no member is set.
		assertEquals(8197, cb.result.getCode());
		assertEquals(8205, cb.result.getDetailCode());
		assertFalse(cb.playable);
		assertSame(HSPLaunchingState.HSP_LAUNCHINGSTATE_GAME_INSPECTION,
				HSPCore.getInstance().getServiceProperties().getLaunchingState());
		assertEquals(HSPState.HSP_STATE_UNAVAILABLE, HSPCore.getInstance().getState());
		assertEquals(0, HSPCore.getInstance().getMemberNo());
	}

	@Test
	public void loginBeforeLitmusIsInitialisedReportsIt() throws Exception {
		// Clearing LitmusService's init flag makes the login run as if Litmus had not been
		// initialised.
		ReflectionHelpers.setStaticField(LitmusService.class, "sInitDone", null);
		LoginResult cb = login(HSPOAuthProvider.GUEST);
		assertEquals(4107, cb.result.getCode());
		assertEquals(24577, cb.result.getDetailCode());
		// The login still reports codes 4107 and 24577, but play is allowed.
		assertTrue(cb.playable);
	}

	@Test
	public void suspendThenLoginResumesAndLogoutClearsTheMember() throws Exception {
		HSPCore core = HSPCore.getInstance();
		login(HSPOAuthProvider.GUEST);
		long memberNo = core.getMemberNo();

		core.suspend(result -> events.add("suspend " + result.isSuccess()));
		await(() -> !events.isEmpty());
		assertEquals("suspend true", events.get(0));
		// After a suspend the state is offline, while the member is kept for the next login.
		assertEquals(HSPState.HSP_STATE_OFFLINE, core.getState());
		// The automatic login resumes the suspended session with the same member and brings the
		// state back online.
		assertTrue(autoLogin().result.isSuccess());
		assertEquals(HSPState.HSP_STATE_ONLINE, core.getState());
		assertEquals(memberNo, core.getMemberNo());

		core.addAfterLogoutListener(() -> events.add("after logout"));
		core.logout(result -> events.add("logout " + result.isSuccess()));
		await(() -> events.contains("logout true"));
		assertTrue(events.contains("after logout"));
		// Logout runs its after-logout listener, clears the member and returns the core to its
		// initial state.
		assertEquals(0, core.getMemberNo());
		assertEquals(HSPState.HSP_STATE_INIT, core.getState());
		// After logout, the automatic login fails, with a non-zero code.
		assertNotEquals(0, autoLogin().result.getCode());
	}
}
