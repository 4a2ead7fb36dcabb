package com.milevo.SKPLANET;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowLog;

import standin.DownloadServer;

/**
 * A stand-in download server with the files it publishes: the game's files under files/, and the
 * info file that lists them (a JSON array followed by its big-endian CRC32), as DownloadManager
 * reads it. Starting it points DownloadManager at the server and at the external-storage folder,
 * which is /sdcard on a device.
 */
class DownloadSite {

	final File root;
	final File localDir;
	final DownloadServer server;
	private final JSONArray entries = new JSONArray();

	DownloadSite() throws IOException, JSONException {
		root = Files.createTempDirectory("download-server").toFile();
		// Every listed file is expected to be saved under this folder; GreenyTest checks that a
		// LocalPath outside it is refused.
		localDir = new File(Environment.getExternalStorageDirectory(), "LineBirzzlePlus/.Images");
		server = new DownloadServer(root);
		// These are static fields, so each test must build a new site so it does not read the
		// previous test's server address.
		DownloadManager.mInfoUrlPrefix = server.url();
		DownloadManager.mInfoPath = new File(localDir, "DownloadInfo.JSON").getPath();
		DownloadManager.mPrevInfoPath = new File(localDir, "PrevDownloadInfo.JSON").getPath();
		// Entry 0 holds the app version, and file entries start at index 1, which is why the loop
		// in put starts there.
		entries.put(new JSONObject().put("AppVersion", DownloadManager.APPVERSION));
	}

	/** Publishes a file at files/name, to be saved as localDir/name. */
	void put(String name, byte[] content, String version) throws IOException, JSONException {
		put(name, content, version, new File(localDir, name));
	}

	/** Publishes a file at files/name, to be saved at local. */
	void put(String name, byte[] content, String version, File local) throws IOException, JSONException {
		File file = new File(root, "files/" + name);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content);
		// Publishing a name again replaces its entry. Since every put removes the old entry first,
		// there is at most one entry per name.
		for (int i = 1; i < entries.length(); i++) {
			if (entries.getJSONObject(i).getString("URL").endsWith("/" + name)) {
				entries.remove(i);
			}
		}
		entries.put(new JSONObject().put("FileLength", content.length)
				.put("LocalPath", local.getPath())
				.put("URL", server.url() + "files/" + name).put("Version", version));
		// The info file is rewritten after every put, so the server always lists the current set
		// of files.
		Files.write(infoFile().toPath(), withCrc(entries.toString().getBytes(StandardCharsets.UTF_8)));
	}

	File infoFile() {
		// With APPVERSION "2.00" this is requested as /2.00/Images/DownloadInfo.JSON.
		File file = new File(root, DownloadManager.APPVERSION + "/Images/DownloadInfo.JSON");
		file.getParentFile().mkdirs();
		return file;
	}

	static byte[] withCrc(byte[] body) {
		CRC32 crc = new CRC32();
		crc.update(body);
		long value = crc.getValue();
		byte[] out = new byte[body.length + 4];
		System.arraycopy(body, 0, out, 0, body.length);
		for (int i = 0; i < 4; i++) {
			// The CRC is stored high byte first: a CRC of 0x12345678 appends the bytes 12 34 56
			// 78.
			out[body.length + i] = (byte) (value >>> (24 - 8 * i));
		}
		return out;
	}

	/** Idles the main looper until Greeny logs the end of the download, and returns that line. */
	static String awaitDownloadEnd() throws InterruptedException {
		// The wait is at most 600 × 50 ms, about 30 seconds, after which the method returns null.
		// Idling runs the main-looper posts, and the sleep gives the download thread time to work.
		for (int i = 0; i < 600; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("[Greeny]")) {
				// Matches both "Download success" and "Download failure".
				if (item.msg.startsWith("Download ")) {
					return item.msg;
				}
			}
			Thread.sleep(50);
		}
		return null;
	}

	/** A small one-colour PNG image. */
	static byte[] png(int rgb) throws IOException {
		// Tests call png again with the same colour to get the expected bytes, which relies on
		// ImageIO writing the same bytes each time.
		BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 8; x++) {
			for (int y = 0; y < 8; y++) {
				image.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}
}
