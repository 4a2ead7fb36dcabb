/*
 * Ties the game Activity's lifecycle to HSPInterface and runs the resource download. onCreate sets
 * the game number and id before building HSPInterface, then starts a plain thread that fetches the
 * info file and checks the download list, and hands the actual work to a DownloadTask started on
 * the main looper. The static handler, also on that looper, turns the task's progress messages
 * into a percentage and drops the task on completion. The static helpers read mActivity, so they
 * need onCreate to have run.
 */
package com.milevo.SKPLANET;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.cynebex.hsp.auth.login.OneBuildLoginService;
import com.ixrorio.hsp.ui.HSPUiLauncher;

/**
 * The game's launcher Activity. It loads the game's native engine, starts the platform SDK
 * through HSPInterface, sets up the sound effects and fetches the game's resources before play,
 * and answers the network, version and exit-alert calls of the game's other parts.
 */
public class Greeny extends Activity {

	static {
		// The game's native engine, which calls HSPInterface and receives its results.
		System.loadLibrary("game");
	}

	private static final String TAG = "[Greeny]";

	/**
	 * For MSG_DOWNLOAD_COMPLETE, arg1 is 1 on success and 0 on failure.
	 */
	static final int MSG_DOWNLOAD_COMPLETE = 7;
	static final int MSG_DOWNLOAD_PROGRESS = 8;

	/** The exit alert shown when the app is found tampered with. */
	static final int ALERT_MODIFIED_APK = 20;

	private static Greeny mActivity;
	private HSPInterface mHSPInterface;
	private static DownloadTask mDownloadTask;
	private static int mDownloadSize;
	private static int mDownloadedSize;

	public static Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_DOWNLOAD_PROGRESS:
				// arg1 is the bytes just downloaded. The total is multiplied in long so it can't
				// overflow int before the division: 512 of 2048 gives 25. A message that arrives
				// before the task exists, or with size zero, is counted but not shown.
				mDownloadedSize += msg.arg1;
				if (mDownloadTask != null && mDownloadSize > 0) {
					mDownloadTask.setProgress((int) (mDownloadedSize * 100L / mDownloadSize));
				}
				break;
			case MSG_DOWNLOAD_COMPLETE:
				Log.i(TAG, "Download " + (msg.arg1 == 1 ? "success" : "failure"));
				mDownloadTask = null;
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = this;

		// Set first so that they are in place when HSPInterface is built and initialized.
		HSPInterface.mGameNo = getResources().getInteger(R.integer.hsp_config_gameNo);
		HSPInterface.mGameId = getString(R.string.hsp_config_gameId);
		mHSPInterface = new HSPInterface(this, this);
		mHSPInterface.Initialize();
		OneBuildLoginService.initialize(this);

		new EffectSound(this);

		// The info-file fetch and the list check run off the main thread; only the task's start is
		// posted back.
		new Thread(new Runnable() {
			@Override
			public void run() {
				startDownload();
			}
		}).start();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mHSPInterface.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mHSPInterface.onResume();
	}

	@Override
	protected void onDestroy() {
		mHSPInterface.onDestroy();
		super.onDestroy();
	}

	private void startDownload() {
		final DownloadManager dm = new DownloadManager(this, this);
		// Without the info file the download counts as failed (arg1 0); with nothing new to fetch
		// it counts as succeeded (arg1 1).
		if (!dm.DownloadInfoFile()) {
			Message.obtain(handler, MSG_DOWNLOAD_COMPLETE, 0, 0).sendToTarget();
			return;
		}
		dm.CheckDownloadComplete(DownloadManager.APPVERSION);
		final int size = dm.CheckNewDownloadList();
		if (size <= 0) {
			Message.obtain(handler, MSG_DOWNLOAD_COMPLETE, 1, 0).sendToTarget();
			return;
		}
		// Posted so that the size fields and mDownloadTask are written only on the main looper,
		// where handleMessage reads them, and so that the task is created there.
		handler.post(new Runnable() {
			@Override
			public void run() {
				mDownloadSize = size;
				mDownloadedSize = 0;
				mDownloadTask = new DownloadTask(Greeny.this, dm, handler, getString(R.string.app_name));
				mDownloadTask.execute();
			}
		});
	}

	/** The platform's screens start activities through the game activity and get their results here. */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		HSPUiLauncher.getInstance().onActivityResult(requestCode, resultCode, data);
	}

	public static String GetAppVersion() {
		try {
			// An unknown package name gives the empty string.
			return mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	private static NetworkInfo getActiveNetworkInfo() {
		ConnectivityManager cm = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	/** 0 without a connection, 1 on Wi-Fi, 2 on any other network. */
	public static int Network_GetState() {
		NetworkInfo info = getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return 0;
		}
		return info.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 2;
	}

	public static boolean Network_IsReachable() {
		// Any connected network, Wi-Fi or not, counts as reachable.
		return Network_GetState() != 0;
	}

	public static void ShowExitAlertDialog(final int kind) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Posted because callers may be on other threads while dialogs need the main
				// looper. The dialog can't be cancelled, so OK, which finishes the Activity, is
				// the only way out.
				new AlertDialog.Builder(mActivity)
						.setMessage(kind == ALERT_MODIFIED_APK ? R.string.exit_alert_modified_apk : R.string.exit_alert)
						.setCancelable(false)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								mActivity.finish();
							}
						})
						.show();
			}
		});
	}
}
