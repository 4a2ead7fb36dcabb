package com.ixrorio.hsp;

import com.ixrorio.hsp.core.HSPInternalState;

/**
 * The platform's state as the game sees it: INIT until a login has brought the session online,
 * ONLINE while signed in, OFFLINE while suspended, UNAVAILABLE when the service refused login.
 */
public enum HSPState {
	HSP_STATE_INIT(0),
	HSP_STATE_ONLINE(1),
	HSP_STATE_OFFLINE(2),
	HSP_STATE_UNAVAILABLE(3);

	private final int mValue;

	HSPState(int value) {
		mValue = value;
	}

	public int getValue() {
		return mValue;
	}

	/**
	 * LNC_ONLINE, INVALID and INIT all appear to the game as INIT. Only the two mashup states and
	 * UNAVAILABLE have values of their own.
	 */
	static HSPState from(HSPInternalState state) {
		switch (state) {
		case HSP_STATE_MASHUP_ONLINE:
			return HSP_STATE_ONLINE;
		case HSP_STATE_MASHUP_OFFLINE:
			return HSP_STATE_OFFLINE;
		case HSP_STATE_UNAVAILABLE:
			return HSP_STATE_UNAVAILABLE;
		default:
			return HSP_STATE_INIT;
		}
	}
}
