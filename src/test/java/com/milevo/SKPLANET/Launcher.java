package com.milevo.SKPLANET;

import java.io.File;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the game under Robolectric, the host: Greeny is launched against a stand-in download
 * server, and the main looper is idled until the resource download ends.
 */
public class Launcher {

	public static void main(String[] args) {
		Result result = new JUnitCore().run(Run.class);
		result.getFailures().forEach(f -> System.out.println(f.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	public static class Run {

		@Test
		public void run() throws Exception {
			DownloadSite site = new DownloadSite();
			site.put("title.png", DownloadSite.png(0x3366cc), "1");
			site.put("stage1.png", DownloadSite.png(0x33aa55), "1");

			Robolectric.buildActivity(Greeny.class).setup();
			String outcome = DownloadSite.awaitDownloadEnd();
			site.server.stop();
			System.out.println("server requests: " + site.server.requests);
			System.out.println(outcome == null ? "Download did not end" : outcome);
			for (File file : site.localDir.listFiles()) {
				System.out.println("written: " + file + " (" + file.length() + " bytes)");
			}
		}
	}
}
