package com.ixrorio.hsp.core;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The platform's worker threads. A task may wait on another one (a login waits for its screens),
 * so the pool grows as needed.
 */
public final class HSPThreadPoolManager {

	private static final ExecutorService sExecutor = Executors.newCachedThreadPool(runnable -> {
		Thread thread = new Thread(runnable, "HSPThreadPool");
		// Daemon threads do not keep the process alive. The cached pool reuses idle threads and
		// ends those idle for a minute.
		thread.setDaemon(true);
		return thread;
	});

	private HSPThreadPoolManager() {
	}

	public static void execute(Runnable runnable) {
		sExecutor.execute(runnable);
	}
}
