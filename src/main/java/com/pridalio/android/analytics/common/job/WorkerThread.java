package com.pridalio.android.analytics.common.job;

import com.pridalio.android.analytics.common.interfaces.IScheduledJobListener;

/**
 * A job that runs {@link #execute()} on a thread of its own, once per {@link #start()}; when the
 * job closes, its listener is told.
 */
public abstract class WorkerThread {

	protected final Object mLock = new Object();
	protected volatile Thread mThread;
	protected volatile boolean mRunning;
	protected volatile boolean mTerminationReserved;
	protected String mName;
	private IScheduledJobListener mListener;

	public WorkerThread() {
	}

	public abstract void execute();

	/**
	 * Synchronized so two callers cannot both see mRunning false and start two threads.
	 */
	public synchronized void start() {
		// A running job is not started twice. The next start works only after close.
		if (mRunning) {
			return;
		}
		mRunning = true;
		// Clears a termination reserved during an earlier run.
		mTerminationReserved = false;
		mThread = new Thread(new Runnable() {
			@Override
			public void run() {
				execute();
			}
		}, mName);
		// A daemon thread never keeps the process from exiting.
		mThread.setDaemon(true);
		mThread.start();
	}

	public boolean isRunning() {
		return mRunning;
	}

	public void setScheduledJobListener(IScheduledJobListener listener) {
		mListener = listener;
	}

	/** Ends the job: it is no longer running, and its listener is told. */
	protected void close() {
		// Cleared before the listener is told, so the listener can start the job again.
		mRunning = false;
		IScheduledJobListener listener = mListener;
		if (listener != null) {
			listener.completeScheduledJob(mName);
		}
	}
}
