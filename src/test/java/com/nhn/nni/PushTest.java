/*
 * Tests the push client end to end against a local PushServer. setUp points lookup at that server,
 * resets the static connection data and the app service's call log, and creates NNIService and
 * GCMIntentService under Robolectric. Robolectric records started services without running them,
 * so the local await idles the main looper and hands each started intent to the matching service.
 * Assertions read the server's received and sent logs, whose entries pair a command number with
 * plain or encrypted, and the app service's calls lines. The last two tests feed the packet pools
 * directly, without the server.
 */
package com.nhn.nni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.milevo.SKPLANET.GCMIntentService;
import com.nhn.nni.library.AesBufferPool;
import com.nhn.nni.library.AesPacket;
import com.nhn.nni.library.RsaBufferPool;
import com.nhn.nni.library.RsaCrypto;
import com.nhn.nni.network.NNIConnectedData;
import com.nhn.nni.network.NNINetworkController;
import com.nhn.nni.network.NNISocketChannel;
import com.nhn.npush.NPushMessaging;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import standin.PushServer;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

	private Application app;
	private PushServer server;
	private ServiceController<NNIService> nni;
	private GCMIntentService appService;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		server = new PushServer();
		// Lookup goes to this machine at the server's port; the static addresses, push server,
		// connection ID and subscriptions are reset because they outlive a test and would
		// otherwise carry state into the next one.
		NNIConstant.lookupHost = "127.0.0.1";
		NNIConstant.lookupPort = server.lookupPort();
		NNIConstant.lookupServerAddress = null;
		NNIConstant.nPushServerAddress = null;
		NNIConnectedData data = NNIConnectedData.getInstance();
		data.getSubscribeMap().clear();
		data.setPushServer(null, 0);
		data.setConnectionId(null);
		// calls is a static log shared by every test, cleared so indexes such as calls.get(0)
		// refer to this test.
		GCMIntentService.calls.clear();
		nni = Robolectric.buildService(NNIService.class).create();
		appService = Robolectric.buildService(GCMIntentService.class).create().get();
	}

	@After
	public void tearDown() throws Exception {
		nni.destroy();
		server.stop();
	}

	/** Idles the main looper and runs the services started meanwhile, until the condition holds. */
	private void await(BooleanSupplier condition) throws InterruptedException {
		// Up to 2000 rounds of 10 ms, about 20 seconds, before the final assertion fails.
		for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
			Intent started;
			// Drains every started intent each round: those for NNIService go to its
			// onStartCommand with start id 1, all others to the app service's handle.
			while ((started = shadowOf(app).getNextStartedService()) != null) {
				if (started.getComponent().getClassName().equals(NNIService.class.getName())) {
					nni.get().onStartCommand(started, 0, 1);
				} else {
					appService.handle(started);
				}
			}
		}
		assertTrue(condition.getAsBoolean());
	}

	private static int status() {
		return NNISocketChannel.getInstance().getCurrentNetworkStatus();
	}

	/** Registers the app's push service and waits for its target id. */
	private String register() throws InterruptedException {
		NPushMessaging.NNIMessaging.register(app, "greeny");
		// Returns once any call starting with "registered " appears; the target id is then read
		// from the connection data under the service name.
		await(() -> GCMIntentService.calls.stream().anyMatch(call -> call.startsWith("registered ")));
		return NNIConnectedData.getInstance().getServiceTargetId("greeny");
	}

	@Test
	public void aRegisteredAppIsConnectedSubscribedAndGivenItsTargetId() throws Exception {
		String targetId = register();
		assertEquals(7, status());
		// The trailing 16 appears on registered, message and unregistered calls made through this
		// client, while a GCM intent gives 17.
		assertEquals(GCMIntentService.calls.get(0), "registered " + targetId + " 16");
		assertEquals(targetId, NPushMessaging.getData(app, "NNI Target ID"));
		assertEquals("greeny", server.subscriptions.get(targetId));
		// The first two frames the server gets, 3400 then 3585, arrive plain.
		assertEquals("3400 plain", server.received.get(0));
		assertEquals("3585 plain", server.received.get(1));
	}

	@Test
	public void afterTheKeyExchangeBothSidesEncrypt() throws Exception {
		register();
		// After registration the server has received 3595 and 3566 plain and 3587 encrypted, and
		// has sent 36359 plain and 36355 encrypted.
		assertTrue(server.received.contains("3595 plain"));
		assertTrue(server.received.contains("3566 plain"));
		assertTrue(server.received.contains("3587 encrypted"));
		assertTrue(server.sent.contains("36359 plain"));
		assertTrue(server.sent.contains("36355 encrypted"));
	}

	@Test
	public void aPushedMessageReachesTheAppAndIsAcknowledged() throws Exception {
		String targetId = register();
		// The test requires push to return true for the registered target id; the message must
		// then reach the app and exactly one ack reach the server.
		assertTrue(server.push(targetId, "greeny-server", "Your hearts are full"));
		await(() -> GCMIntentService.calls.contains("message Your hearts are full 16"));
		await(() -> server.acks.size() == 1);
	}

	@Test
	public void unregisteringUnsubscribes() throws Exception {
		String targetId = register();
		NPushMessaging.NNIMessaging.unregister(app);
		await(() -> GCMIntentService.calls.contains("unregistered " + targetId + " 16"));
		assertTrue(server.subscriptions.isEmpty());
		// After unregistering, the stored target id reads as null.
		assertEquals(null, NPushMessaging.getData(app, "NNI Target ID"));
	}

	@Test
	public void theClientPingsAndAnswersHealthChecks() throws Exception {
		register();
		// Advancing the looper clock 61 seconds lets delayed work posted there run; the client
		// must then send 2129 encrypted and record a receive time no earlier than a nonzero send
		// time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		await(() -> server.received.contains("2129 encrypted"));
		NNINetworkController controller = NNINetworkController.getInstance();
		await(() -> controller.recvTime >= controller.sendTime && controller.sendTime > 0);
		assertTrue(controller.crsTime >= 0);

		// A server health check must be answered with 34896 encrypted.
		server.healthCheck();
		await(() -> server.received.contains("34896 encrypted"));
	}

	@Test
	public void aClosedConnectionIsConnectedAgain() throws Exception {
		register();
		// Received is cleared so the first frame after reconnecting is at index 0.
		server.received.clear();
		server.closeConnections();
		await(() -> status() == -1);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// ShadowAlarmManager only records alarms, so the retry intent is taken from the scheduled
		// PendingIntent and delivered by hand, with start id 2.
		await(() -> alarms.peekNextScheduledAlarm() != null);
		// the retry alarm goes off
		Intent retry = shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent();
		assertEquals(NNIService.ACTION_RETRY_CONNECT, retry.getAction());
		nni.get().onStartCommand(retry, 0, 2);
		await(() -> status() == 7);
		assertEquals("3585 plain", server.received.get(0));
		assertTrue(server.received.contains("3587 encrypted"));
	}

	@Test
	public void aFailedSubscribeIsSentAgain() throws Exception {
		// With subscribe failures set on the server, one 3587 is received and answered; four
		// seconds of looper time later a second 3587 is sent and the subscription exists.
		server.failSubscribes(1, 5);
		NPushMessaging.NNIMessaging.register(app, "greeny");
		await(() -> server.sent.contains("36355 encrypted"));
		assertEquals(1, server.received.stream().filter("3587 encrypted"::equals).count());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		await(() -> status() == 7);
		assertEquals(2, server.received.stream().filter("3587 encrypted"::equals).count());
		assertNotNull(server.subscriptions.get(NNIConnectedData.getInstance().getServiceTargetId("greeny")));
	}

	@Test
	public void aGcmMessageReachesTheAppAsGcm() {
		// A RECEIVE intent handed straight to the app service yields a message call tagged 17,
		// without the push client.
		appService.handle(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "hello"));
		assertEquals("message hello 17", GCMIntentService.calls.get(0));
	}

	@Test
	public void framesSplitOverReadsAreReassembledAndOpened() throws Exception {
		byte[] key = "0123456789abcdef".getBytes(StandardCharsets.UTF_8);
		AesPacket.getInstance().setNewSecretKey("0123456789abcdef");
		AesPacket.getInstance().setAesSecretKey(true);
		try {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			// The first frame is sealed with the key and the second with null, so one stream mixes
			// an encrypted frame with a plain one.
			stream.write(AesPacket.frame("{\"command\":36355,\"transid\":7}".getBytes(StandardCharsets.UTF_8), key));
			stream.write(AesPacket.frame("{\"command\":3401,\"transid\":8}".getBytes(StandardCharsets.UTF_8), null));
			byte[] bytes = stream.toByteArray();
			AesBufferPool pool = AesBufferPool.getInstance();
			pool.clearBufferPool();
			// Feeding 3-byte slices splits both frames across many reads; the pool must join the
			// pieces and still yield both packets in order.
			for (int i = 0; i < bytes.length; i += 3) {
				pool.addRecvBuffer(Arrays.copyOfRange(bytes, i, Math.min(i + 3, bytes.length)));
			}
			List<JSONObject> packets = pool.getJsonPacketLists();
			assertEquals(2, packets.size());
			assertEquals(36355, packets.get(0).getInt("command"));
			assertEquals(8, packets.get(1).getInt("transid"));
		} finally {
			// AesPacket and the pool are singletons, so the key flag and buffers are reset even
			// when an assertion fails.
			AesPacket.getInstance().setAesSecretKey(false);
			AesBufferPool.getInstance().clearBufferPool();
		}
	}

	@Test
	public void rsaKeysWithTheirTopBitSetAndBlocksSplitOverReadsAreOpened() throws Exception {
		RsaCrypto rsa = RsaCrypto.getInstance();
		rsa.createKey();
		byte[] key;
		// Repeats until the first byte is negative, i.e. has its top bit set; BigInteger(1, key)
		// reads the bytes as a positive magnitude, and its base-36 text is what decrypt gets with
		// radix 36.
		do {
			key = rsa.encrypt("0123456789abcdef".getBytes(StandardCharsets.UTF_8));
		} while (key[0] >= 0);
		assertEquals("0123456789abcdef", rsa.decrypt(new BigInteger(1, key).toString(36), 36));

		byte[] block = rsa.encrypt("{\"command\":3401}".getBytes(StandardCharsets.UTF_8));
		RsaBufferPool pool = RsaBufferPool.getInstance();
		// The block is split at byte 100, so this needs a block longer than 100 bytes; the pool
		// must join both reads before decoding.
		pool.addRecvBuffer(Arrays.copyOfRange(block, 0, 100));
		pool.addRecvBuffer(Arrays.copyOfRange(block, 100, block.length));
		assertEquals(3401, pool.popJsonPackets().getInt("command"));
	}
}
