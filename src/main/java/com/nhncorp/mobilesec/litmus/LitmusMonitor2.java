package com.nhncorp.mobilesec.litmus;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;

import java.util.Iterator;
import java.util.List;

/**
 * Scans installed packages and the process table for detection signs. All state is static and
 * shared by every instance.
 */
public final class LitmusMonitor2 {

	private static TextCollector checker = null;

	private static Thread checkThread;

	private static volatile boolean stopRequested = false;

	public LitmusMonitor2() {
		Strings.init();
	}

	/**
	 * Returns the uid of the first entry with a matching pid, or "-1" when there is none. It never
	 * returns null.
	 */
	private static String lookupUid(int pid, List entries) {
		Iterator iterator = entries.iterator();
		while (iterator.hasNext()) {
			PageCacheIndex.Entry entry = (PageCacheIndex.Entry) iterator.next();
			if (entry.pid == pid)
				return entry.uid;
		}

		return "-1";
	}

	public static void setChecker(TextCollector tc) {
		checker = tc;
	}

	/**
	 * This only sets the flag. The running loop notices it after its current sleep, and
	 * startMonitoring clears it again.
	 */
	public static boolean requestStop() {
		stopRequested = true;
		return true;
	}

	/**
	 * With GET_UNINSTALLED_PACKAGES, packages removed but with data kept are also found. A single
	 * match is enough.
	 */
	private static boolean hasBlockedApp(Context context) {
		boolean isBlocked = false;

		List checkPkgs = checker
				.getSecondary();

		for (Iterator iterator = checkPkgs.iterator(); iterator.hasNext();) {
			String appPkg = (String) iterator.next();

			PackageManager pm = context.getPackageManager();

			ApplicationInfo info = null;
			try {
				info = pm.getApplicationInfo(appPkg,
						PackageManager.GET_UNINSTALLED_PACKAGES);
			} catch (PackageManager.NameNotFoundException nnfe) {
				info = null;
			}

			if (info != null) {
				isBlocked = true;
				break;
			}
		}
		return isBlocked;
	}

	public final boolean scan(Context context) {
		// Until setChecker supplies a collector, scan returns false and reports nothing.
		if (checker == null) {
			return false;
		}

		boolean isDetect = false;

		boolean isBlocked = hasBlockedApp(context);
		if (isBlocked)
			isDetect = true;
		else {
			PageCacheIndex pageCache = new PageCacheIndex();
			pageCache.loadEntries();
			Iterator entryIterator = pageCache.entries.iterator();
			do {
				if (!entryIterator.hasNext())
					break;
				PageCacheIndex.Entry entry = (PageCacheIndex.Entry) entryIterator.next();

				// Only processes of uid 0 are examined.
				if (entry.uid.equals("0")){

					if (!entry.name.equals(Strings.getString(17))) {

						if (entry.name.startsWith(Strings.getString(18))
								|| entry.name.startsWith(Strings.getString(19))
								|| entry.name.startsWith(Strings.getString(20))
								|| entry.name.startsWith(Strings.getString(21))) {
							isDetect = true;
							break;
						}

						String parentUid;

						// A parent pid equal to the root entry's pid counts as a detection on its
						// own.
						if (entry.parentPid == pageCache.rootEntry.pid) {
							int rootPid = pageCache.rootEntry.pid;
							if (entry.parentPid == rootPid) {
								isDetect = true;
								break;
							}
						} else if (entry.parentPid > pageCache.rootEntry.pid
								&& (parentUid = lookupUid(entry.parentPid,
										pageCache.entries)) != null
								&& Integer.parseInt(parentUid) >= Process.FIRST_APPLICATION_UID) {
							isDetect = true;
							break;
						} else {

							Iterator firstIterator = pageCache.firstEntries.iterator();
							do {
								if (!firstIterator.hasNext())
									break;
								PageCacheIndex.Entry firstEntry = (PageCacheIndex.Entry) firstIterator.next();
								if ((entry.parentPid == firstEntry.pid)
										&& (!entry.name
												.endsWith(Strings.getString(22)))
										&& (!entry.name
												.equals(Strings.getString(23)))
										&& (!entry.name
												.endsWith(Strings.getString(24)))
										&& (!entry.name
												.equals(Strings.getString(25)))) {
									isDetect = true;
									break;
								}
							} while (true);

							if (isDetect) {
								break;
							}
						}
					}
				}
			} while (isDetect != true);


			// This second pass runs only when the first pass found nothing.
			if (isDetect != true) {
				Iterator secondIterator = pageCache.secondEntries
						.iterator();
				do {
					if (!secondIterator.hasNext()) {
						isDetect = false;
						break;
					}

					PageCacheIndex.Entry entry = (PageCacheIndex.Entry) secondIterator
							.next();
					if (entry.uid.equals("0")) {
						if (entry.parentPid != 1) {
							// Pipe delimiters make this an exact match, so parent pid 12 looks for
							// "|12|" and does not match "|123|".
							if (!pageCache.idLog
									.toString()
									.contains(
											"|"
													+ Integer
															.toString(entry.parentPid)
													+ "|")) {
								// A parent pid missing from entries yields "-1", which is not "0",
								// so it counts as a detection.
								if (!lookupUid(
										entry.parentPid,
										pageCache.entries).equals(
										"0")) {
									isDetect = true;
									break;
								}
							}
						}
					}
				} while (true);
			}
		}

		if (isDetect)
			ReportSender.report(context, 1); // report detection

		return isDetect;
	}

	public final boolean startMonitoring(final Context context, final int term,
			final Handler handler) {
		stopRequested = false;

		final LitmusMonitor2 monitor = this;
		checkThread = new Thread(new Runnable() {
			@Override
			public final void run() {
				try {
					// Scanning starts before the first sleep. Every cycle that detects something
					// sends another CHECK_ROOT message.
					while (!stopRequested) {
						if (monitor.scan(context)) {
							Bundle bundle = new Bundle();
							Message msg = new Message();

							bundle.putBoolean(Litmus.LITMUS_KEY, true);
							msg.what = Litmus.CHECK_ROOT;
							msg.setData(bundle);
							handler.sendMessage(msg);
						}

						// term is in seconds, so 30 gives a 30000 ms sleep.
						Thread.sleep(term * 1000);
					}
				} catch (InterruptedException e) {
				}
			}
		});

		checkThread.start();

		return true;
	}
}
