package com.nhn.nni;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Transaction ids of the push protocol's packets.
 */
public final class NNIProtocol {

	private static final AtomicInteger sTransId = new AtomicInteger();

	private NNIProtocol() {
	}

	public static int getTransId() {
		// Thread-safe, and the first id is 1. After Integer.MAX_VALUE it wraps to negative ids.
		return sTransId.incrementAndGet();
	}
}
