package com.nhn.nni;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.nhn.nni.network.NNINetworkController;

/**
 * The push client's service: it owns the {@link NNINetworkController} while it runs. Apps
 * register and unregister their push services with it (see NPushMessaging); the controller's
 * retry alarm starts it again with {@link #ACTION_RETRY_CONNECT}.
 */
public class NNIService extends Service {

	public static final String ACTION_REGISTER = "com.nhn.nni.action.REGISTER";
	public static final String ACTION_UNREGISTER = "com.nhn.nni.action.UNREGISTER";
	public static final String ACTION_RETRY_CONNECT = "com.nhn.nni.action.RETRY_CONNECT";
	public static final String EXTRA_SERVICE_ID = "serviceId";
	public static final String EXTRA_PACKAGE_NAME = "packageName";
	public static final String EXTRA_TARGET_ID = "targetId";

	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any onStartCommand, so the controller is started before the first
		// command reaches it.
		NNINetworkController.getInstance().start(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		NNINetworkController controller = NNINetworkController.getInstance();
		// The system restarts a sticky service with a null intent. That start only keeps the
		// controller running.
		String action = intent == null ? null : intent.getAction();
		if (ACTION_REGISTER.equals(action)) {
			controller.register(intent.getStringExtra(EXTRA_PACKAGE_NAME), intent.getStringExtra(EXTRA_SERVICE_ID),
					intent.getStringExtra(EXTRA_TARGET_ID));
		} else if (ACTION_UNREGISTER.equals(action)) {
			controller.unregister(intent.getStringExtra(EXTRA_SERVICE_ID));
		} else if (ACTION_RETRY_CONNECT.equals(action)) {
			controller.retryConnect();
		}
		// Sticky, so the system restarts the service after killing it.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		// The controller lives exactly as long as the service.
		NNINetworkController.getInstance().shutdown();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// The service is only started, never bound.
		return null;
	}
}
