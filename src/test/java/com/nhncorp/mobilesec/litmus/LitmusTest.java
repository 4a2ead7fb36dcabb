/*
 * Tests Litmus with and without a config file written under the app's package name. storeConfig
 * writes a 10-byte version field, then a JSON array whose first element carries the 10-digit CRC
 * of the settings; LitmusInit gives 0 with no file, 1 for a wrong checksum and 2 for an accepted
 * one. Further tests cover results posted to handlers, periodic root monitoring, CheckMobizen's
 * process rules checked against real sleep processes, the dex digest reader, Base64Codec and the
 * process table read by PageCacheIndex.
 */
package com.nhncorp.mobilesec.litmus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LitmusTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private Context context;
	private File configFile;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		// The path is built from two Strings entries around the package name; tearDown deletes the
		// file so no config reaches the next test.
		configFile = new File(Strings.getString(1) + context.getPackageName() + Strings.getString(58));
	}

	@After
	public void tearDown() {
		configFile.delete();
	}

	/** Stores a config where ConfigLoader looks: the version, padded to 10 bytes, then the text. */
	private void storeConfig(String version, String settings, long checksum) throws Exception {
		// With checksum 12345 the text becomes [["0000012345"], followed by the settings and a
		// closing bracket.
		String text = "[[\"" + String.format("%010d", checksum) + "\"]," + settings + "]";
		try (FileOutputStream out = new FileOutputStream(configFile)) {
			out.write(version.getBytes());
			// Zero bytes pad the version to 10: "v7" gets 8. A version over 10 characters gives a
			// negative array size and throws.
			out.write(new byte[10 - version.length()]);
			out.write(text.getBytes());
		}
	}

	private static long crc(String text) {
		CRC32 crc = new CRC32();
		// CRC32 of the settings with backslashes removed, in the platform charset; the settings
		// built here contain no backslash, so it is the CRC of the text as written.
		crc.update(text.replace("\\", "").getBytes());
		return crc.getValue();
	}

	@Test
	public void withNoConfigInitAndUpdateFindNothing() {
		Litmus litmus = new Litmus();
		assertEquals(0, litmus.LitmusInit(context));
		assertEquals(0, litmus.LitmusUpdate(context, Litmus.CDN_HSP));
	}

	@Test
	public void withNoConfigEveryCheckFindsNothing() {
		Litmus litmus = new Litmus();
		litmus.LitmusInit(context);
		assertFalse(litmus.CheckRoot());
		assertFalse(litmus.CheckAdb());
		assertFalse(litmus.CheckAvd());
		assertFalse(litmus.CheckBlueStacks());
		assertNull(litmus.CheckGameCheat());
		// With nothing found, CheckMobizen gives -1 and CheckGameCheat null, while the boolean
		// checks give false.
		assertEquals(-1, litmus.CheckMobizen());
		assertFalse(litmus.CheckIntegrity());

		// Starting either monitor without a config returns false, yet stopping it still returns
		// true.
		assertFalse(litmus.CheckRootStart(new Handler(Looper.getMainLooper()), 1));
		assertTrue(litmus.CheckRootStop());
		assertFalse(litmus.CheckGameCheatStart(new Handler(Looper.getMainLooper()), 1));
		assertTrue(litmus.CheckGameCheatStop());
	}

	/** A main-looper handler that keeps a copy of each message it gets. */
	private static Handler collecting(final List<Message> messages) {
		return new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// A copy is kept because the looper recycles the original message after
				// handleMessage returns.
				messages.add(Message.obtain(msg));
			}
		};
	}

	@Test
	public void theHandlerFormsPostNothingFound() throws Exception {
		Litmus litmus = new Litmus();
		litmus.LitmusInit(context);
		final List<Message> messages = new ArrayList<>();
		Handler handler = collecting(messages);
		litmus.CheckRoot(handler);
		litmus.CheckAdb(handler);
		litmus.CheckAvd(handler);
		litmus.CheckBlueStacks(handler);
		litmus.CheckGameCheat(handler);
		litmus.CheckMobizen(handler);
		// Waits up to 200 rounds of 20 ms for all six results.
		for (int i = 0; i < 200 && messages.size() < 6; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(6, messages.size());
		for (Message msg : messages) {
			// Results take three forms: the game-cheat check puts no bundle under LITMUS_KEY, the
			// Mobizen check an int -1, and each other check a false boolean.
			if (msg.what == Litmus.CHECK_GAMECHEAT) {
				assertNull(msg.getData().getBundle(Litmus.LITMUS_KEY));
			} else if (msg.what == Litmus.CHECK_MOBIZEN) {
				assertEquals(-1, msg.getData().getInt(Litmus.LITMUS_KEY));
			} else {
				assertTrue(msg.getData().containsKey(Litmus.LITMUS_KEY));
				assertFalse(msg.getData().getBoolean(Litmus.LITMUS_KEY));
			}
		}
	}

	@Test
	public void aStoredConfigIsLoadedAndItsRootRuleApplies() throws Exception {
		// The root rule lists this app's own package name, so CheckRoot finds it on this device.
		String settings = "{\"#62\":{\"#64\":[\"" + context.getPackageName() + "\"]}}";
		storeConfig("v7", settings, crc(settings));

		Litmus litmus = new Litmus();
		assertEquals(2, litmus.LitmusInit(context));
		assertEquals("v7", ConfigLoader.cachedVersion);
		assertTrue(litmus.CheckRoot());
	}

	@Test
	public void rootMonitoringReportsUntilItIsStopped() throws Exception {
		String settings = "{\"#62\":{\"#64\":[\"" + context.getPackageName() + "\"]}}";
		storeConfig("v7", settings, crc(settings));
		Litmus litmus = new Litmus();
		litmus.LitmusInit(context);
		final List<Message> messages = new ArrayList<>();
		Handler handler = collecting(messages);
		assertTrue(litmus.CheckRootStart(handler, 1));
		// Waits up to about four seconds for the first report; after stopping, 1.5 s lets reports
		// already under way arrive, and a further 2.5 s must add none.
		for (int i = 0; i < 200 && messages.isEmpty(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(Litmus.CHECK_ROOT, messages.get(0).what);
		assertTrue(litmus.CheckRootStop());
		Thread.sleep(1500);
		shadowOf(Looper.getMainLooper()).idle();
		int seen = messages.size();
		Thread.sleep(2500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(seen, messages.size());
	}

	@Test
	public void aStoredConfigWithAWrongChecksumIsRefused() throws Exception {
		String settings = "{\"#62\":{\"#64\":[\"" + context.getPackageName() + "\"]}}";
		// Flipping the lowest bit of the checksum makes init return 1 and leaves the root rule
		// unapplied.
		storeConfig("v7", settings, crc(settings) ^ 1);

		Litmus litmus = new Litmus();
		assertEquals(1, litmus.LitmusInit(context));
		assertFalse(litmus.CheckRoot());
	}

	/** CheckMobizen with one rule: this app installed and processes of the given names running. */
	private int checkMobizenWith(int priority, String tags) throws Exception {
		// One rule: a package entry naming this app, the process names it needs, and a priority; a
		// match returns priority + 1.
		String settings = "{\"#61\":[{\"#64\":[{\"#64\":\"" + context.getPackageName()
				+ "\",\"#13\":\"app\"}],\"#65\":[" + tags + "],\"#66\":" + priority + "}]}";
		storeConfig("v7", settings, crc(settings));
		Litmus litmus = new Litmus();
		assertEquals(2, litmus.LitmusInit(context));
		return litmus.CheckMobizen();
	}

	@Test
	public void aRuleMatchesOnlyWhenEveryTagIsRunning() throws Exception {
		// Two real sleep processes put that name in the process table; this needs a host with a
		// sleep command. Both are destroyed in finally even if an assertion fails.
		List<Process> sleeps = List.of(new ProcessBuilder("sleep", "30").start(), new ProcessBuilder("sleep", "30").start());
		try {
			for (int priority = 0; priority < 2; priority++) {
				assertEquals(-1, checkMobizenWith(priority, "\"sleep\",\"no-such-process\""));
				// A rule that also needs a process that is not running gives -1; sleep alone gives
				// priority + 1, so 1 and then 2.
				assertEquals(priority + 1, checkMobizenWith(priority, "\"sleep\""));
			}
		} finally {
			sleeps.forEach(Process::destroy);
		}
	}

	private File zip(String... namesAndContents) throws Exception {
		File file = temp.newFile();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
			// Arguments alternate entry name and content, so an odd count throws on the last name.
			for (int i = 0; i < namesAndContents.length; i += 2) {
				out.putNextEntry(new ZipEntry(namesAndContents[i]));
				out.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
				out.closeEntry();
			}
		}
		return file;
	}

	@Test
	public void theDexDigestComesFromTheManifestOrIsComputed() throws Exception {
		String digest = "qUqP5cyxm6YcTAhz05Hph5gvu9M=";
		File signed = zip("META-INF/MANIFEST.MF",
				"Manifest-Version: 1.0\r\n\r\nName: classes.dex\r\nSHA1-Digest: " + digest + "\r\n\r\n",
				"classes.dex", "dex\n035");
		// When the manifest carries a digest for classes.dex, that text is returned as it stands.
		assertEquals(digest, ApkDigestReader.readDexDigest(signed.getPath()));

		File unsigned = zip("classes.dex", "dex\n035");
		byte[] sha1 = MessageDigest.getInstance("SHA-1").digest("dex\n035".getBytes(StandardCharsets.UTF_8));
		// Without a manifest the digest is computed: the Base64 of the SHA-1 of the classes.dex
		// bytes.
		assertEquals(Base64.getEncoder().encodeToString(sha1), ApkDigestReader.readDexDigest(unsigned.getPath()));
	}

	@Test
	public void base64RoundTrips() {
		// Seed 21 makes the data repeatable; lengths 0 to 63 cover every length mod 3, so each
		// padding case is checked against java.util.Base64.
		Random random = new Random(21);
		for (int length = 0; length < 64; length++) {
			byte[] data = new byte[length];
			random.nextBytes(data);
			byte[] encoded = Base64Codec.encode(data);
			assertEquals(Base64.getEncoder().encodeToString(data), new String(encoded));
			// Length 0 is exempt from the isBase64 check and only has to round-trip.
			assertTrue(length == 0 || Base64Codec.isBase64(encoded));
			assertArrayEquals(data, Base64Codec.decode(encoded));
		}
	}

	@Test
	public void theProcessTableHoldsThisProcess() {
		PageCacheIndex table = new PageCacheIndex();
		long pid = ProcessHandle.current().pid();
		// get() throws if this process has no parent; the entry for this pid must name that
		// parent, end in java and carry a numeric uid.
		long parent = ProcessHandle.current().parent().get().pid();
		boolean found = false;
		for (PageCacheIndex.Entry entry : table.loadEntries()) {
			if (entry.pid == pid) {
				found = true;
				assertEquals(parent, entry.parentPid);
				assertTrue(entry.name.endsWith("java"));
				assertTrue(entry.uid.matches("\\d+"));
			}
		}
		assertTrue(found);
	}
}
