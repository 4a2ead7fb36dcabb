/*
 * Robolectric tests drive the analytics SDK end to end against a local PromotionServer. Each test
 * gets a fresh server and Activity, initializes GameAnalytics, and then checks two things: what
 * the server received (polls, images, impressions, events) and what the SDK reported through a
 * CampaignListener. The listener turns each callback into a short string in campaignEvents. Loads
 * and callbacks arrive later, so tests usually await those strings or server records before
 * asserting. Some tests change shared static state (Settings keys, AdvertisingIdClient fields, the
 * push intent); where a finally block is used, it sets that value back for later tests.
 */
package com.pridalio.android.analytics;

import static com.milevo.SKPLANET.UiTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.pridalio.android.analytics.common.Analytics;
import com.pridalio.android.analytics.common.config.Settings;
import com.pridalio.android.analytics.common.network.AnalyticsRequest;
import com.pridalio.android.analytics.common.results.exceptions.NEAFlatException;
import com.pridalio.android.analytics.common.utils.AdvertisingIdUtil;
import com.pridalio.android.analytics.exception.CampaignException;
import com.pridalio.android.analytics.gcm.GcmIntentService;
import com.pridalio.android.analytics.gcm.GcmManager;
import com.pridalio.android.analytics.model.RequestData;
import com.pridalio.android.analytics.promotion.PromotionManager;
import com.pridalio.android.analytics.promotion.model.PromotionList;
import com.pridalio.android.analytics.promotion.model.dao.PromotionSQLHelper;
import com.pridalio.android.analytics.promotion.view.PromotionUIBuilder;
import com.pridalio.android.analytics.toastpromotion.ToastPromotionManager;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import standin.PromotionServer;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

	private PromotionServer server;
	private Activity activity;
	/**
	 * A copy-on-write list lets await conditions iterate the events while listener callbacks
	 * append to it.
	 */
	private final List<String> campaignEvents = new CopyOnWriteArrayList<>();

	/**
	 * Each callback records a fixed-format string, so a mission list ["lv|10"] becomes "missions
	 * [lv|10]" through List.toString, and a load failure records its error code.
	 */
	private final GameAnalytics.CampaignListener listener = new GameAnalytics.CampaignListener() {
		@Override
		public void onMissionComplete(List<String> missions) {
			campaignEvents.add("missions " + missions);
		}

		@Override
		public void onCampaignVisibilityChanged(String adspaceName, boolean visible) {
			campaignEvents.add("visible " + adspaceName + " " + visible);
		}

		@Override
		public void onCampaignLoadSuccess(String adspaceName) {
			campaignEvents.add("loaded " + adspaceName);
		}

		@Override
		public void onCampaignLoadFail(String adspaceName, CampaignException e) {
			campaignEvents.add("failed " + adspaceName + " " + e.getErrorCode());
		}

		@Override
		public void onPromotionVisibilityChanged(boolean visible) {
			campaignEvents.add("page " + visible);
		}
	};

	@Before
	public void setUp() throws Exception {
		// A new server per test keeps campaigns and recorded requests from leaking between tests;
		// tearDown stops it.
		server = new PromotionServer();
		server.configureSettings();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Promotion views are added as children of the android.R.id.content frame, so tests count its
	 * children to see a view come and go.
	 */
	private static ViewGroup content(Activity activity) {
		return activity.findViewById(android.R.id.content);
	}

	@Test
	public void promotionsArePolledShownQueuedBlockedAndReported() throws Exception {
		// Three campaigns: a popup whose "start" mission carries custom key lv with value 10, a
		// banner, and a popup with isRepeatImpression "n".
		PromotionServer.Campaign popup = new PromotionServer.Campaign(1, "main_popup", "popup");
		popup.missionType = "start";
		popup.customKey = "lv";
		popup.customValue = 10;
		server.campaigns.add(popup);
		server.campaigns.add(new PromotionServer.Campaign(2, "main_banner", "banner"));
		PromotionServer.Campaign once = new PromotionServer.Campaign(3, "once_popup", "popup");
		once.isRepeatImpression = "n";
		server.campaigns.add(once);
		PromotionManager.getInstance().setOnCampaignListener(listener);

		GameAnalytics.setUserId("user-7");
		GameAnalytics.initializeSDK(activity, "greeny", "2.00");
		// Initializing polls the server; the completed start mission arrives as "missions
		// [lv|10]", and the first poll must carry the user id set before initializing, the app id,
		// and the device's advertising id.
		await(() -> campaignEvents.contains("missions [lv|10]"));
		JSONObject poll = server.polls.get(0);
		assertEquals("user-7", poll.getString("userId"));
		assertEquals("greeny", poll.getString("appId"));
		assertEquals(AdvertisingIdClient.advertisingId, poll.getString("deviceId"));
		// Showing depends on the campaign images, so the test waits until the server has served
		// the popup's close image and the banner's portrait image.
		await(() -> server.images.contains("1-close") && server.images.contains("2-portrait"));

		PromotionManager promotions = PromotionManager.getInstance();
		int before = content(activity).getChildCount();
		// A show of a free ad space returns 0, adds one view, reports loaded and visible, and
		// later sends an impression for promo 1.
		assertEquals(0, promotions.showPromotion("main_popup", activity));
		await(() -> campaignEvents.contains("visible main_popup true"));
		assertEquals(before + 1, content(activity).getChildCount());
		assertTrue(campaignEvents.contains("loaded main_popup"));
		await(() -> !server.impressions.isEmpty());
		assertEquals(1, server.impressions.get(0).getInt("promoId"));

		// While the popup is shown, showing it again gives 28673, an unknown ad space gives 28677,
		// and the banner gives 28674 and stays invisible.
		assertEquals(28673, promotions.showPromotion("main_popup", activity));
		assertEquals(28677, promotions.showPromotion("no_such_space", activity));
		assertEquals(28674, promotions.showPromotion("main_banner", activity));
		assertFalse(campaignEvents.contains("visible main_banner true"));

		// Hiding the popup lets the waiting banner appear on its own; a second hide of the popup
		// gives 28673 like a second show.
		assertEquals(0, promotions.hidePromotion("main_popup"));
		await(() -> campaignEvents.contains("visible main_banner true"));
		assertEquals(28673, promotions.hidePromotion("main_popup"));
		assertEquals(0, promotions.hidePromotion("main_banner"));
		await(() -> campaignEvents.contains("visible main_banner false"));

		// The campaign with isRepeatImpression "n" shows once, and after it is hidden a new show
		// returns 28676.
		assertEquals(0, promotions.showPromotion("once_popup", activity));
		await(() -> campaignEvents.contains("visible once_popup true"));
		promotions.hidePromotion("once_popup");
		await(() -> campaignEvents.contains("visible once_popup false"));
		assertEquals(28676, promotions.showPromotion("once_popup", activity));
	}

	@Test
	public void aShowWhoseActivityIsGoneWaitsAndAViewShownBeforeTheHeadCanBeHidden() throws Exception {
		server.campaigns.add(new PromotionServer.Campaign(4, "side_popup", "popup"));
		server.campaigns.add(new PromotionServer.Campaign(5, "side_banner", "banner"));
		PromotionManager.getInstance().setOnCampaignListener(listener);
		GameAnalytics.setUserId("user-8");
		GameAnalytics.initializeSDK(activity, "greeny", "2.00");
		// Waits until the banner image is held by PromotionUIBuilder, so the banner can be built
		// without a download.
		await(() -> PromotionUIBuilder.getInstance().getResource(server.url() + "images/5-portrait") != null);

		// The head's Activity is gone, as when it was collected: it stays queued with no view.
		PromotionManager promotions = PromotionManager.getInstance();
		// A show with a null Activity is accepted with 0.
		assertEquals(0, promotions.showPromotion("side_popup", null));
		int before = content(activity).getChildCount();
		// The banner shown after the viewless head still becomes visible, and hiding it removes
		// its view, restoring the child count; hiding the head afterwards still returns 0.
		assertEquals(0, promotions.showPromotion("side_banner", activity));
		await(() -> campaignEvents.contains("visible side_banner true"));
		assertEquals(0, promotions.hidePromotion("side_banner"));
		await(() -> campaignEvents.contains("visible side_banner false"));
		assertEquals(before, content(activity).getChildCount());
		assertEquals(0, promotions.hidePromotion("side_popup"));
	}

	@Test
	public void promotionDataIsKeptPerListAndBlocksPerAdSpaceUntilTheyExpire() throws Exception {
		// The rendered campaign 6 gets a target package and allowAlreadyInstalledUser. A second
		// list built afterwards must leave the first list's promo id and flag unchanged.
		JSONObject first = server.render(new PromotionServer.Campaign(6, "a", "popup"))
				.put("targetPackageName", "com.example.game").put("allowAlreadyInstalledUser", true);
		PromotionList firstList = PromotionList.createWithMapData(new JSONArray().put(first));
		PromotionList.createWithMapData(new JSONArray().put(server.render(new PromotionServer.Campaign(7, "b", "popup"))));
		assertEquals(6, firstList.getPromotions().get(0).getPromoId());
		assertTrue(firstList.getPromotions().get(0).isAllowAlreadyInstalledUser());

		// Both ad spaces are blocked. Then campaign 7's regdate is moved two days back in SQL, so
		// its block has expired while campaign 6's is still in force.
		PromotionSQLHelper helper = new PromotionSQLHelper(activity);
		helper.addPromotionVisivility("6_promo_u", PromotionUIBuilder.PROMOTION_INVISIBLE_24HR);
		helper.addPromotionVisivility("7_promo_u", PromotionUIBuilder.PROMOTION_INVISIBLE_24HR);
		helper.getWritableDatabase().execSQL("update promotion_visivility set regdate = datetime('now', '-2 day') where adspace_name = ?",
				new Object[] {"7_promo_u"});
		assertEquals(1, helper.getBlockedPromotionList("6_promo_u").size());
		assertTrue(helper.getBlockedPromotionList("7_promo_u").isEmpty());
		assertTrue(helper.isPromotionVisible("7_promo_u"));

		// Upgrading the schema from 1 to 2 drops the remaining block, so ad space 6 is visible
		// again.
		helper.onUpgrade(helper.getWritableDatabase(), 1, 2);
		assertTrue(helper.isPromotionVisible("6_promo_u"));
	}

	@Test
	public void aSilentServerEndsTheRequestAtTheTimeout() throws Exception {
		// The loopback socket accepts connections but never answers. With httpTimeout at "1", the
		// request must end in NEAFlatException instead of hanging.
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			Settings.getInstance().setValueForKey("httpTimeout", "1");
			// The request runs on its own thread, bounded by a 10-second get, so a request that
			// never times out fails the test rather than blocking it. The exception is returned,
			// not thrown, so its type can be checked.
			FutureTask<Object> request = new FutureTask<>(() -> {
				try {
					return new AnalyticsRequest(RequestData.createWithMapData(Map.of("appId", "greeny")),
							"http://127.0.0.1:" + silent.getLocalPort() + "/").request();
				} catch (NEAFlatException e) {
					return e;
				}
			});
			new Thread(request).start();
			assertTrue(request.get(10, TimeUnit.SECONDS) instanceof NEAFlatException);
		} finally {
			// The timeout is set back to "10" even when the assertion fails.
			Settings.getInstance().setValueForKey("httpTimeout", "10");
		}
	}

	/**
	 * Adds icon campaign 9 with an empty ad space name and a gift mission worth 3, and returns the
	 * landing URL the page should open.
	 */
	private String iconCampaign() {
		PromotionServer.Campaign icon = new PromotionServer.Campaign(9, "", "icon");
		icon.customKey = "gift";
		icon.customValue = 3;
		server.campaigns.add(icon);
		return server.url() + "landing/9";
	}

	@Test
	public void theToastPromotionOpensItsPageAndCompletesItsMission() throws Exception {
		String landing = iconCampaign();
		GameAnalytics.initializeSDK(activity, "greeny", "2.00");
		GameAnalytics.setUserId("user-9");
		ToastPromotionManager toast = ToastPromotionManager.getInstance();
		toast.setOnCampaignListener(listener);
		// getToastPromotionInfo(false) fetches the icon campaign. A non-empty button image path
		// backed by a non-empty file shows the image was downloaded.
		toast.getToastPromotionInfo(false);
		await(() -> !toast.getPromotionButtonImagePath().isEmpty());
		assertTrue(new java.io.File(toast.getPromotionButtonImagePath()).length() > 0);

		// Launching returns 0 and starts PromotionActivity with the landing URL in
		// promotion_page_url. The page-visible event is already recorded, while the gift mission
		// and the impression for promo 9 arrive later.
		assertEquals(0, toast.launchPromotionPage(activity));
		Intent page = shadowOf(activity).getNextStartedActivity();
		assertEquals(PromotionActivity.class.getName(), page.getComponent().getClassName());
		assertEquals(landing, page.getStringExtra("promotion_page_url"));
		assertTrue(campaignEvents.contains("page true"));
		await(() -> campaignEvents.contains("missions [gift|3]"));
		assertEquals(9, server.impressions.get(0).getInt("promoId"));

		// The page Activity loads the landing URL into the WebView that is the first child of its
		// content view. Destroying a second instance built from the same Intent reports the page
		// as hidden.
		PromotionActivity shown = Robolectric.buildActivity(PromotionActivity.class, page).setup().get();
		assertEquals(landing, shadowOf((android.webkit.WebView) content(shown).getChildAt(0)).getLastLoadedUrl());
		shown.finish();
		Robolectric.buildActivity(PromotionActivity.class, page).setup().destroy();
		assertTrue(campaignEvents.contains("page false"));
	}

	@Test
	public void theToastPromotionNeedsTheSdkAndAUser() throws Exception {
		iconCampaign();
		ToastPromotionManager toast = ToastPromotionManager.getInstance();
		// Clearing sInitialized by reflection makes launching fail with 32768. After initializing,
		// clearing campaign_userId makes it fail with 28679.
		ReflectionHelpers.setStaticField(Analytics.class, "sInitialized", false);
		assertEquals(32768, toast.launchPromotionPage(activity));
		GameAnalytics.initializeSDK(activity, "greeny", "2.00");
		Settings.getInstance().setValueForKey("campaign_userId", null);
		assertEquals(28679, toast.launchPromotionPage(activity));
	}

	@Test
	public void gcmRegistrationKeepsTracesAndAnnouncesTheToken() throws Exception {
		List<String> registered = new ArrayList<>();
		// push_token is cleared and a sender id set before initializing. After the listener fires,
		// the stored token must reach the server as a pushToken event with that value.
		new GcmManager().setPushTokenListener(() -> registered.add("registered"));
		Settings.getInstance().setValueForKey("push_token", null);
		GcmManager.setSenderId("greeny-sender");
		GameAnalytics.initializeSDK(activity, "greeny", "2.00");
		await(() -> !registered.isEmpty());
		String token = Settings.getInstance().getObjectForKey("push_token");
		assertNotNull(token);
		await(() -> server.events.stream().anyMatch(e -> "pushToken".equals(e.optString("event"))
				&& token.equals(e.optString("value"))));
	}

	@Test
	public void aPushMessageBecomesANotificationThatOpensThePushIntent() throws Exception {
		Intent pushIntent = new Intent(activity, Activity.class).setAction("greeny.PUSH");
		GameAnalytics.setPushIntent(pushIntent);
		try {
			// onHandleIntent is protected, so it is called by reflection with a GCM receive intent
			// carrying a cid and a content text. The push intent is reset to null afterwards.
			GcmIntentService service = Robolectric.buildService(GcmIntentService.class).create().get();
			ReflectionHelpers.callInstanceMethod(service, "onHandleIntent", ReflectionHelpers.ClassParameter.from(Intent.class,
					new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("cid", "c-1").putExtra("content", "Hearts are full")));
		} finally {
			GameAnalytics.setPushIntent(null);
		}
		NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> posted = shadowOf(notifications).getAllNotifications();
		// Exactly one notification is posted with the message text. Its contentIntent opens the
		// configured push intent with the message's cid copied in.
		assertEquals(1, posted.size());
		assertEquals("Hearts are full", shadowOf(posted.get(0)).getContentText());
		Intent opened = shadowOf(posted.get(0).contentIntent).getSavedIntent();
		assertEquals("greeny.PUSH", opened.getAction());
		assertEquals("c-1", opened.getStringExtra("cid"));
	}

	@Test
	public void theAdvertisingIdIsGivenBothWays() throws Exception {
		AdvertisingIdUtil.initialize(activity);
		// The synchronous call returns the current advertising id. The callback form must pass the
		// limit-ad-tracking flag through, giving "<id> true"; the flag is reset in finally.
		assertEquals(AdvertisingIdClient.advertisingId, AdvertisingIdUtil.requestSyncAdvertisingId());
		List<String> answers = new CopyOnWriteArrayList<>();
		AdvertisingIdClient.limitAdTracking = true;
		try {
			AdvertisingIdUtil.requestAdvertisingId((id, limited) -> answers.add(id + " " + limited));
			await(() -> !answers.isEmpty());
		} finally {
			AdvertisingIdClient.limitAdTracking = false;
		}
		assertEquals(AdvertisingIdClient.advertisingId + " true", answers.get(0));
	}

	@Test
	public void traceEventsReachTheAnalyticsServer() throws Exception {
		GameAnalytics.initializeSDK(activity, "greeny", "2.00");
		Analytics.traceRewardClick("9");
		Analytics.traceCampaignExposure("101");
		// Both traced events are awaited. The reward click must carry its value "9" and the app
		// id, and a campaignExposure event must also be present.
		await(() -> server.events.size() >= 2);
		JSONObject click = server.events.stream().filter(e -> "rewardClick".equals(e.optString("event"))).findFirst().get();
		assertEquals("9", click.getString("value"));
		assertEquals("greeny", click.getString("appId"));
		assertTrue(server.events.stream().anyMatch(e -> "campaignExposure".equals(e.optString("event"))));
	}
}
