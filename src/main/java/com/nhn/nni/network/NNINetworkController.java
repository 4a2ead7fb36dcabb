package com.nhn.nni.network;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.SystemClock;

import com.nhn.nni.Logger;
import com.nhn.nni.NNIConstant;
import com.nhn.nni.NNIIntent;
import com.nhn.nni.NNIPreferences;
import com.nhn.nni.NNIService;
import com.nhn.nni.library.PermissionManager;

import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Drives the push client for the NNI service that owns it: it opens the lookup and push
 * connections (each with its own event-loop thread), hands received packets to the protocol
 * handler ({@link Routing}), keeps what the lookup and connect answers give, answers the server's
 * health check, pings the server, retries connections as {@link NNIVirtualConnectionLayer}
 * decides, watches connectivity, and tells apps of their registrations.
 */
public final class NNINetworkController {

	/**
	 * This takes every received packet except the health check (2128). The lookup and connect
	 * answers are stored before it runs.
	 */
	public interface Routing {
		void onRoutePacket(int commandId, int transId, JSONObject json);
	}

	/** How often the client pings the server while subscribed; an unanswered ping reconnects. */
	static final long PING_INTERVAL_MS = 60000;
	/** The wait before a retried connection. */
	static final long RETRY_CONNECT_MS = 10000;
	/**
	 * getRandomAccessTimeInSec gives a wait of 1 to this many seconds.
	 */
	private static final int MAX_RANDOM_ACCESS_SEC = 3;

	private static final NNINetworkController sInstance = new NNINetworkController();

	/**
	 * sendTime and recvTime are wall-clock ms. A ping counts as answered once recvTime is at least
	 * sendTime. A sendTime of 0 means no ping has been sent since the last connect.
	 */
	public volatile long sendTime;
	public volatile long recvTime;
	public volatile long crsTime;
	/** Requests made while no push connection could take them; sent once subscribed. */
	public final List<JSONObject> preparedPackets = new CopyOnWriteArrayList<>();
	/** Lookup attempts since the last answer. */
	public final AtomicInteger mLookupRetryCount = new AtomicInteger();

	private volatile Service mService;
	private volatile boolean mShutdown = true;
	private Routing mRouting;
	private Handler mHandler;
	private ScheduledExecutorService mExecutor;
	private NetworkConnectivityReceiver mConnectivityReceiver;
	private final Random mRandom = new Random();

	private final Runnable mPing = new Runnable() {
		@Override
		public void run() {
			// The ping only runs in state 7. Returning here also stops the loop until
			// resetScheduleCheckClientPingTimer posts it again, which a change to 7 does.
			if (getCurrentNetworkStatus() != 7) {
				return;
			}
			// sendTime > 0 skips the check on the first ping after a connect, because
			// onNetworkStatusChanged sets sendTime to 0.
			if (sendTime > 0 && recvTime < sendTime) {
				Logger.i("ping unanswered, reconnecting");
				resetConnectNPushServer();
				return;
			}
			sendTime = System.currentTimeMillis();
			try {
				NNIRequestApi.requestClientHealthCheck();
			} catch (JSONException e) {
				Logger.e(e);
			}
			// The ping reposts itself, so there is one ping per interval while the connection
			// stays up.
			mHandler.postDelayed(this, PING_INTERVAL_MS);
		}
	};

	private NNINetworkController() {
	}

	public static NNINetworkController getInstance() {
		return sInstance;
	}

	/** Starts driving the push client for the service, on the service's main thread. */
	public synchronized void start(Service service) {
		// register, retryConnect and the other executor methods need start to run first, or
		// mExecutor and mHandler are null.
		mService = service;
		mShutdown = false;
		mHandler = new Handler(service.getMainLooper());
		mExecutor = Executors.newSingleThreadScheduledExecutor(runnable -> {
			Thread thread = new Thread(runnable, "NNI-control");
			thread.setDaemon(true);
			return thread;
		});
		mRouting = new NNIBaseRoutePacket();
		NNISocketChannel channel = NNISocketChannel.getInstance();
		channel.setReceivedPacket(this::onReceivedPacket);
		channel.setNetworkStatusChanged(this::onNetworkStatusChanged);
		mConnectivityReceiver = new NetworkConnectivityReceiver();
		service.registerReceiver(mConnectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	/** Stops the push client: the connection closes and the timers stop. */
	public synchronized void shutdown() {
		// mShutdown starts true, so a shutdown before start, or a second shutdown, does nothing.
		if (mShutdown) {
			return;
		}
		mShutdown = true;
		mHandler.removeCallbacks(mPing);
		cancelRetryConnectAlarm();
		mService.unregisterReceiver(mConnectivityReceiver);
		// Tasks already queued on the executor still run, but new ones are rejected from here on.
		mExecutor.shutdown();
		try {
			// The connection is closed on this thread, because the executor takes no new tasks
			// now.
			NNISocketChannel.getInstance().disconnectNPushServer();
		} catch (Exception e) {
			Logger.e(e);
		}
	}

	public Service getServiceContext() {
		return mService;
	}

	public boolean isShutdown() {
		return mShutdown;
	}

	/** The ConnectivityManager type of the active network, or -1 without one. */
	public int getCurrentNetworkInfo() {
		Service service = mService;
		ConnectivityManager cm = service == null ? null
				: (ConnectivityManager) service.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info == null ? -1 : info.getType();
	}

	public int getCurrentNetworkStatus() {
		return NNISocketChannel.getInstance().getCurrentNetworkStatus();
	}

	/** The battery level, as a prefix for log lines. */
	public String getCurrentBatteryLevel() {
		Service service = mService;
		Intent battery = service == null ? null
				: service.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		int level = battery == null ? -1 : battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		return "[battery " + level + "] ";
	}

	/** A random wait before a retried request, so that clients do not retry all at once. */
	public int getRandomAccessTimeInSec() {
		// nextInt(3) gives 0 to 2, so the wait is 1, 2 or 3 seconds.
		return 1 + mRandom.nextInt(MAX_RANDOM_ACCESS_SEC);
	}

	public void connectLookupServer(JSONObject json) {
		// The count goes up before each lookup attempt, and the lookup answer (3401) resets it to
		// 0.
		mLookupRetryCount.incrementAndGet();
		connect(0, json);
	}

	public void connectNPushServer(JSONObject json) {
		connect(1, json);
	}

	private void connect(int serverType, JSONObject json) {
		NNISocketChannel channel = NNISocketChannel.getInstance();
		try {
			// A new event-loop thread starts only when connecting returns 0. Server type 0 is
			// lookup and 1 is push.
			if (channel.connectNPushServer(serverType, json) == 0) {
				new Thread(channel, serverType == 0 ? "NNI-lookup" : "NNI-push").start();
			}
		} catch (Exception e) {
			Logger.e(e);
		}
	}

	/** Sends a request on the push connection, or keeps it until the connection can take it. */
	public void requestApi(JSONObject json) {
		int status = getCurrentNetworkStatus();
		// Only states 2, 9 and 7 take requests. In any other state the request waits in
		// preparedPackets until status 7.
		if (status == 2 || status == 9 || status == 7) {
			try {
				NNISocketChannel.getInstance().sendRequestPacket(json);
			} catch (Exception e) {
				Logger.e(e);
			}
		} else {
			preparedPackets.add(json);
		}
	}

	private void onReceivedPacket(JSONObject packet) {
		int command = packet.optInt("command");
		int transId = packet.optInt("transid");
		JSONArray parameter = packet.optJSONArray("parameter");
		switch (command) {
		case 3401:
			// [result, push server host, push server port]
			if (parameter != null) {
				// optString gives "" and optInt gives 0 when a field is absent, so even a short
				// answer leaves isLookup true.
				NNIConnectedData.getInstance().setPushServer(parameter.optString(1), parameter.optInt(2));
				NNIConstant.nPushServerAddress = null;
				mLookupRetryCount.set(0);
			}
			break;
		case 36353:
			// [result, connection id]
			if (parameter != null) {
				NNIConnectedData.getInstance().setConnectionId(parameter.optString(1));
			}
			break;
		// The health check is answered here and returns, so it never reaches routing or the
		// registration step.
		case 2128:
			try {
				NNIRequestApi.responseHealthCheck();
			} catch (JSONException e) {
				Logger.e(e);
			}
			return;
		default:
			break;
		}
		// Entries are collected before routing, so they are the ones registered when the answer
		// came. Command 36356 tells apps they are unregistered; 36355 tells them they are
		// registered.
		List<NNIConnectedData.SubscribeInfo> transaction = command == 36355 || command == 36356
				? NNIConnectedData.getInstance().getSubscribeInfoListByTransId(transId) : null;
		mRouting.onRoutePacket(command, transId, packet);
		// Apps are told only when the result is 0. A missing result reads as -1, and then no app
		// is told.
		if (transaction != null && parameter != null && parameter.optInt(0, -1) == 0) {
			for (NNIConnectedData.SubscribeInfo info : transaction) {
				sendRegistration(info, command == 36356);
			}
		}
	}

	private void onNetworkStatusChanged(int status) {
		NNIVirtualConnectionLayer layer = NNIVirtualConnectionLayer.getInstance();
		// Status 7 resets the counts, the retry alarm and the ping, and sends the requests that
		// were waiting.
		if (status == 7) {
			layer.resetRetryCount();
			layer.resetWaitingConnectCount();
			layer.resetLookupRetryCount();
			cancelRetryConnectAlarm();
			sendTime = 0;
			// The copy-on-write list iterates over a snapshot, so removing during the loop is
			// allowed. requestApi adds back any request that still can't be sent.
			for (JSONObject json : preparedPackets) {
				preparedPackets.remove(json);
				requestApi(json);
			}
			resetScheduleCheckClientPingTimer();
		} else if (!mShutdown) {
			layer.process(status);
		}
	}

	/** Tells an app that its service is registered, or with unregistered, that it no longer is. */
	private void sendRegistration(NNIConnectedData.SubscribeInfo info, boolean unregistered) {
		Intent intent = new Intent(NNIIntent.ACTION_FROM_NNI_REGISTRATION).addCategory(info.getPackageName())
				.setPackage(info.getPackageName()).putExtra("targetId", info.getTargetId())
				.putExtra("serviceId", info.getServiceId());
		if (unregistered) {
			intent.putExtra("isUnregistered", true);
		}
		// The broadcast goes out only when PermissionManager.checkAndUpdateIntent returns true.
		if (PermissionManager.checkAndUpdateIntent(mService, intent)) {
			mService.sendBroadcast(intent);
		}
	}

	/** Asks the other push apps on the device to register through this connection. */
	public void requestSubscribeBroadcast() {
		mService.sendBroadcast(new Intent(NNIIntent.ACTION_FROM_NNI_EVENT).putExtra("event", "Request Subscribe")
				.putExtra("packageName", mService.getPackageName()));
	}

	/** Registers an app's service for push, connecting or subscribing as needed. */
	public void register(final String packageName, final String serviceId, final String targetId) {
		// This runs on the single control thread, so register and unregister take effect in call
		// order.
		mExecutor.execute(() -> {
			NNIConnectedData data = NNIConnectedData.getInstance();
			NNIConnectedData.SubscribeInfo info = data.getSubscribeInfo(serviceId);
			// If the service is already subscribed and connected, the app is told again and no
			// request is made.
			if (info != null && info.getType() == 0 && info.isSuccess() && getCurrentNetworkStatus() == 7) {
				sendRegistration(info, false);
				return;
			}
			// A pending subscribe keeps its entry and first target id. A new or unsubscribing
			// service gets a fresh entry, with a random UUID when no target id is given.
			if (info == null || info.getType() != 0) {
				data.addSubscribeInfo(new NNIConnectedData.SubscribeInfo(serviceId, packageName,
						targetId != null ? targetId : UUID.randomUUID().toString()));
			}
			connectOrSubscribe();
		});
	}

	/** Unregisters an app's service: it is unsubscribed from the push server. */
	public void unregister(final String serviceId) {
		mExecutor.execute(() -> {
			NNIConnectedData.SubscribeInfo info = NNIConnectedData.getInstance().getSubscribeInfo(serviceId);
			if (info != null) {
				// Type 1 with success false marks the entry for unsubscribing, and it stays in the
				// map.
				info.setType(1);
				info.setSuccess(false);
				try {
					NNIRequestApi.unsubscribeAllService();
				} catch (JSONException e) {
					Logger.e(e);
				}
			}
		});
	}

	/** Starts the lookup unless a connection is being made or in use; subscribes on one in use. */
	private void connectOrSubscribe() {
		int status = getCurrentNetworkStatus();
		try {
			// States 7 and 9 can take a subscribe. States 5, 8 and 2 mean a connection is under
			// way, so nothing new is started.
			if (status == 7 || status == 9) {
				NNIRequestApi.subscribeAllService();
			} else if (status != 5 && status != 8 && status != 2) {
				NNIRequestApi.connectLookupServer();
			}
		} catch (JSONException e) {
			Logger.e(e);
		}
	}

	/** Connects again, when the retry alarm goes off: to the push server if known, else to lookup. */
	public void retryConnect() {
		mExecutor.execute(() -> {
			int status = getCurrentNetworkStatus();
			// When the connection is already up or in use, the alarm has nothing to do.
			if (status == 7 || status == 9) {
				return;
			}
			try {
				if (NNIConnectedData.getInstance().isLookup()) {
					NNISocketChannel.getInstance().resetConnectNPushServer();
				} else {
					NNISocketChannel.getInstance().resetConnectLookupServer();
				}
			} catch (Exception e) {
				Logger.e(e);
			}
		});
	}

	/** Closes the connection and connects to the push server again, from the control thread. */
	public void resetConnectNPushServer() {
		// The reset runs 200 ms later on the control thread, not on the caller's thread.
		mExecutor.schedule(() -> {
			try {
				NNISocketChannel.getInstance().resetConnectNPushServer();
			} catch (Exception e) {
				Logger.e(e);
			}
		}, 200, TimeUnit.MILLISECONDS);
	}

	public void disconnectLookupServer() {
		disconnectNPushServer();
	}

	/** Closes the connection; one socket serves both servers. */
	public void disconnectNPushServer() {
		mExecutor.execute(() -> {
			try {
				NNISocketChannel.getInstance().disconnectNPushServer();
			} catch (Exception e) {
				Logger.e(e);
			}
		});
	}

	/** Starts over: closed, nothing looked up; connects again while services are registered. */
	public void restartService() {
		mExecutor.execute(() -> {
			try {
				NNISocketChannel.getInstance().closeNPushSocket();
			} catch (Exception e) {
				Logger.e(e);
			}
			// The push server is forgotten here, so the next connect starts with a lookup.
			NNIConnectedData.getInstance().setPushServer(null, 0);
			mLookupRetryCount.set(0);
			// When no services remain, the service stops itself instead of connecting.
			if (NNIConnectedData.getInstance().getSubscribeMap().isEmpty()) {
				mService.stopSelf();
			} else {
				connectOrSubscribe();
			}
		});
	}

	/** Looks up again after the stored backoff, and doubles the backoff for the time after. */
	public void scheduleBackoff() {
		long backoff = NNIPreferences.getBackoff(mService);
		// The stored backoff is used now, and the doubled value, capped at MAX_BACKOFF_MS, is used
		// next time. For example, 10000 ms now stores 20000 ms. A backoff of 0 stays 0.
		NNIPreferences.setBackoff(mService, Math.min(backoff * 2, NNIPreferences.MAX_BACKOFF_MS));
		setRetryConnectAlarmManager(backoff);
	}

	/** The push server was given up on: it is forgotten and looked up again later. */
	public void onRetryConnectOver() {
		NNIConnectedData.getInstance().setPushServer(null, 0);
		scheduleBackoff();
	}

	public void onLookupRetryConnectOver() {
		scheduleBackoff();
	}

	public void setRetryConnectAlarmManager() {
		setRetryConnectAlarmManager(RETRY_CONNECT_MS);
	}

	public void setRetryConnectAlarmManager(long delayMs) {
		Logger.d("retry connect in " + delayMs + " ms");
		AlarmManager alarms = (AlarmManager) mService.getSystemService(Context.ALARM_SERVICE);
		// ELAPSED_REALTIME_WAKEUP wakes the device. set replaces any earlier alarm that has the
		// same PendingIntent.
		alarms.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delayMs, retryConnectIntent());
	}

	private void cancelRetryConnectAlarm() {
		((AlarmManager) mService.getSystemService(Context.ALARM_SERVICE)).cancel(retryConnectIntent());
	}

	private PendingIntent retryConnectIntent() {
		// The request code and intent are the same on every call, so cancel finds the alarm that
		// set made.
		return PendingIntent.getService(mService, 0,
				new Intent(mService, NNIService.class).setAction(NNIService.ACTION_RETRY_CONNECT),
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	/** Restarts the wait before the next ping: the server has just shown it is there. */
	public void resetScheduleCheckClientPingTimer() {
		// The pending ping is removed first, so at most one ping is ever pending.
		mHandler.removeCallbacks(mPing);
		mHandler.postDelayed(mPing, PING_INTERVAL_MS);
	}
}
