package com.ixrorio.hsp.core;

/**
 * The platform's internal state and the lock held while a login runs or a login screen is open.
 */
public enum HSPInternalState {
	HSP_STATE_INIT,
	HSP_STATE_LNC_ONLINE,
	HSP_STATE_MASHUP_OFFLINE,
	HSP_STATE_MASHUP_ONLINE,
	HSP_STATE_UNAVAILABLE,
	HSP_STATE_INVALID;

	private static volatile HSPInternalState sCurrentState = HSP_STATE_INIT;
	/**
	 * Guarded by the class monitor. Every accessor is static synchronized, and login workers wait
	 * on the same monitor.
	 */
	private static boolean sLock;

	public static HSPInternalState getCurrentState() {
		return sCurrentState;
	}

	/**
	 * Changes only the state; the lock stays as it is.
	 */
	public static void setCurrentState(HSPInternalState state) {
		sCurrentState = state;
	}

	/**
	 * Releasing the lock wakes every waiting login. Each one rechecks the lock, and only one takes
	 * it.
	 */
	public static void setCurrentStateWithUnlock(HSPInternalState state) {
		sCurrentState = state;
		unlock();
	}

	public static synchronized boolean isLock() {
		return sLock;
	}

	public static synchronized void lock() {
		sLock = true;
	}

	/** Releases the lock and wakes whoever waits on this class for it. */
	public static synchronized void unlock() {
		sLock = false;
		HSPInternalState.class.notifyAll();
	}
}
