package com.nhncorp.mobilesec.litmus;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;

/**
 * The library's string table is withheld. Its values (server addresses, file paths, keys and
 * detection signatures) are hidden in the library and are not reproduced here: getString(n)
 * returns the opaque token "#n", which names only its index and is the same for the same index,
 * so every caller runs but nothing that needs a hidden value can be matched or reached. The
 * decode and transcode helpers pass their data through unchanged. fileMd5 and getSignatureCrcs
 * are plain computations.
 */
final class Strings {

	private Strings() {
	}

	/** Prepares nothing: there is no table to prepare. */
	static void init() {
	}

	static String getString(int index) {
		// For example, getString(12) gives "#12".
		return "#" + index;
	}

	static String decodeEncoded(String text) {
		return text;
	}

	static String decodeString(String text) {
		return text;
	}

	static String decodeStream(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		transcode(in, out);
		// toString decodes with the platform default charset.
		return out.toString();
	}

	static void transcode(InputStream in, OutputStream out) throws IOException {
		// This copies until the end of the stream, and the caller closes both streams.
		byte[] buffer = new byte[4096];
		int len;
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
	}

	/** The lower-case hex MD5 of the file's content, or null when it can't be read. */
	static String fileMd5(String path) {
		// try-with-resources closes the file on every path, including on failure.
		try (InputStream in = new FileInputStream(path)) {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				md5.update(buffer, 0, len);
			}
			StringBuilder hex = new StringBuilder();
			for (byte b : md5.digest()) {
				// Each byte gives two hex digits, so the result is always 32 characters.
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			return null;
		}
	}

	/** The CRC32 of each of the package's signing certificates; empty when they can't be read. */
	static List<Long> getSignatureCrcs(Context context, String packageName) {
		List<Long> crcs = new ArrayList<>();
		try {
			Signature[] signatures = context.getPackageManager()
					.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
			if (signatures != null) {
				for (Signature signature : signatures) {
					CRC32 crc = new CRC32();
					crc.update(signature.toByteArray());
					// getValue is the unsigned 32-bit CRC held in a long, from 0 to 4294967295.
					crcs.add(crc.getValue());
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
		return crcs;
	}
}
