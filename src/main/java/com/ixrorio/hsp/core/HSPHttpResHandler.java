package com.ixrorio.hsp.core;

import com.ixrorio.hsp.HSPResult;

/**
 * Receives the result of a platform HTTP request and the value it produced.
 */
public abstract class HSPHttpResHandler {

	public abstract void onReceive(Object tag, HSPResult result, int keyId, Object retVal);

	/** Hands the result to {@link #onReceive}; this one on the calling thread. */
	public void deliver(Object tag, HSPResult result, int keyId, Object retVal) {
		// Subclasses override deliver to change the thread the result arrives on; onReceive stays
		// where it is handled.
		onReceive(tag, result, keyId, retVal);
	}
}
