/*
 * Exercises the platform bridge's static calls against PlatformServer: agreement, web pages,
 * launch properties, guest and auto login, profile, friends, rankings, purchases and delivery,
 * product prices, push and the date. Results come back through EngineRecorder's lines, which
 * engine() waits for and takes one at a time in arrival order. setUp resets and seeds the server,
 * starts the activity, creates the core and logs out; tearDown closes any views that were opened.
 */
package com.milevo.SKPLANET;

import static com.milevo.SKPLANET.UiTestSupport.await;
import static com.milevo.SKPLANET.UiTestSupport.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.ixrorio.hsp.HSPCore;
import com.ixrorio.hsp.HSPServiceProperties.HSPLaunchingState;
import com.ixrorio.hsp.auth.login.HSPSilosService;
import com.ixrorio.hsp.ui.HSPUiLauncher;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.EngineRecorder;
import standin.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class HSPInterfaceTest {

	private Greeny greeny;

	@Before
	public void setUp() {
		// The server is reset and seeded before the activity and core are created, and the
		// recorder is cleared last so no line from startup is left for engine() to read.
		PlatformServer.reset();
		Launcher.seedPlatform();
		greeny = Robolectric.buildActivity(Greeny.class).setup().get();
		HSPCore.createInstance(greeny, HSPInterface.mGameNo, HSPInterface.mGameId, Greeny.GetAppVersion());
		HSPSilosService.logout();
		EngineRecorder.lines.clear();
	}

	@After
	public void tearDown() {
		HSPUiLauncher.getInstance().closeAllView();
		// Idling lets the queued close actually run before the next test.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The next line the engine receives. */
	private static String engine() throws InterruptedException {
		// Blocks until a line arrives; remove(0) takes the oldest, so each call returns the next
		// line in order and consumes it.
		await(() -> !EngineRecorder.lines.isEmpty());
		return EngineRecorder.lines.remove(0);
	}

	private static String json(String line) {
		// Takes everything after the first json= marker, skipping its five characters; a line
		// without the marker gives indexOf -1, so the substring starts at 4.
		return line.substring(line.indexOf("json=") + 5);
	}

	private void guestLogin() throws InterruptedException {
		HSPInterface.GuestLogin(true);
		// The expected line reads res=false errcode=1, yet the state below still reaches 1, so the
		// state, not this line, confirms the sign-in.
		assertEquals("nativeLoginComplete res=false errcode=1", engine());
		await(() -> HSPCore.getInstance().getState().getValue() == 1);
	}

	@Test
	public void theAgreementIsAskedOnceOnAKoreanDevice() {
		Locale locale = Locale.getDefault();
		// Under a Korean default locale the dialog is due until agreement; the previous locale is
		// restored in finally so other tests are unaffected.
		Locale.setDefault(Locale.KOREA);
		try {
			assertTrue(HSPInterface.IsShowAgreementDialog());
			assertFalse(HSPInterface.IsAgreed());
			HSPInterface.SetAgreeToPlay(true);
			assertTrue(HSPInterface.IsAgreed());
			assertFalse(HSPInterface.IsShowAgreementDialog());
		} finally {
			Locale.setDefault(locale);
		}
		// Back under the previous locale, withdrawing agreement doesn't bring the dialog back.
		HSPInterface.SetAgreeToPlay(false);
		assertFalse(HSPInterface.IsShowAgreementDialog());
	}

	@Test
	public void theFourPagesOpenAtTheirAddresses() throws Exception {
		guestLogin();
		// Each call opens a dialog holding a WebView; the page key at the same index gives the URL
		// the server expects for it.
		Runnable[] calls = {HSPInterface::ShowAgreementWebUrl, HSPInterface::ShowPrivacyWebUrl,
				HSPInterface::ShowCSPage, HSPInterface::ShowForumPage};
		String[] pages = {"supports.terms.ixrorio", "supports.terms.privacy", "supports.cscenter", "gameplus"};
		for (int i = 0; i < calls.length; i++) {
			calls[i].run();
			// The page opens on the main looper, so it must be idled before the latest dialog is
			// looked up.
			shadowOf(Looper.getMainLooper()).idle();
			WebView page = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class);
			assertEquals(PlatformServer.pages.get(pages[i]), shadowOf(page).getLastLoadedUrl());
		}
	}

	@Test
	public void propertiesTellWhetherTheGameIsPlayable() throws Exception {
		// Before properties are loaded playability reads 1; after loading them under the
		// inspection state it reads 0.
		assertEquals(1, HSPInterface.IsPlayable(false));
		PlatformServer.launchingState = HSPLaunchingState.HSP_LAUNCHINGSTATE_GAME_INSPECTION;
		HSPInterface.InitializeProperties();
		await(() -> HSPInterface.IsInitializeProperties() == 1);
		assertEquals(0, HSPInterface.IsPlayable(false));
		assertEquals(PlatformServer.gameServerAddress, HSPInterface.GetLaunchServer());

		PlatformServer.launchingState = HSPLaunchingState.HSP_LAUNCHINGSTATE_OK;
		// Passing true asks for a refresh that lands later, which is why IsPlayable(false) is
		// polled rather than read at once.
		HSPInterface.IsPlayable(true);
		await(() -> HSPInterface.IsPlayable(false) == 1);
	}

	@Test
	public void guestLoginSignsInUntilLogout() throws Exception {
		// 0 before login and 1 after guestLogin are the values the test expects from GetLoginType.
		assertEquals(0, HSPInterface.GetLoginType());
		guestLogin();
		assertEquals(1, HSPInterface.GetLoginType());
		assertEquals(1, HSPInterface.GetHSPState());
		String memberNo = HSPInterface.GetHSPMemberNo();
		assertTrue(Long.parseLong(memberNo) > 0);

		HSPInterface.HSPLogout();
		// Logout finishes later; once the state is 0 the member number reads as the string 0.
		await(() -> HSPInterface.GetHSPState() == 0);
		assertEquals("0", HSPInterface.GetHSPMemberNo());
		guestLogin();
		// Signing in as guest again returns the same member number as before.
		assertEquals(memberNo, HSPInterface.GetHSPMemberNo());
	}

	@Test
	public void autoLoginNeedsAnEarlierLogin() throws Exception {
		HSPInterface.AutoLogin();
		// Right after setUp's logout, auto login reports res=true errcode=0.
		assertEquals("nativeLoginComplete res=true errcode=0", engine());

		guestLogin();
		String memberNo = HSPInterface.GetHSPMemberNo();
		HSPCore.createInstance(greeny, HSPInterface.mGameNo, HSPInterface.mGameId, Greeny.GetAppVersion());
		HSPInterface.AutoLogin();
		// After a guest login and a fresh core, auto login reports the guest-login line and keeps
		// the same member number.
		assertEquals("nativeLoginComplete res=false errcode=1", engine());
		assertEquals(memberNo, HSPInterface.GetHSPMemberNo());
	}

	@Test
	public void theProfileGivesNameAndImages() throws Exception {
		guestLogin();
		// The nickname is changed on the server after sign-in, so the profile load has to fetch
		// it; its engine line matches a login's.
		PlatformServer.memberByNo(HSPCore.getInstance().getMemberNo()).nickname = "Greeny";
		HSPInterface.LoadHSPProfile();
		assertEquals("nativeLoginComplete res=false errcode=1", engine());
		await(() -> "Greeny".equals(HSPInterface.GetMyName()));
		String image = PlatformServer.memberByNo(HSPCore.getInstance().getMemberNo()).imageUrl;
		assertEquals(image, HSPInterface.GetProfileImageURL(false));
		// The thumbnail URL is the full image URL with ?type=thumbnail appended.
		assertEquals(image + "?type=thumbnail", HSPInterface.GetProfileImageURL(true));
	}

	/** Signs in and links the member to Facebook account "fb-me", whose friends are fb-0..fb-(n-1). */
	private void signInWithFriends(int count) throws InterruptedException {
		guestLogin();
		// Links the signed-in member to fb-me, whose friend list is then filled below.
		PlatformServer.link("facebook:fb-me", PlatformServer.memberByNo(HSPCore.getInstance().getMemberNo()));
		List<PlatformServer.Friend> friends = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			// Friend i gets id fb-i and name friendi, e.g. fb-7 and friend7.
			friends.add(new PlatformServer.Friend("fb-" + i, "friend" + i, "https://graph.facebook.example/fb-" + i));
		}
		PlatformServer.facebookFriends.put("fb-me", friends);
	}

	@Test
	public void theFriendsListWalksEveryPage() throws Exception {
		signInWithFriends(120);
		// Only even-numbered friends sign in, so 60 of the 120 are members, and the list holds
		// exactly those 60, from friend0 to friend118.
		for (int i = 0; i < 120; i += 2) {
			PlatformServer.signIn("facebook:fb-" + i).nickname = "friend" + i;
		}
		HSPInterface.GetFriendsList(true);
		JSONArray list = new JSONObject(json(engine())).getJSONArray("Friends");
		assertEquals(60, list.length());
		assertEquals("friend0", list.getJSONObject(0).getString("name"));
		assertEquals("friend118", list.getJSONObject(59).getString("name"));
	}

	@Test
	public void rankingsPutTheCallerFirstAndFriendsByScore() throws Exception {
		signInWithFriends(3);
		long[] scores = {300, 900, 600};
		for (int i = 0; i < 3; i++) {
			PlatformServer.Member friend = PlatformServer.signIn("facebook:fb-" + i);
			friend.nickname = "friend" + i;
			// Weekly scores 300, 900 and 600 for fb-0, fb-1 and fb-2 are stored before the caller
			// reports 500.
			PlatformServer.reportScore(1, "WEEKLY", friend.memberNo, scores[i]);
		}
		HSPInterface.GetFriendsList(true);
		// The friends list is loaded first and its engine line dropped.
		engine();
		HSPInterface.ReportScore(1, 500);
		HSPInterface.LoadRanking(1);
		JSONArray ranking = new JSONObject(json(engine())).getJSONArray("ranking");
		// Trace: the caller with 500 comes first, then friends by score from highest, 900
		// (friend1), 600, 300, giving four rows.
		assertEquals(4, ranking.length());
		assertEquals(HSPInterface.GetHSPMemberNo(), ranking.getJSONObject(0).getString("sno"));
		assertEquals("500", ranking.getJSONObject(0).getString("score"));
		assertEquals("900", ranking.getJSONObject(1).getString("score"));
		assertEquals("friend1", ranking.getJSONObject(1).getString("name"));
		assertEquals("300", ranking.getJSONObject(3).getString("score"));

		HSPInterface.LoadProgressRanking(1);
		String line = engine();
		// Progress ranking arrives with code=2 and three entries, the first at 900.
		assertTrue(line.startsWith("nativeResponseRanking code=2 "));
		JSONArray progress = new JSONObject(json(line)).getJSONArray("progress");
		assertEquals(3, progress.length());
		assertEquals("900", progress.getJSONObject(0).getString("score"));
	}

	@Test
	public void anUnpaidPurchaseFails() throws Exception {
		guestLogin();
		// With paymentsApproved as reset left it, the purchase reports code=0 for the product.
		HSPInterface.PurchaseProduct("gem10");
		assertEquals("nativeResponsePurchaseProduct code=0 productId=gem10", engine());
	}

	@Test
	public void aPaidPurchaseIsDeliveredAndFinished() throws Exception {
		guestLogin();
		PlatformServer.paymentsApproved = true;
		HSPInterface.PurchaseProduct("gem10");
		String delivery = engine();
		assertTrue(delivery, delivery.startsWith("nativeDeliveryComplete itemId=gem10 sentMemberNo="
				+ HSPInterface.GetHSPMemberNo() + " transactionId="));
		// The pattern takes the value after transactionId= up to the next space, e.g. T1 from
		// transactionId=T1 itemSequence=...; the space it requires after the value is there
		// because more fields follow.
		String transactionId = delivery.replaceAll(".*transactionId=(\\S+) .*", "$1");
		String itemSequence = delivery.replaceAll(".*itemSequence=(\\S+) .*", "$1");

		// Finishing delivery with both ids reports code=1, after which nothing is pending and a
		// delivery request gives NOT_EXIST.
		HSPInterface.FinishDeliveryProduct("gem10", transactionId, itemSequence);
		assertEquals("nativeResponsePurchaseProduct code=1 productId=gem10", engine());
		HSPInterface.RequestDeliveryProduct(true);
		assertTrue(engine().startsWith("nativeDeliveryComplete itemId=NOT_EXIST"));
	}

	@Test
	public void nothingPendingIsNotExist() throws Exception {
		guestLogin();
		HSPInterface.RequestDeliveryProduct(true);
		// With nothing pending every field after itemId is empty, leaving two spaces before each
		// following key.
		assertEquals("nativeDeliveryComplete itemId=NOT_EXIST sentMemberNo=  transactionId=  itemSequence=  receipt= ",
				engine());
	}

	@Test
	public void productPricesReachTheEngineAsWholeNumbers() throws Exception {
		guestLogin();
		HSPInterface.RequestProductInfos();
		// Prices arrive as whole numbers, e.g. 1100 for gem10, one line per product in this order.
		assertEquals("nativeResponseProductPriceInfo code=1 productId=gem10 productName=10 Gems currency=KRW price=1100 otherPrice=0", engine());
		assertEquals("nativeResponseProductPriceInfo code=1 productId=gem50 productName=50 Gems currency=KRW price=5000 otherPrice=0", engine());

		List<String> ids = new ArrayList<>();
		ids.add("gem50");
		// Only the requested id comes back; the sleep and idle give any extra line time to arrive,
		// and the empty recorder shows none did.
		HSPInterface.RequestProducctInfos(ids);
		assertTrue(engine().contains("productId=gem50 "));
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(EngineRecorder.lines.isEmpty());
	}

	@Test
	public void pushCanBeTurnedOffAndReachesItsMember() throws Exception {
		guestLogin();
		// Push starts on as 1; turning it off returns 1 and the status reads 0, and it is turned
		// back on before sending.
		assertEquals(1, HSPInterface.IsPushNotifiecationStatus());
		assertEquals(1, HSPInterface.SetPushNotificationStatus(false));
		assertEquals(0, HSPInterface.IsPushNotifiecationStatus());
		HSPInterface.SetPushNotificationStatus(true);

		HSPInterface.SendPushNotificationToReceiver(HSPInterface.GetHSPMemberNo(), "Your hearts are full");
		// A push to oneself shows up as a toast with the message text.
		await(() -> "Your hearts are full".equals(ShadowToast.getTextOfLatestToast()));
		long other = PlatformServer.signIn("facebook:fb-friend").memberNo;
		HSPInterface.SendPushNotificationToReceiver(String.valueOf(other), "Come back");
		// A push to another member is recorded on the server as sender->receiver: message.
		await(() -> PlatformServer.messages.contains(HSPInterface.GetHSPMemberNo() + "->" + other + ": Come back"));
	}

	@Test
	public void theDateAndTheTamperAlert() throws Exception {
		// The date is pipe-separated into six fields, year first and month counted from 1, unlike
		// Calendar's month, which counts from 0.
		String[] date = HSPInterface.GetSystemDate().split("\\|");
		Calendar now = Calendar.getInstance();
		assertEquals(now.get(Calendar.YEAR), Integer.parseInt(date[0]));
		assertEquals(now.get(Calendar.MONTH) + 1, Integer.parseInt(date[1]));
		assertEquals(6, date.length);

		HSPInterface.AlertModifiedApk();
		// The alert is posted to the main looper and exists only after idling.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(greeny.getString(R.string.exit_alert_modified_apk),
				((TextView) alert.findViewById(android.R.id.message)).getText().toString());
	}
}
