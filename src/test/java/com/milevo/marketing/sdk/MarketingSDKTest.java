/*
 * Tests the marketing SDK against a local MarketingServer that each test sets up as the HTTP
 * proxy, reading what arrived from its requests list and its per-device records. Each test drives
 * the SDK through init, saveUserKey, savePurchaseLog or chcekCampaignUser, then either waits on
 * the main looper with await until a stored flag or callback result appears, or calls settle and
 * checks that nothing was sent. Callback results pile up in one list in the order they are
 * delivered.
 */
package com.milevo.marketing.sdk;

import static com.milevo.SKPLANET.UiTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Currency;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.MarketingServer;

@RunWith(RobolectricTestRunner.class)
public class MarketingSDKTest {

	private static final Currency KRW = Currency.getInstance("KRW");

	private MarketingServer server;
	private Context context;
	/**
	 * Obtained from getInstance rather than constructed, so each test works with whatever that
	 * call returns, not a new object.
	 */
	private final MarketingSDK sdk = MarketingSDK.getInstance();
	private final List<ApiResult> results = new ArrayList<>();
	/**
	 * Appends each ApiResult, so results.get(i) is the i-th callback delivered during the test.
	 */
	private final ApiCallback callback = results::add;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		server = new MarketingServer();
		// tearDown stops this server and clears http.proxyHost and http.proxyPort, so no later
		// test sends through a stopped proxy.
		server.useAsProxy();
	}

	@After
	public void tearDown() {
		server.stop();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	/** Gives a request that was wrongly started the time to arrive. */
	private static void settle() throws InterruptedException {
		// A fixed 300 ms window: an assertion that nothing arrived only shows nothing came within
		// this wait and one looper idle.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private MarketingServer.Device device() {
		// Looks up the server's record under the device ID the SDK reports for this context.
		return server.devices.get(sdk.getDeviceID(context));
	}

	private void purchase(String orderNo) {
		// Only the order number varies; it is the key of device().purchases, so each call with a
		// new number adds one log entry.
		sdk.savePurchaseLog(context, callback, "user-7", "gem10", "Gems", 1100, KRW, orderNo, 1700000000000L);
	}

	@Test
	public void initSendsAStoredCampaignReferrerOnce() throws Exception {
		SharedPreferenceManager.putReferrerString(context, "issue_TS_spring");
		sdk.init(context, false);
		await(() -> SharedPreferenceManager.getReferrerReported(context));
		assertNotNull(sdk.getDeviceID(context));
		assertEquals("issue_TS_spring", device().referrer);

		// Requests are cleared so the count after a second init shows only what that init sent;
		// once the referrer is reported, it sends nothing again.
		server.requests.clear();
		sdk.init(context, false);
		settle();
		assertEquals(0, server.requests.size());
	}

	@Test
	public void aReferrerWithoutTheCampaignMarkerIsNotSent() throws Exception {
		// A referrer without the campaign marker is neither sent nor marked reported, unlike
		// issue_TS_spring.
		SharedPreferenceManager.putReferrerString(context, "utm_source_organic");
		sdk.init(context, false);
		settle();
		assertEquals(0, server.requests.size());
		assertFalse(SharedPreferenceManager.getReferrerReported(context));
	}

	@Test
	public void initWithAUserKeyStoresTheReferrerAndSendsBothOnce() throws Exception {
		sdk.saveUserKey(context, "user-7");
		settle();
		assertEquals("no referrer stored, nothing sent", 0, server.requests.size());

		// getReferrer returns the new referrer straight after init, before any waiting, while the
		// user key and referrer reach the server later.
		sdk.init(context, "issue_TS_spring", "user-7", false);
		assertEquals("issue_TS_spring", sdk.getReferrer(context));
		await(() -> SharedPreferenceManager.getUserKeyReported(context));
		assertEquals("user-7", device().userKey);
		assertEquals("issue_TS_spring", device().referrer);

		server.requests.clear();
		sdk.saveUserKey(context, "user-7");
		settle();
		assertEquals(0, server.requests.size());
	}

	@Test
	public void eachMissingPurchaseFieldGivesItsCodeWithoutARequest() throws Exception {
		// Each call leaves out one field in turn: empty user key, null item code, zero price, null
		// currency, empty order number, zero time; they give codes 1100 through 1105 in that
		// order.
		sdk.savePurchaseLog(context, callback, "", "gem10", "Gems", 1100, KRW, "A1", 1L);
		sdk.savePurchaseLog(context, callback, "user-7", null, "Gems", 1100, KRW, "A1", 1L);
		sdk.savePurchaseLog(context, callback, "user-7", "gem10", "Gems", 0, KRW, "A1", 1L);
		sdk.savePurchaseLog(context, callback, "user-7", "gem10", "Gems", 1100, null, "A1", 1L);
		sdk.savePurchaseLog(context, callback, "user-7", "gem10", "Gems", 1100, KRW, "", 1L);
		sdk.savePurchaseLog(context, callback, "user-7", "gem10", "Gems", 1100, KRW, "A1", 0L);
		int[] expected = {1100, 1101, 1102, 1103, 1104, 1105};
		// Checked before any looper idle or wait, so these six rejections reach the callback
		// during the calls themselves.
		assertEquals(expected.length, results.size());
		for (int i = 0; i < expected.length; i++) {
			assertEquals(expected[i], results.get(i).getCode());
		}
		settle();
		assertEquals(0, server.requests.size());
	}

	@Test
	public void aPurchaseLogReachesTheServer() throws Exception {
		purchase("A1");
		await(() -> results.size() == 1);
		assertEquals(200, results.get(0).getCode());
		assertEquals("order A1 saved", results.get(0).getMessage());
		Map<String, String> log = device().purchases.get("A1");
		assertEquals("gem10", log.get("itemCode"));
		assertEquals("KRW", log.get("currency"));
		assertTrue(SharedPreferenceManager.getUnsentPurchaseLog(context).isEmpty());
	}

	@Test
	public void aLogTheServerMissedIsResentByTheNextInitThreeAtATime() throws Exception {
		// With the server stopped, all four purchases fail (the first with code 1900) and stay in
		// the unsent log.
		server.stop();
		for (String orderNo : new String[] {"B1", "B2", "B3", "B4"}) {
			purchase(orderNo);
		}
		await(() -> results.size() == 4);
		assertEquals(1900, results.get(0).getCode());
		assertEquals(4, SharedPreferenceManager.getUnsentPurchaseLog(context).size());

		server = new MarketingServer();
		server.useAsProxy();
		sdk.init(context, false);
		// Each init resends at most three logs: after the first, one is left and the server holds
		// three; the second init sends the last.
		await(() -> SharedPreferenceManager.getUnsentPurchaseLog(context).size() == 1);
		assertEquals(3, device().purchases.size());
		sdk.init(context, false);
		await(() -> SharedPreferenceManager.getUnsentPurchaseLog(context).isEmpty());
		assertEquals(4, device().purchases.size());
	}

	@Test
	public void theCampaignFlagFollowsTheServer() throws Exception {
		// Before any referrer is reported the server answers 200 with the flag false; after
		// issue_TS_spring is reported, the flag is true.
		sdk.chcekCampaignUser(context, callback);
		await(() -> results.size() == 1);
		assertEquals(200, results.get(0).getCode());
		assertFalse(results.get(0).isCampaignUser());

		SharedPreferenceManager.putReferrerString(context, "issue_TS_spring");
		sdk.init(context, false);
		await(() -> SharedPreferenceManager.getReferrerReported(context));
		sdk.chcekCampaignUser(context, callback);
		await(() -> results.size() == 2);
		assertTrue(results.get(1).isCampaignUser());
	}
}
