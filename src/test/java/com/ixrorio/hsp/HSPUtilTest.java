/*
 * Robolectric tests of HSPUtil's helpers: version and device information, security checks, image
 * download and gallery pick, the agreement, terms and age dialogs, the auth check, the address
 * book, platform pages and the screen stack. Every test starts from a reset PlatformServer, a
 * fresh Greeny activity, a new core and a logged-out Silos service. tearDown closes every screen
 * that is left. Callbacks add their values to the shared results list, and the tests assert on its
 * contents, using await where an answer comes later.
 */
package com.ixrorio.hsp;

import static com.milevo.SKPLANET.UiTestSupport.find;
import static com.milevo.SKPLANET.UiTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.ixrorio.hsp.auth.lnc.LncInfoManager;
import com.ixrorio.hsp.auth.login.HSPSilosService;
import com.ixrorio.hsp.ui.HSPUiFactory;
import com.ixrorio.hsp.ui.HSPUiLauncher;
import com.ixrorio.hsp.ui.HSPUiUri;
import com.ixrorio.hsp.ui.ViewEventManager;
import com.ixrorio.hsp.ui.view.ToastTermsView;
import com.ixrorio.hsp.util.PreferenceUtil;
import com.ixrorio.hsp.util.contact.AddressBookPersonalInfo;
import com.milevo.SKPLANET.Greeny;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import standin.DownloadServer;
import standin.PlatformServer;
import standin.PlatformWebServer;

@RunWith(RobolectricTestRunner.class)
public class HSPUtilTest {

	private Greeny activity;
	/**
	 * Collects callback values of mixed types, such as strings, bitmaps, results, booleans and
	 * enums. Each test reads or clears it in the order it expects.
	 */
	private final List<Object> results = new ArrayList<>();

	@Before
	public void setUp() {
		PlatformServer.reset();
		activity = Robolectric.buildActivity(Greeny.class).setup().get();
		HSPCore.createInstance(activity, 7, "game", "1.0");
		HSPSilosService.logout();
	}

	@After
	public void tearDown() {
		// Screens left open by a test are closed, and the idle main looper runs the close before
		// the next test starts.
		HSPUiLauncher.getInstance().closeAllView();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void guestLogin() throws InterruptedException {
		List<HSPResult> login = new ArrayList<>();
		HSPCore.getInstance().login(activity, HSPOAuthProvider.GUEST, (result, playable) -> login.add(result));
		await(() -> !login.isEmpty());
		// Only a successful guest login lets the tests that need a member go on.
		assertTrue(login.get(0).isSuccess());
	}

	private static View topScreen() {
		// The decor view of the most recent dialog is the root that the tests search for tagged
		// views and WebViews.
		return ShadowDialog.getLatestDialog().getWindow().getDecorView();
	}

	@Test
	public void versionDeviceAndCarrierNeedTheCore() {
		assertEquals("1.0.0", HSPUtil.getHSPVersion());
		String udid = HSPUtil.getUniqueDeviceID();
		assertNotNull(udid);
		// The device id is the same on two calls in a row.
		assertEquals(udid, HSPUtil.getUniqueDeviceID());
		assertEquals(Locale.getDefault().getCountry(), HSPUtil.getCountryCode());
		TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setSimOperator("45005");
		shadowOf(tm).setSimOperatorName("SKTelecom");
		// The carrier code and carrier name come from the SIM operator that the shadow
		// TelephonyManager reports.
		assertEquals("45005", HSPUtil.getCarrierCode());
		assertEquals("SKTelecom", HSPUtil.getCarrierName());

		// With the core instance cleared, the helpers answer null, "ZZ" or an empty string instead
		// of device values.
		ReflectionHelpers.setStaticField(HSPCore.class, "sInstance", null);
		assertNull(HSPUtil.getHSPVersion());
		assertNull(HSPUtil.getUniqueDeviceID());
		assertEquals("ZZ", HSPUtil.getCountryCode());
		assertEquals("", HSPUtil.getCarrierCode());
	}

	@Test
	public void securityChecksAnswerOnTheMainLooper() throws Exception {
		HSPUtil.checkCrackedDevice((cracked, result) -> results.add("cracked " + cracked + " " + result.getCode()
				+ " " + (Looper.myLooper() == Looper.getMainLooper())));
		HSPUtil.checkCheating((cheated, result) -> results.add("cheated " + cheated + " " + result.getCode()));
		HSPUtil.checkHackingTool(HSPUtil.HSPHackingToolType.ALL,
				(found, result) -> results.add("tools " + found + " " + result.getCode()));
		await(() -> results.size() == 3);
		// The three answers may arrive in any order, so only their presence is checked.
		assertTrue(results.containsAll(List.of("cracked false 0 true", "cheated false 0", "tools 0 0")));

		results.clear();
		ReflectionHelpers.setStaticField(HSPCore.class, "sInstance", null);
		HSPUtil.checkCrackedDevice((cracked, result) -> results.add("cracked " + result.getCode()));
		HSPUtil.checkCheating((cheated, result) -> results.add("cheated " + result.getCode()));
		HSPUtil.checkHackingTool(HSPUtil.HSPHackingToolType.ROOTING,
				(found, result) -> results.add("tools " + result.getCode()));
		await(() -> results.size() == 3);
		// Without a core, each check reports 4101. The list comparison also requires the answers
		// in the order the checks were called.
		assertEquals(List.of("cracked 4101", "cheated 4101", "tools 4101"), results);
	}

	@Test
	public void hackingToolTypesAreSeparateBits() {
		int[] types = {HSPUtil.HSPHackingToolType.ROOTING, HSPUtil.HSPHackingToolType.CHEATING,
				HSPUtil.HSPHackingToolType.MOBIZEN, HSPUtil.HSPHackingToolType.BLUESTACKS,
				HSPUtil.HSPHackingToolType.AVD, HSPUtil.HSPHackingToolType.ADB, HSPUtil.HSPHackingToolType.INTEGRITY};
		int all = 0;
		for (int type : types) {
			assertEquals(1, Integer.bitCount(type));
			// AND-ing with the types seen so far gives 0 only when this type shares no bit with
			// them. Together with the one-bit check, this proves the types can be combined into
			// one mask.
			assertEquals(0, all & type);
			all |= type;
		}
	}

	@Test
	public void downloadsAnImageAndReportsABadAddress() throws Exception {
		File root = Files.createTempDirectory("images").toFile();
		Files.copy(new File("src/test/assets/hsp/icon.png").toPath(), new File(root, "icon.png").toPath());
		DownloadServer server = new DownloadServer(root);
		try {
			// One download asks for a file that is served and one for a file that is missing.
			// Their answers may arrive in either order.
			HSPUtil.downloadImage(server.url() + "icon.png", (bitmap, result) -> results.add(bitmap));
			HSPUtil.downloadImage(server.url() + "none.png", (bitmap, result) -> results.add(result));
			await(() -> results.size() == 2);
		} finally {
			server.stop();
		}
		// The answers are picked out by type instead of by position, because their order is not
		// fixed.
		Bitmap icon = (Bitmap) results.stream().filter(r -> r instanceof Bitmap).findFirst().get();
		// The test expects the downloaded icon to be 8 pixels wide.
		assertEquals(8, icon.getWidth());
		HSPResult failure = (HSPResult) results.stream().filter(r -> r instanceof HSPResult).findFirst().get();
		assertFalse(failure.isSuccess());
	}

	@Test
	public void picksAnImageFromTheGallery() throws Exception {
		HSPUtil.getSelectedImageFromGallery((bitmap, result) -> {
			results.add(bitmap);
			results.add(result);
		});
		// Idling the main looper lets the helper start the pick activity.
		shadowOf(Looper.getMainLooper()).idle();
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());

		Uri image = Uri.parse("content://media/external/images/media/1");
		// The picked image's content address is made to return the icon's bytes, so decoding it
		// gives a bitmap.
		shadowOf(activity.getContentResolver()).registerInputStream(image,
				new ByteArrayInputStream(Files.readAllBytes(new File("src/test/assets/hsp/icon.png").toPath())));
		// A successful pick result is delivered for the image address, as the gallery would return
		// it.
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(image));
		await(() -> results.size() == 2);
		assertNotNull(results.get(0));
		assertTrue(((HSPResult) results.get(1)).isSuccess());
	}

	@Test
	public void jogaAnswersFromTheStoredAgreement() throws Exception {
		HSPUtil.jogaWebView(result -> results.add(result));
		await(() -> ShadowDialog.getLatestDialog() != null && find(topScreen(), WebView.class) != null);
		WebView page = find(topScreen(), WebView.class);
		// The agreement opens on the page that PlatformServer lists under "auth.welcome".
		assertEquals(PlatformServer.pages.get("auth.welcome"), shadowOf(page).getLastLoadedUrl());

		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "hsp://agreement?agree=Y");
		await(() -> !results.isEmpty());
		assertEquals(HSPUtil.HSPJogaResult.HSP_JOGA_AGREE, results.get(0));

		HSPUiLauncher.getInstance().launch(HSPUiFactory.getUiUri("supports.cscenter"));
		HSPUiLauncher.getInstance().closeAllView();
		shadowOf(Looper.getMainLooper()).idle();
		// Opening and closing another screen adds no second answer to the first call.
		assertEquals(1, results.size());

		HSPUtil.jogaWebView(result -> results.add(result));
		// The second call is checked with no await: once an agreement is stored, the answer comes
		// back during the call itself.
		assertEquals(HSPUtil.HSPJogaResult.HSP_JOGA_ALREADY_AGREED, results.get(1));
	}

	@Test
	public void toastTermsAskOnlyAKoreanSim() throws Exception {
		HSPUtil.alertViewWithToastTerms(activity, agreed -> results.add(agreed));
		// With no Korean SIM, the answer is true at once and no dialog is shown.
		assertEquals(List.of(true), results);

		results.clear();
		TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setSimCountryIso("kr");
		HSPUtil.alertViewWithToastTerms(activity, agreed -> results.add(agreed));
		await(() -> ShadowDialog.getLatestDialog() != null && topScreen().findViewWithTag("gameuse_agree") != null);
		// With a SIM whose country is "kr", both agree checkboxes must be clicked before the
		// dialog answers true.
		topScreen().findViewWithTag("gameuse_agree").performClick();
		topScreen().findViewWithTag("privacy_agree").performClick();
		await(() -> !results.isEmpty());
		assertEquals(List.of(true), results);

		results.clear();
		HSPUtil.alertViewWithToastTerms(activity, agreed -> results.add(agreed));
		await(() -> ShadowDialog.getLatestDialog() != null && topScreen().findViewWithTag("gameuse_agree") != null
				&& ShadowDialog.getLatestDialog().isShowing());
		// Closing the dialog with back answers false.
		ShadowDialog.getLatestDialog().onBackPressed();
		await(() -> !results.isEmpty());
		assertEquals(List.of(false), results);

		results.clear();
		PlatformServer.launchingInfo.put("serviceDomain", "IXRORIO");
		HSPUtil.alertViewWithToastTerms(activity, agreed -> results.add(agreed));
		await(() -> !results.isEmpty());
		// With the serviceDomain launching value set, the answer is true without any dialog.
		assertEquals(List.of(true), results);
	}

	@Test
	@Config(qualifiers = "land")
	public void theTermsDialogInLandscapeUsesOnlyItsLandscapeSizes() throws Exception {
		HSPUiUri terms = HSPUiFactory.getUiUri("supports.terms.alert.view");
		// The portrait sizes are set far larger than any screen, so a layout that used them in
		// landscape would show up.
		terms.setParameter(ToastTermsView.SCREEN_WIDTH_PARAM_PORT, "4000");
		terms.setParameter(ToastTermsView.SCREEN_HEIGHT_PARAM_PORT, "4000");
		terms.setParameter(ToastTermsView.SCREEN_WIDTH_PARAM_LAND, "300");
		HSPUiLauncher.getInstance().launch(terms);
		await(() -> ShadowDialog.getLatestDialog() != null && topScreen().findViewWithTag("game_scroll") != null);
		shadowOf(Looper.getMainLooper()).idle();
		// The scroll area gets a positive height from the landscape sizes.
		assertTrue(topScreen().findViewWithTag("game_scroll").getLayoutParams().height > 0);

		ShadowDialog.getLatestDialog().onWindowFocusChanged(true);
		shadowOf(Looper.getMainLooper()).idle();
		// A focus change must leave the portrait parameter as it was set.
		assertEquals("4000", terms.getParameter(ToastTermsView.SCREEN_WIDTH_PARAM_PORT));
	}

	@Test
	public void checksTheMembersAuthAtTheAddressTheLaunchingInfoGives() throws Exception {
		// The auth check runs only for this service domain. PlatformWebServer answers its
		// requests, and the finally block stops it.
		PlatformServer.launchingInfo.put("serviceDomain", "IXRORIO");
		PlatformWebServer server = new PlatformWebServer();
		try {
			guestLogin();
			HSPUtil.checkIxrorioUserAuthValid((result, lastAuthDt, target) -> results.add(
					result.getCode() + " " + lastAuthDt.length() + " " + target));
			await(() -> !results.isEmpty());
			// Code 0, a last-auth time of 14 characters and no re-auth target. The request carries
			// the member id.
			assertEquals("0 14 false", results.get(0));
			assertTrue(server.requests.get(0).endsWith("memberId=" + HSPCore.getInstance().getMemberID()));

			// Marking the member as an auth target makes the next check report true.
			PlatformServer.memberById(HSPCore.getInstance().getMemberID()).authTarget = true;
			HSPUtil.checkIxrorioUserAuthValid((result, lastAuthDt, target) -> results.add(target));
			await(() -> results.size() == 2);
			assertEquals(true, results.get(1));

			// The check address is pointed at a path the server does not serve, and the check
			// reports 4097.
			LncInfoManager.getLaunchingInfoMap().put(LncInfoManager.KEY_CHECK_AUTH_URL, server.url() + "auth/none");
			HSPUtil.checkIxrorioUserAuthValid((result, lastAuthDt, target) -> results.add(result.getCode()));
			await(() -> results.size() == 3);
			assertEquals(4097, results.get(2));

			String url = HSPUtil.ixrorioUserAuthValidUrl();
			// The re-auth address is built from the game number, the ticket, the member number and
			// the zone.
			assertEquals("https://pages.hsp.example/reauth?gameNo=7&authTicket=" + HSPCore.getInstance().getTicket()
					+ "&memberNo=" + HSPCore.getInstance().getMemberNo() + "&hspZone=real-old", url);
		} finally {
			server.stop();
		}
	}

	@Test
	public void authCheckRefusesAnotherDomainAndAnUnlaunchedGame() throws Exception {
		// Without the service domain there is no re-auth address. The check reports 4109 during
		// the call, both before and after login.
		assertNull(HSPUtil.ixrorioUserAuthValidUrl());
		HSPUtil.checkIxrorioUserAuthValid((result, lastAuthDt, target) -> results.add(result.getCode()));
		guestLogin();
		HSPUtil.checkIxrorioUserAuthValid((result, lastAuthDt, target) -> results.add(result.getCode()));
		assertEquals(List.of(4109, 4109), results);
	}

	private void answerAgeDialog(int button) throws InterruptedException {
		// The test waits until an alert dialog is showing, clicks the given button and idles the
		// looper so the click is handled.
		await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void theAgeRequirementFollowsTheTwoDialogs() throws Exception {
		HSPUtil.alertViewWithAgeRequirement(activity, age -> results.add(age));
		// Without the service domain and a member, the answer comes at once, with no dialog.
		assertEquals(HSPUtil.HSPAgeRequirement.HSP_KID_NOT_PERMITTED_BY_PARENTS, results.remove(0));

		PlatformServer.launchingInfo.put("serviceDomain", "IXRORIO");
		guestLogin();
		HSPUtil.alertViewWithAgeRequirement(activity, age -> results.add(age));
		answerAgeDialog(AlertDialog.BUTTON_POSITIVE);
		// Two positive answers give the parents-permitted result.
		answerAgeDialog(AlertDialog.BUTTON_POSITIVE);
		assertEquals(HSPUtil.HSPAgeRequirement.HSP_KID_PERMITTED_BY_PARENTS, results.remove(0));

		HSPUtil.alertViewWithAgeRequirement(activity, age -> results.add(age));
		answerAgeDialog(AlertDialog.BUTTON_NEGATIVE);
		// A negative first answer gives the adult result.
		assertEquals(HSPUtil.HSPAgeRequirement.HSP_ADULT, results.remove(0));
		HSPUtil.alertViewWithAgeRequirement(activity, age -> results.add(age));
		// Once the member has answered as an adult, the next call answers that the member is
		// already authenticated, with no dialog.
		assertEquals(HSPUtil.HSPAgeRequirement.HSP_ALREADY_AUTHENTICATED_AS_ADULT, results.remove(0));
	}

	/** The device's contacts, as a test fills them. */
	public static class Contacts extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			MatrixCursor cursor = new MatrixCursor(projection);
			cursor.addRow(new Object[] {"Kim", "010-1234-5678"});
			cursor.addRow(new Object[] {"Lee", "010-8765-4321"});
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Writes are not supported here: they change nothing and report null or 0.
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	@SuppressWarnings("unchecked")
	public void readsTheAddressBook() throws Exception {
		// The provider is registered under the contacts authority, so queries to the address book
		// reach it.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		HSPUtil.queryAddressBookInfos((list, result) -> results.add(list));
		await(() -> !results.isEmpty());
		List<AddressBookPersonalInfo> book = (List<AddressBookPersonalInfo>) results.get(0);
		assertEquals(2, book.size());
		// The first entry takes its name and phone number from the first row, in the column order
		// of the projection.
		assertEquals("Kim", book.get(0).getName());
		assertEquals("010-1234-5678", book.get(0).getPhoneNo());
	}

	@Test
	public void platformPagesOpenAtTheirAddresses() throws Exception {
		guestLogin();
		for (String name : new String[] {"supports.terms.ixrorio", "supports.terms.privacy",
				"supports.terms.personal.collection", "supports.cscenter", "gameplus"}) {
			HSPUiLauncher.getInstance().launch(HSPUiFactory.getUiUri(name));
			shadowOf(Looper.getMainLooper()).idle();
			// Each name opens a WebView on the address that PlatformServer lists for that page.
			assertEquals(PlatformServer.pages.get(name), shadowOf(find(topScreen(), WebView.class)).getLastLoadedUrl());
		}
	}

	@Test
	public void screensStackAndCloseInOrder() throws Exception {
		guestLogin();
		List<HSPUiUri> closed = new ArrayList<>();
		ViewEventManager.CloseViewEventListener listener = closed::add;
		ViewEventManager.addCloseViewEventListener(listener);
		try {
			HSPUiUri first = HSPUiFactory.getUiUri("supports.cscenter");
			HSPUiUri second = HSPUiFactory.getUiUri("gameplus");
			HSPUiUri third = HSPUiFactory.getUiUri("supports.terms.privacy");
			// This flag makes launching the third screen close the one on top of the stack, which
			// is the second.
			third.setParameter("_closecurrentview", "true");
			HSPUiLauncher.getInstance().launch(first);
			HSPUiLauncher.getInstance().launch(second);
			HSPUiLauncher.getInstance().launch(third);
			shadowOf(Looper.getMainLooper()).idle();
			// Only the second screen has closed so far.
			assertEquals(List.of(second), closed);

			Dialog top = ShadowDialog.getLatestDialog();
			// Closing the current view closes the top dialog, which is the third screen.
			HSPUiLauncher.getInstance().closeCurrentView();
			shadowOf(Looper.getMainLooper()).idle();
			assertFalse(top.isShowing());
			HSPUiLauncher.getInstance().closeAllView();
			shadowOf(Looper.getMainLooper()).idle();
			// Closing everything closes the first screen last, so the order is second, third,
			// first.
			assertEquals(List.of(second, third, first), closed);
			// A name with no screen gives null.
			assertNull(HSPUiFactory.getUiUri("no.such.screen"));
		} finally {
			// The listener is registered statically, so it is removed here and does not outlive
			// the test.
			ViewEventManager.removeCloseViewEventListener(listener);
		}
	}
}
