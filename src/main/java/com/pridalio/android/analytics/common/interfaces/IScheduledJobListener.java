package com.pridalio.android.analytics.common.interfaces;

/**
 * Told when a scheduled job has finished.
 */
public interface IScheduledJobListener {

	/**
	 * Receives the job's name as WorkerThread holds it when the job closes.
	 */
	void completeScheduledJob(String jobName);
}
