/*
 * Runs the Greeny activity against a download site seeded with two PNGs at version 1 and checks
 * the download step. Files land under the game folder, and the fetched list is kept as the
 * previous list, so a later run fetches only files whose version changed. A corrupted list, or one
 * that points outside the game folder, fails the download. It also checks the tampered-app exit
 * dialog and network state. Each start clears the log and the request record, then waits for
 * Greeny's log line that begins with Download.
 */
package com.milevo.SKPLANET;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GreenyTest {

	/**
	 * Made new in each setUp; its constructor repoints DownloadManager's static URL and paths, so
	 * every test reads from this site.
	 */
	private DownloadSite site;

	@Before
	public void setUp() throws Exception {
		site = new DownloadSite();
		site.put("title.png", DownloadSite.png(0x3366cc), "1");
		site.put("stage1.png", DownloadSite.png(0x33aa55), "1");
	}

	@After
	public void tearDown() {
		site.server.stop();
	}

	private String startGreeny() throws InterruptedException {
		// awaitDownloadEnd returns the first Download line it finds, so a line left from an
		// earlier run would end the wait at once.
		ShadowLog.clear();
		// Clearing the request record lets a test compare exactly the requests of this run.
		site.server.requests.clear();
		Robolectric.buildActivity(Greeny.class).setup();
		return DownloadSite.awaitDownloadEnd();
	}

	@Test
	public void downloadsTheListedFilesAndKeepsTheList() throws Exception {
		assertEquals("Download success", startGreeny());
		assertArrayEquals(DownloadSite.png(0x3366cc), Files.readAllBytes(new File(site.localDir, "title.png").toPath()));
		assertArrayEquals(DownloadSite.png(0x33aa55), Files.readAllBytes(new File(site.localDir, "stage1.png").toPath()));
		// After success the fresh info file is gone and the previous-info file exists, and the
		// next run compares versions against it.
		assertFalse(new File(DownloadManager.mInfoPath).exists());
		assertTrue(new File(DownloadManager.mPrevInfoPath).exists());
	}

	@Test
	public void aSecondRunFetchesOnlyTheFilesWhoseVersionChanged() throws Exception {
		assertEquals("Download success", startGreeny());
		// Republishing under the same name replaces its list entry, so the list now holds title at
		// version 1 and stage1 at version 2.
		site.put("stage1.png", DownloadSite.png(0xaa3333), "2");

		assertEquals("Download success", startGreeny());
		// Only the info file and the changed stage1 are requested, and title.png, still at version
		// 1, is skipped; the info path begins with the app version, 2.00 here.
		assertEquals(Arrays.asList("/2.00/Images/DownloadInfo.JSON", "/files/stage1.png"), site.server.requests);
		assertArrayEquals(DownloadSite.png(0xaa3333), Files.readAllBytes(new File(site.localDir, "stage1.png").toPath()));
	}

	@Test
	public void aCorruptedInfoFileIsRefusedAndDeleted() throws Exception {
		byte[] info = Files.readAllBytes(site.infoFile().toPath());
		// Flipping one bit in the JSON body makes the trailing CRC32 disagree, so the list is
		// refused before any file is fetched.
		info[2] ^= 1;
		Files.write(site.infoFile().toPath(), info);

		assertEquals("Download failure", startGreeny());
		assertEquals(Arrays.asList("/2.00/Images/DownloadInfo.JSON"), site.server.requests);
		assertFalse(new File(DownloadManager.mInfoPath).exists());
		assertFalse(new File(site.localDir, "title.png").exists());
	}

	@Test
	public void aFileListedOutsideTheGameFolderIsNotWritten() throws Exception {
		File elsewhere = new File(Environment.getExternalStorageDirectory(), "Pictures/stage1.png");
		// The entry's local path points into Pictures rather than the game's .Images folder; the
		// download must fail and leave that path unwritten.
		site.put("stage1.png", DownloadSite.png(0x33aa55), "1", elsewhere);

		assertEquals("Download failure", startGreeny());
		assertFalse(elsewhere.exists());
	}

	@Test
	public void theTamperedAppAlertFinishesTheGame() throws Exception {
		ActivityController<Greeny> controller = Robolectric.buildActivity(Greeny.class).setup();
		Greeny.ShowExitAlertDialog(20);
		// The dialog is posted to the main looper, so it exists only after idling.
		shadowOf(Looper.getMainLooper()).idle();

		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		TextView message = dialog.findViewById(android.R.id.message);
		assertEquals(controller.get().getString(R.string.exit_alert_modified_apk), message.getText().toString());
		// The click finishes the activity once the looper runs it.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(controller.get().isFinishing());
	}

	@Test
	public void networkStateFollowsTheConnection() throws Exception {
		Greeny greeny = Robolectric.buildActivity(Greeny.class).setup().get();
		assertTrue(Greeny.Network_IsReachable());
		ConnectivityManager cm = (ConnectivityManager) greeny.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the state 0 and reachability false, so both statics read the
		// current connectivity rather than the state at setup.
		shadowOf(cm).setActiveNetworkInfo(null);
		assertEquals(0, Greeny.Network_GetState());
		assertFalse(Greeny.Network_IsReachable());
	}
}
