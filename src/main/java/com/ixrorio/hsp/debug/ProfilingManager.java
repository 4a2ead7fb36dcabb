/*
 * Keeps each named step's start time in a concurrent map and logs the elapsed milliseconds at the
 * end of the step.
 */
package com.ixrorio.hsp.debug;

import com.ixrorio.hsp.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Measures how long named steps take, and logs each measured time.
 */
public final class ProfilingManager {

	private static final String TAG = "ProfilingManager";
	private static final Map<String, Long> sStartTimes = new ConcurrentHashMap<>();

	private ProfilingManager() {
	}

	public static void startTimeMeasure(String name) {
		sStartTimes.put(name, System.nanoTime());
	}

	/**
	 * The start time is removed, so each start is logged once; an end with no start logs nothing.
	 * Integer division truncates, for example 2,600,000 ns logs "2 ms".
	 */
	public static void endTimeMeasure(String name) {
		Long start = sStartTimes.remove(name);
		if (start != null) {
			Log.d(TAG, name + ": " + (System.nanoTime() - start) / 1000000 + " ms");
		}
	}
}
