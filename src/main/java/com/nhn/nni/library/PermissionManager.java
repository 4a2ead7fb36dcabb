package com.nhn.nni.library;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import com.nhn.nni.Logger;

/**
 * Device services as far as the app's permissions allow: a missing permission makes a call
 * answer "no" instead of failing.
 */
public final class PermissionManager {

	private PermissionManager() {
	}

	/** Whether a receiver takes the intent. */
	public static boolean checkAndUpdateIntent(Context context, Intent intent) {
		// The intent is left as it is. True when at least one receiver matches.
		return !context.getPackageManager().queryBroadcastReceivers(intent, 0).isEmpty();
	}

	/** The wake lock that keeps the device awake while received packets are handled. */
	public static final class WakeLockWrapper {

		private static WakeLockWrapper sInstance;
		private final PowerManager.WakeLock mWakeLock;

		private WakeLockWrapper(Context context) {
			PowerManager pm = context == null ? null : (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			mWakeLock = pm == null ? null : pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "nni:packets");
			if (mWakeLock != null) {
				// Each acquire needs its own release. The device stays awake until every hold is
				// released or times out.
				mWakeLock.setReferenceCounted(true);
			}
		}

		public static synchronized WakeLockWrapper getInstance(Context context) {
			// Rebuilt when an earlier call had no context and so got no lock. Once a lock exists,
			// later contexts are ignored.
			if (sInstance == null || (sInstance.mWakeLock == null && context != null)) {
				sInstance = new WakeLockWrapper(context);
			}
			return sInstance;
		}

		/** Holds the device awake for at most the given time; false when it can't. */
		public boolean acquire(long timeoutMs) {
			try {
				if (mWakeLock == null) {
					return false;
				}
				// The timeout ends this hold even if release is never called.
				mWakeLock.acquire(timeoutMs);
				return true;
			} catch (SecurityException e) {
				Logger.e("no WAKE_LOCK permission", e);
				return false;
			}
		}

		/** Lets go of one hold; false when none is held. */
		public boolean release() {
			try {
				// Releasing a lock that isn't held would throw.
				if (mWakeLock == null || !mWakeLock.isHeld()) {
					return false;
				}
				mWakeLock.release();
				return true;
			} catch (RuntimeException e) {
				return false;
			}
		}
	}

	/** The mobile network the device is on. */
	public static final class OperatorWrapper {

		private final TelephonyManager mTelephony;

		private OperatorWrapper(Context context) {
			mTelephony = context == null ? null : (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		}

		public static OperatorWrapper getInstance(Context context) {
			// Each call builds a new wrapper, so the operator is read fresh every time.
			return new OperatorWrapper(context);
		}

		private String operator() {
			// The MCC followed by the MNC; for example, "12345" gives country 123 and network
			// "45".
			String operator = mTelephony == null ? null : mTelephony.getNetworkOperator();
			return operator == null ? "" : operator;
		}

		/** The mobile country code, or -1 when it is not known. */
		public int getCountryCode() {
			try {
				// Fewer than three characters, or non-digits, give -1.
				return Integer.parseInt(operator().substring(0, 3));
			} catch (RuntimeException e) {
				return -1;
			}
		}

		/** The mobile network code, or "" when it is not known. */
		public String getOperatorCode() {
			String operator = operator();
			return operator.length() > 3 ? operator.substring(3) : "";
		}

		/** The TelephonyManager network type, or -1 without the permission to read it. */
		public int getNetworkType() {
			try {
				return mTelephony == null ? -1 : mTelephony.getNetworkType();
			} catch (SecurityException e) {
				return -1;
			}
		}
	}
}
