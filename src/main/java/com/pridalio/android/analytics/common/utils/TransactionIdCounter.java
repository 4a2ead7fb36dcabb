package com.pridalio.android.analytics.common.utils;

import java.util.concurrent.atomic.AtomicLong;

/**
 * The transaction ids of the SDK's requests, one higher for each request.
 */
public final class TransactionIdCounter {

	private static final TransactionIdCounter sInstance = new TransactionIdCounter();
	private final AtomicLong mTransactionId = new AtomicLong();

	private TransactionIdCounter() {
	}

	public static TransactionIdCounter getInstance() {
		return sInstance;
	}

	public long getTransactionId() {
		// Starts at 1 in each run, since nothing stores it. Ids stay unique across threads.
		return mTransactionId.incrementAndGet();
	}
}
