package com.nhncorp.mobilesec.litmus;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.Iterator;
import java.util.List;

/**
 * Scans installed packages and page cache entries for detection signs. All state is static and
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
	 * Returns the title of the first entry with a matching page number, or "-1" when there is
	 * none. It never returns null.
	 */
	private static String lookupValue(int pageNumber, List entries) {
		Iterator iterator = entries.iterator();
		while (iterator.hasNext()) {
			PageCacheIndex.Entry entry = (PageCacheIndex.Entry) iterator.next();
			if (entry.pageNumber == pageNumber)
				return entry.title;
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

				// Only entries titled "0" are examined.
				if (entry.title.equals("0")){

					if (!entry.type.equals(Strings.getString(17))) {

						if (entry.type.startsWith(Strings.getString(18))
								|| entry.type.startsWith(Strings.getString(19))
								|| entry.type.startsWith(Strings.getString(20))
								|| entry.type.startsWith(Strings.getString(21))) {
							isDetect = true;
							break;
						}

						String Values;

						// A version equal to the root entry's page number counts as a detection on
						// its own.
						if (entry.version == pageCache.rootEntry.pageNumber) {
							int version = pageCache.rootEntry.pageNumber;
							if (entry.version == version) {
								isDetect = true;
								break;
							}
						} else if (entry.version > pageCache.rootEntry.pageNumber
								&& (Values = lookupValue(entry.version,
										pageCache.entries)) != null
								&& Integer.parseInt(Values) >= 10000) {
							isDetect = true;
							break;
						} else {

							Iterator firstIterator = pageCache.firstEntries.iterator();
							do {
								if (!firstIterator.hasNext())
									break;
								PageCacheIndex.Entry firstEntry = (PageCacheIndex.Entry) firstIterator.next();
								if ((entry.version == firstEntry.pageNumber)
										&& (!entry.type
												.endsWith(Strings.getString(22)))
										&& (!entry.type
												.equals(Strings.getString(23)))
										&& (!entry.type
												.endsWith(Strings.getString(24)))
										&& (!entry.type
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
					if (entry.title.equals("0")) {
						if (entry.version != 1) {
							// Pipe delimiters make this an exact match, so version 12 looks for
							// "|12|" and does not match "|123|".
							if (!pageCache.idLog
									.toString()
									.contains(
											"|"
													+ Integer
															.toString(entry.version)
													+ "|")) {
								// A version missing from entries yields "-1", which is not "0", so
								// it counts as a detection.
								if (!lookupValue(
										entry.version,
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
					// sends another 11001 message.
					while (!stopRequested) {
						if (monitor.scan(context)) {
							Bundle bundle = new Bundle();
							Message msg = new Message();

							bundle.putBoolean(Litmus.LITMUS_KEY, true);
							msg.what = 11001;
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
