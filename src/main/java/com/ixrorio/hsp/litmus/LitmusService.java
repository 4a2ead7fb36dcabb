package com.ixrorio.hsp.litmus;

import android.app.Activity;
import android.content.Context;

import com.ixrorio.hsp.HSPResult;
import com.ixrorio.hsp.HSPUtil.HSPHackingToolType;
import com.ixrorio.hsp.core.HSPThreadPoolManager;
import com.ixrorio.hsp.util.Log;
import com.nhncorp.mobilesec.litmus.Litmus;

import java.util.concurrent.CountDownLatch;

/**
 * The platform's bridge to the bundled Litmus security library. It is initialised once off the
 * main thread (the stored rule config, then its update); a check asked for while that runs waits
 * for it, and one asked for before it was started finds Litmus not initialised.
 */
public final class LitmusService {

	private static final String TAG = "LitmusService";
	public static final int LITMUS_ERROR = 4107;
	public static final int NOT_INIT_BUT_LOGIN = 24577;
	private static final int DETECTED_ROOTING = 24578;
	private static final int DETECTED_CHEATING = 24579;
	private static final int DETECTED_BLUESTACK = 24580;
	private static final int DETECTED_INTEGRITY = 24581;


	/**
	 * Replaced on every initialize, so a check waits for the latest run, not an earlier one.
	 */
	private static volatile CountDownLatch sInitDone;
	private static volatile Litmus sLitmus;

	private LitmusService() {
	}

	public static void initialize(final Context context) {
		final CountDownLatch done = new CountDownLatch(1);
		// Set before the task is queued, so a check made right after initialize returns never
		// misses this run.
		sInitDone = done;
		HSPThreadPoolManager.execute(new Runnable() {
			@Override
			public void run() {
				try {
					Litmus litmus = new Litmus();
					// The return values of init and update are only logged, not checked. sLitmus
					// is set unless one of these calls throws.
					Log.d(TAG, "LitmusInit: " + litmus.LitmusInit(context));
					Log.d(TAG, "LitmusUpdate: " + litmus.LitmusUpdate(context, Litmus.CDN_HSP));
					sLitmus = litmus;
				} finally {
					// Counted down in finally, so waiting checks are released even when
					// initialisation throws; sLitmus then keeps its old value, null on a first
					// run.
					done.countDown();
				}
			}
		});
	}

	/** The initialised library, waiting for a running initialisation; null if none was started. */
	private static Litmus litmus() {
		CountDownLatch done = sInitDone;
		if (done == null) {
			return null;
		}
		try {
			// Blocks until initialisation ends; called on the main thread, it blocks that thread.
			done.await();
		} catch (InterruptedException e) {
			// The interrupt flag is restored, and the caller is treated as if Litmus were not
			// initialised.
			Thread.currentThread().interrupt();
			return null;
		}
		return sLitmus;
	}

	/** The login-time check: root, cheat tools, BlueStacks and integrity. */
	public static HSPResult detect(Activity activity) {
		Litmus litmus = litmus();
		int detail = 0;
		// Checks run in this order and the first match wins, so only one detail code is reported.
		// For example, a rooted device gives LOGINSERVICE LITMUS_ERROR with detail
		// DETECTED_ROOTING, whatever else is found.
		if (litmus == null) {
			detail = NOT_INIT_BUT_LOGIN;
		} else if (litmus.CheckRoot()) {
			detail = DETECTED_ROOTING;
		} else if (litmus.CheckGameCheat() != null) {
			detail = DETECTED_CHEATING;
		} else if (litmus.CheckBlueStacks()) {
			detail = DETECTED_BLUESTACK;
		} else if (litmus.CheckIntegrity()) {
			detail = DETECTED_INTEGRITY;
		}
		return detail == 0 ? HSPResult.getSuccessResult("LOGINSERVICE")
				: HSPResult.getResult("LOGINSERVICE", LITMUS_ERROR, detail);
	}

	public static boolean checkRooting() {
		Litmus litmus = litmus();
		// False both when no root is found and when Litmus is not initialised.
		return litmus != null && litmus.CheckRoot();
	}

	public static boolean checkCheating() {
		Litmus litmus = litmus();
		return litmus != null && litmus.CheckGameCheat() != null;
	}

	/** The HSPHackingToolType bits of the asked-for tools that were found, or -1 on error. */
	public static int checkHackingTool(int types) {
		// For example, types = ROOTING | ADB with only ADB found returns ADB. -1 has every bit
		// set, so test for it before masking; it means not initialised, interrupted, or a check
		// threw.
		Litmus litmus = litmus();
		if (litmus == null) {
			return -1;
		}
		try {
			int found = 0;
			if ((types & HSPHackingToolType.ROOTING) != 0 && litmus.CheckRoot()) {
				found |= HSPHackingToolType.ROOTING;
			}
			if ((types & HSPHackingToolType.CHEATING) != 0 && litmus.CheckGameCheat() != null) {
				found |= HSPHackingToolType.CHEATING;
			}
			// Any positive value counts as found.
			if ((types & HSPHackingToolType.MOBIZEN) != 0 && litmus.CheckMobizen() > 0) {
				found |= HSPHackingToolType.MOBIZEN;
			}
			if ((types & HSPHackingToolType.BLUESTACKS) != 0 && litmus.CheckBlueStacks()) {
				found |= HSPHackingToolType.BLUESTACKS;
			}
			if ((types & HSPHackingToolType.AVD) != 0 && litmus.CheckAvd()) {
				found |= HSPHackingToolType.AVD;
			}
			if ((types & HSPHackingToolType.ADB) != 0 && litmus.CheckAdb()) {
				found |= HSPHackingToolType.ADB;
			}
			if ((types & HSPHackingToolType.INTEGRITY) != 0 && litmus.CheckIntegrity()) {
				found |= HSPHackingToolType.INTEGRITY;
			}
			return found;
		} catch (RuntimeException e) {
			Log.e(TAG, "checkHackingTool", e);
			return -1;
		}
	}
}
