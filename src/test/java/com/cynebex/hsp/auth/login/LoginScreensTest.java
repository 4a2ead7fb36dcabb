/*
 * Robolectric tests that drive the game's HSP logins, starting from the HSPInterface calls the
 * game makes and ending at the member numbers PlatformServer hands out, the requests
 * PlatformWebServer sees, and the lines the login engine records in EngineRecorder. setUp gives
 * every test reset server state, a signed Greeny activity, a new core and logged-out Silos and
 * Google sessions. engine() takes recorded lines one at a time in the order they were written, and
 * await waits for conditions that are met on other threads. The last test checks that the Google
 * games calls do anything only after a Google sign-in.
 */
package com.cynebex.hsp.auth.login;

import static com.milevo.SKPLANET.UiTestSupport.await;
import static com.milevo.SKPLANET.UiTestSupport.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.cynebex.hsp.google.HSPGoogle;
import com.facebook.Session;
import com.facebook.Settings;
import com.google.android.gms.games.request.GameRequest;
import com.google.example.games.basegameutils.GameHelper;
import com.ixrorio.hsp.HSPCore;
import com.ixrorio.hsp.HSPResult;
import com.ixrorio.hsp.auth.lnc.LncInfoManager;
import com.ixrorio.hsp.auth.login.HSPSilosService;
import com.ixrorio.hsp.auth.login.LoginService;
import com.ixrorio.hsp.ui.HSPUiLauncher;
import com.milevo.SKPLANET.Greeny;
import com.milevo.SKPLANET.HSPInterface;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import standin.DownloadServer;
import standin.EngineRecorder;
import standin.PlatformServer;
import standin.PlatformWebServer;
import standin.SignInServices;

@RunWith(RobolectricTestRunner.class)
public class LoginScreensTest {

	/**
	 * The account ids come back with a provider prefix, as "facebook:fb-1001" or "google:g-2001",
	 * when the tests look a member up through memberOf.
	 */
	private static final SignInServices.Account FACEBOOK = new SignInServices.Account("fb-1001", "Greeny Kim");
	private static final SignInServices.Account GOOGLE = new SignInServices.Account("g-2001", "greeny@example.com");

	private Greeny greeny;
	private PlatformWebServer server;

	/**
	 * Server state is reset before the activity and core exist, so no member or account from an
	 * earlier test is seen. The logouts and the idle main looper let any pending callbacks run
	 * before EngineRecorder is cleared, so engine() returns only lines the test itself caused.
	 */
	@Before
	public void setUp() throws Exception {
		PlatformServer.reset();
		SignInServices.reset();
		server = new PlatformWebServer();
		greeny = Robolectric.buildActivity(Greeny.class).setup().get();
		// The app is signed, as an installed app is.
		shadowOf(greeny.getPackageManager()).getInternalMutablePackageInfo(greeny.getPackageName()).signatures =
				new Signature[] {new Signature(new byte[] {0x30, 0x01, 0x02})};
		// The core is created only after the signature is set, so it finds a signed package.
		HSPCore.createInstance(greeny, HSPInterface.mGameNo, HSPInterface.mGameId, Greeny.GetAppVersion());
		HSPSilosService.logout();
		OneBuildLoginService.googleLogout();
		shadowOf(Looper.getMainLooper()).idle();
		EngineRecorder.lines.clear();
	}

	@After
	public void tearDown() {
		// Each test gets its own PlatformWebServer, so it has to be stopped here. The views are
		// closed too, and the idle looper runs the close.
		server.stop();
		HSPUiLauncher.getInstance().closeAllView();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Waits until a line is recorded, then removes and returns the oldest one. A test that causes
	 * two logins therefore calls it twice, and each call reads the next result in order.
	 */
	private static String engine() throws InterruptedException {
		await(() -> !EngineRecorder.lines.isEmpty());
		return EngineRecorder.lines.remove(0);
	}

	private static long memberOf(String account) {
		return PlatformServer.memberOf(account).memberNo;
	}

	@Test
	public void facebookLoginSignsInThroughTheScreenAndTokenLogin() throws Exception {
		SignInServices.facebookAccount = FACEBOOK;
		HSPInterface.HSPFacebookLogin();
		// In these tests "res=false errcode=1" is recorded for a login that leaves a member
		// number, and "res=true errcode=0" for one that leaves none.
		assertEquals("nativeLoginComplete res=false errcode=1", engine());
		// The test expects login type 3 after a Facebook sign-in.
		assertEquals(3, HSPInterface.GetLoginType());
		assertEquals(String.valueOf(memberOf("facebook:fb-1001")), HSPInterface.GetHSPMemberNo());
		assertEquals(Session.getActiveSession().getAccessToken(), HSPInterface.GetFacebookAccessToken());
		// The first request the web server receives is the token login, carrying the provider code
		// and the client id.
		assertTrue(server.requests.get(0).startsWith("/tokenLogin.nhn?snsCd=facebook&clientId=toast-channel-1001"));

		// Signing out and back in with the same Facebook account must give back the same member
		// number, so each account maps to one member.
		String memberNo = HSPInterface.GetHSPMemberNo();
		HSPInterface.HSPLogout();
		await(() -> HSPInterface.GetHSPState() == 0);
		HSPInterface.HSPFacebookLogin();
		assertEquals("nativeLoginComplete res=false errcode=1", engine());
		assertEquals(memberNo, HSPInterface.GetHSPMemberNo());
	}

	@Test
	public void facebookLoginWithoutAnAccountFails() throws Exception {
		// No Facebook account is set, so the sign-in has nothing to return. The member number
		// reads "0".
		HSPInterface.HSPFacebookLogin();
		assertEquals("nativeLoginComplete res=true errcode=0", engine());
		assertEquals("0", HSPInterface.GetHSPMemberNo());
	}

	@Test
	public void aTokenLoginAnswerWithoutJsonFailsTheLogin() throws Exception {
		// The token login address is pointed at a page that answers with plain text instead of
		// JSON, and that page is served from a temporary folder.
		File root = Files.createTempDirectory("token-login").toFile();
		Files.write(new File(root, "tokenLogin.nhn").toPath(), "Service under maintenance".getBytes());
		DownloadServer page = new DownloadServer(root);
		PlatformServer.launchingInfo.put(LncInfoManager.KEY_LOGIN_URL, Map.of("toastLoginUrl", page.url()));
		SignInServices.facebookAccount = FACEBOOK;
		try {
			HSPInterface.HSPFacebookLogin();
			assertEquals("nativeLoginComplete res=true errcode=0", engine());
			// After the failure the login service must no longer count a login as in progress, or
			// a later login could not start.
			assertFalse(LoginService.getLoginService().isLoginProcessing());
		} finally {
			// The page server is stopped even when an assertion fails, so it does not outlive the
			// test.
			page.stop();
		}
	}

	@Test
	public void mappingLinksTheGuestToFacebook() throws Exception {
		SignInServices.facebookAccount = FACEBOOK;
		HSPInterface.GuestLogin(true);
		// The guest gets a member number first, and mapping must keep that same number.
		assertEquals("nativeLoginComplete res=false errcode=1", engine());
		String guest = HSPInterface.GetHSPMemberNo();

		HSPInterface.MappingToAccount();
		assertEquals("nativeLoginComplete res=false errcode=1", engine());
		// After mapping, the Facebook account looks up to the guest's member number.
		assertEquals(guest, String.valueOf(memberOf("facebook:fb-1001")));
		assertEquals(3, HSPInterface.GetLoginType());
	}

	@Test
	public void mappingAnotherMembersAccountSignsInAsThatMember() throws Exception {
		SignInServices.facebookAccount = FACEBOOK;
		// The Facebook account already belongs to a member before the guest signs in, so mapping
		// cannot attach it to the guest.
		long owner = PlatformServer.signIn("facebook:fb-1001").memberNo;
		HSPInterface.GuestLogin(true);
		assertEquals("nativeLoginComplete res=false errcode=1", engine());

		HSPInterface.MappingToAccount();
		assertEquals("nativeLoginComplete res=false errcode=1", engine());
		// The member number changes to the account's owner only after the engine line is recorded,
		// so the test waits for it.
		await(() -> HSPInterface.GetHSPMemberNo().equals(String.valueOf(owner)));
		assertEquals(3, HSPInterface.GetLoginType());
	}

	/** Runs the plug-in's login, as the login engine does, on a worker thread. */
	private List<HSPResult> loginOnWorker(String provider) {
		List<HSPResult> result = new ArrayList<>();
		// The result is added to the returned list only when the thread finishes, so callers wait
		// until the list is not empty.
		new Thread(() -> result.add(LoginService.getLoginService().login(greeny, provider))).start();
		return result;
	}

	private void signInWithGoogle() throws InterruptedException {
		// The login engine loads the launching information before it asks the plug-in, so this
		// helper waits for that load first.
		SignInServices.googleAccount = GOOGLE;
		// The login engine fetches launching information before it asks the plug-in.
		List<HSPResult> launched = new ArrayList<>();
		HSPCore.getInstance().getServiceProperties().loadServiceProperties(launched::add);
		await(() -> !launched.isEmpty());
		// The login runs on a worker thread, which leaves the test thread free to build
		// GoogleLoginActivity from the intent the login starts.
		List<HSPResult> result = loginOnWorker("google");
		ShadowActivity game = shadowOf(greeny);
		await(() -> game.peekNextStartedActivityForResult() != null);
		Intent intent = game.getNextStartedActivityForResult().intent;
		assertEquals(GoogleLoginActivity.class.getName(), intent.getComponent().getClassName());
		// Building the activity with setup runs its lifecycle on the intent it was given. The
		// sign-in completes there and the activity finishes itself, which the last assertion
		// checks.
		GoogleLoginActivity activity = Robolectric.buildActivity(GoogleLoginActivity.class, intent).setup().get();
		await(() -> !result.isEmpty());
		assertTrue(result.get(0).toString(), result.get(0).isSuccess());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void googleLoginGoesThroughTheActivityAndTokenLogin() throws Exception {
		signInWithGoogle();
		assertEquals(memberOf("google:g-2001"), HSPSilosService.getMemberNo());
		// The Google token login also carries the Google client id, next to the channel's client
		// id.
		assertTrue(server.requests.get(0).contains("snsCd=google&clientId=toast-channel-1001&snsClientId=google-client-1001"));
	}

	@Test
	public void theWebLoginTakesTheRedirectAndItsPagesAnswer() throws Exception {
		SignInServices.facebookAccount = FACEBOOK;
		// For this account the server sends the login through an agreement page. That page opens
		// in a WebView inside a dialog.
		server.agreementRequired.add("facebook:fb-1001");
		HSPInterface.HSPFacebookLogin();
		await(() -> ShadowDialog.getLatestDialog() != null && find(webViewRoot(), WebView.class) != null);
		WebView page = find(webViewRoot(), WebView.class);
		String agreement = shadowOf(page).getLastLoadedUrl();
		assertTrue(agreement.startsWith(server.url() + "agree?"));

		HttpURLConnection conn = (HttpURLConnection) new URL(agreement).openConnection();
		// Redirects are not followed, so the Location header of the agreement page's answer can be
		// read.
		conn.setInstanceFollowRedirects(false);
		String answer = conn.getHeaderField("Location");
		// The redirect address is handed to the page's WebViewClient, as the WebView would do when
		// it follows the redirect. This finishes the login.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, answer);
		assertEquals("nativeLoginComplete res=false errcode=1", engine());
		assertEquals(String.valueOf(memberOf("facebook:fb-1001")), HSPInterface.GetHSPMemberNo());
	}

	private static View webViewRoot() {
		// The decor view of the most recent dialog is the root that the WebView and tagged views
		// are searched from.
		return ShadowDialog.getLatestDialog().getWindow().getDecorView();
	}

	@Test
	public void logoutClosesFacebookAndSignsOutOfGoogle() throws Exception {
		signInWithGoogle();
		SignInServices.facebookAccount = FACEBOOK;
		// The Facebook session needs an application id before it can be opened.
		Settings.setApplicationId("fb-app-1001");
		// The open Facebook session is made here, alongside the Google sign-in, so that logout has
		// both to end.
		Session.openActiveSession(greeny, true, List.of("email"), (session, state, e) -> { });
		GameHelper helper = OneBuildLoginService.getGameHelper();
		assertTrue(helper.isSignedIn());
		assertTrue(Session.getActiveSession().isOpened());

		HSPInterface.HSPLogout();
		await(() -> HSPInterface.GetHSPState() == 0);
		assertFalse(Session.getActiveSession().isOpened());
		assertFalse(helper.isSignedIn());
	}

	@Test
	public void googleGamesWorkOnlyWhenSignedIn() throws Exception {
		ShadowActivity game = shadowOf(greeny);
		HSPGoogle.showAllLeaderBoards();
		HSPGoogle.submitScore("lb-stage1", 500);
		// Before any Google sign-in, none of these calls starts an activity, returns requests or
		// stores a score.
		assertNull(game.getNextStartedActivityForResult());
		assertNull(HSPGoogle.getRequests());
		assertTrue(SignInServices.leaderboardScores.isEmpty());

		signInWithGoogle();
		HSPGoogle.showLeaderBoards("lb-stage1");
		ShadowActivity.IntentForResult board = game.getNextStartedActivityForResult();
		assertEquals("lb-stage1", board.intent.getStringExtra("leaderboardId"));
		// The test expects the leaderboard screen to be started with request code 9002.
		assertEquals(9002, board.requestCode);
		HSPGoogle.submitScore("lb-stage1", 500);
		HSPGoogle.submitScore("lb-stage1", 300);
		// 500 is stored first and 300 after it, and the stored score stays 500.
		assertEquals(Long.valueOf(500), SignInServices.leaderboardScores.get("lb-stage1"));

		HSPGoogle.showAchievements();
		assertNotNull(game.getNextStartedActivityForResult());
		HSPGoogle.unlockAchievement("ach-first-clear");
		HSPGoogle.incrementAchievement("ach-100-games", 2);
		HSPGoogle.incrementAchievement("ach-100-games", 3);
		assertTrue(SignInServices.unlockedAchievements.contains("ach-first-clear"));
		// The two increments add up: 2 and then 3 give 5 steps.
		assertEquals(Integer.valueOf(5), SignInServices.achievementSteps.get("ach-100-games"));

		HSPGoogle.sendRequests(HSPGoogle.GAME_REQUESTS_TYPE_GIFT, new byte[] {1}, 7, null, "a heart for you");
		// Sending requests and receiving requests start their screens with different request
		// codes, 2 and 1 here.
		assertEquals(2, game.getNextStartedActivityForResult().requestCode);
		HSPGoogle.receiveRequests();
		assertEquals(1, game.getNextStartedActivityForResult().requestCode);
		GameRequest gift = new GameRequest("req-1", HSPGoogle.GAME_REQUESTS_TYPE_GIFT, new byte[] {1});
		// getRequests returns the requests received so far, here the single gift that was added.
		SignInServices.receivedRequests.add(gift);
		assertEquals(List.of(gift), HSPGoogle.getRequests());
	}
}
