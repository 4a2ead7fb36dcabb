/*
 * Keeps a versioned configuration in local storage, replaces it from a server when the version
 * differs, and exposes four tables parsed from it. The stored file begins with a 10-byte version
 * field padded with zero bytes. The rest is written through Strings.transcode and read back with
 * Strings.decodeStream. UpdateChecker.check calls isUpToDate, then download when needed, and load
 * last, so load reads whatever download just wrote. Every method builds the file path from
 * appContext, which must be set before isUpToDate or download runs.
 */
package com.nhncorp.mobilesec.litmus;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ConfigLoader extends UpdateChecker {
	/**
	 * Trimmed version text read from the file header by the last load; being static, ReportSender
	 * sends it with every report, and it stays null until a load gets past the header.
	 */
	public static String cachedVersion;

	/**
	 * Primary and secondary filter lists, or null when the filters object is missing; like the
	 * three lists below, it keeps its previous value when load fails before parsing.
	 */
	private TextCollector settings;

	private List entries = null;

	private List groups = null;

	private List records = null;

	/**
	 * Parse settings
	 */
	private static TextCollector parseFilters(JSONObject obj) {
		// Both arrays are optional: a missing key throws JSONException, which is caught and leaves
		// that half empty, and values added before a failing element are kept.
		TextCollector filters = new TextCollector();

		try {
			JSONArray pks = obj.getJSONArray(Strings.getString(63));
			int alength = pks.length();
			for (int i = 0; i < alength; i++) {
				filters.addPrimary(pks.getString(i));
			}
		} catch (JSONException e) {
		}

		try {
			JSONArray pks = obj.getJSONArray(Strings.getString(64));
			int alength = pks.length();
			for (int i = 0; i < alength; i++) {
				filters.addSecondary(pks.getString(i));
			}
		} catch (JSONException e) {
		}

		return filters;
	}

	/**
	 * Parse the entry table
	 * 
	 * @return parsed entries, or null on a parse error
	 */
	private static List parseEntries(JSONArray items) {
		// Each item is a positional array of package name, digest and library list; one malformed
		// item makes the whole result null rather than being skipped.
		List modules = new ArrayList();
		int alength = items.length();

		try {
			for (int i = 0; i < alength; i++) {
				JSONArray item = items.getJSONArray(i);
				ModuleSignature entry = new ModuleSignature();
				entry.packageName = item.getString(0);
				entry.digest = item.getString(1);
				JSONArray libraries = (JSONArray) item.get(2);
				int blength = libraries.length();
				for (int j = 0; j < blength; j++) {
					entry.libraries.add(libraries.getString(j));
				}
				modules.add(entry);
			}
		} catch (JSONException e) {
			modules = null;
		}

		return modules;
	}

	/**
	 * Parse the group table
	 * 
	 * @return parsed groups, or null on a parse error
	 */
	private static List parseGroups(JSONArray items) {
		List groups = new ArrayList();
		int alength = items.length();

		try {
			for (int i = 0; i < alength; i++) {
				JSONObject item = items.getJSONObject(i);
				JSONArray values = item.getJSONArray(Strings.getString(64));
				ApkDigestReader group = new ApkDigestReader();
				int blength = values.length();
				for (int j = 0; j < blength; j++) {
					JSONObject member = values.getJSONObject(j);
					String packageName = member.getString(Strings.getString(64));
					String digest = member.getString(Strings.getString(13));
					// Keyed by digest, so two members with the same digest keep only the later
					// package name.
					group.digestMap.put(digest, packageName);
				}
				values = item.getJSONArray(Strings.getString(65));
				blength = values.length();
				for (int j = 0; j < blength; j++) {
					String processName = values.getString(j);
					group.entries.add(processName);
				}
				groups.add(group);
			}
		} catch (JSONException e) {
			groups = null;
		}

		return groups;
	}

	/**
	 * Parse the record table
	 * 
	 * @return parsed records, or null on a parse error
	 */
	private static List parseRecords(JSONArray items) {
		List records = new ArrayList();
		int alength = items.length();

		try {
			for (int i = 0; i < alength; i++) {
				JSONObject item = items.getJSONObject(i);
				JSONArray values = item.getJSONArray(Strings.getString(64));
				Record record = new Record();
				int blength = values.length();
				for (int j = 0; j < blength; j++) {
					JSONObject member = values.getJSONObject(j);
					String packageName = member.getString(Strings.getString(64));
					String digest = member.getString(Strings.getString(13));
					record.properties.put(digest, packageName);
				}
				values = item.getJSONArray(Strings.getString(65));
				blength = values.length();
				for (int j = 0; j < blength; j++) {
					String tag = values.getString(j);
					record.tags.add(tag);
				}
				// The priority is required: one record without it makes the whole list null.
				record.priority = item.getInt(Strings.getString(66));
				records.add(record);
			}
		} catch (JSONException e) {
			records = null;
		}

		return records;
	}

	/**
	 * Verify the checksum
	 * 
	 * @return whether the CRC32 of the body matches the stored checksum
	 */
	private static boolean verifyChecksum(String data) {
		boolean verified = false;
		Checksum cksum = new CRC32();
		data = data.trim();

		// Text of 16 characters or fewer cannot hold both a header and a body, so it fails
		// verification.
		if (data.length() > 16) {
			// The body is everything after the first 16 characters, without the final bracket;
			// with a header such as [["1234567890"], which is exactly 16 characters, the body is
			// the settings object that load parses as element 1.
			String rawBody = data.substring(16, data.length() - 1);
			try {
				JSONArray header = (new JSONArray(data)).getJSONArray(0);
				String checksum = header.getString(0);
				// Backslashes are removed before hashing, so JSON escape characters do not count
				// toward the checksum.
				String body = rawBody.replaceAll("\\\\", "");
				byte[] byteBody = body.getBytes();
				cksum.update(byteBody, 0, byteBody.length);
				// The checksum is decimal text in element 0 of the first array, compared with the
				// unsigned CRC32 value as a long.
				if (cksum.getValue() == Long.parseLong(checksum)) {
					verified = true;
				}
			} catch (JSONException e) {
			}
		}
		return verified;
	}

	/**
	 * @param parent
	 * @return 0: file not found, 1: error, 2: loaded
	 */
	@Override
	public final int load(Context parent) {
		// An appContext already set by UpdateChecker.check is kept; parent is used only when none
		// is set.
		if (appContext == null) {
			appContext = parent;
		}

		StringBuilder sb = new StringBuilder();
		String data;

		File fileToLoad = new File(Strings.getString(1)
				+ appContext.getPackageName() + Strings.getString(58));

		try (FileInputStream fis = new FileInputStream(fileToLoad)) {

			byte[] localVersionBytes = new byte[10];

			// read returns -1 only at end of stream, so 1 is returned here only for an empty file.
			if (fis.read(localVersionBytes, 0, localVersionBytes.length) == -1) {
				return 1;
			}
			// trim strips the zero padding written by download, e.g. "1.2" followed by seven zero
			// bytes reads back as "1.2".
			cachedVersion = new String(localVersionBytes, 0,
					localVersionBytes.length).trim();

			sb.append(Strings.decodeStream(fis));
		} catch (FileNotFoundException e) {
			return 0;
		} catch (IOException e) {
			return 1;
		}

		data = sb.toString();
		// On a checksum mismatch the tables keep whatever an earlier load set.
		if (!verifyChecksum(data)) {
			return 1;
		}

		JSONArray config;
		JSONObject settings;
		try {
			config = new JSONArray(data);
			settings = config.getJSONObject(1);
			if (settings == null) {
				return 1;
			}
		} catch (JSONException e) {
			return 1;
		}
		// Each table is parsed on its own: a missing key nulls only that table, and load still
		// returns 2, even if every table ends up null.
		try {
			JSONArray items = settings.getJSONArray(Strings.getString(59));
			entries = parseEntries(items);
		} catch (JSONException e) {
			entries = null;
		}
		try {
			JSONArray items = settings.getJSONArray(Strings.getString(60));
			groups = parseGroups(items);
		} catch (JSONException e) {
			groups = null;
		}
		try {
			JSONArray items = settings.getJSONArray(Strings.getString(61));
			records = parseRecords(items);
		} catch (JSONException e) {
			records = null;
		}

		try {
			JSONObject filters = settings.getJSONObject(Strings.getString(62));
			this.settings = parseFilters(filters);
		} catch (JSONException e) {
			this.settings = null;
		}

		return 2;
	}

	/**
	 * @return whether the configuration was downloaded and verified
	 */
	@Override
	protected final boolean download() {
		// fetch gives null for a failed request or a non-200 status; the literal "none" as either
		// the body or the expected version also stops the download.
		String data = UpdateChecker.fetch(url);
		if (null == data || null == version || data.equals("none")
				|| version.equals("none")) {
			return false;
		}
		// The response must be base64 text; it is decoded, passed through Strings.decodeString,
		// and verified with the same check load applies.
		byte[] bytes = data.trim().getBytes();
		if (!Base64Codec.isBase64(bytes)) {
			return false;
		}

		bytes = Base64Codec.decode(bytes);
		data = Strings.decodeString(new String(bytes));
		if (!verifyChecksum(data)) {
			return false;
		}

		File file = new File(Strings.getString(1)
				+ appContext.getPackageName() + Strings.getString(58));

		// The file is overwritten only after verification passes, so a rejected download leaves
		// the previous copy in place.
		try (FileOutputStream fout = new FileOutputStream(file);
				ByteArrayInputStream bis = new ByteArrayInputStream(data.getBytes())) {
			byte[] localVersionBytes;
			localVersionBytes = version.getBytes();
			fout.write(localVersionBytes, 0, localVersionBytes.length);
			// Pads the version to 10 bytes; a version longer than 10 bytes gives a negative size
			// and throws NegativeArraySizeException, which is not caught here.
			byte[] alignBytes = new byte[10
					- localVersionBytes.length];
			fout.write(alignBytes, 0, alignBytes.length);

			Strings.transcode(bis, fout);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * Checks whether the version stored in the local file equals the given
	 * one.
	 */
	@Override
	protected final boolean isUpToDate(String checkVersion) {
		// A null version counts as up to date, so check skips the download.
		boolean upToDate = true;
		if (null == checkVersion) {
			return upToDate;
		}

		File fileToLoad = new File(Strings.getString(1)
				+ appContext.getPackageName() + Strings.getString(58));

		try (FileInputStream fin = new FileInputStream(fileToLoad)) {
			byte[] localVersionBytes = new byte[10];
			// An empty or missing file, or any read error, reports out of date, so check downloads
			// a fresh copy.
			if (fin.read(localVersionBytes, 0, localVersionBytes.length) == -1) {
				return false;
			}
			String localVersion = new String(localVersionBytes, 0,
					localVersionBytes.length).trim();
			if (null == checkVersion) {
				return upToDate;
			}
			upToDate = localVersion.equals(checkVersion);
		} catch (FileNotFoundException e) {
			return false;
		} catch (Exception e) {
			return false;
		}

		return upToDate;
	}

	/**
	 * Get parsed settings
	 */
	public final TextCollector getSettings() {
		return settings;
	}

	/**
	 * Get the entry table
	 */
	public final List getEntries() {
		return entries;
	}

	/**
	 * Get the group table
	 */
	public final List getGroups() {
		return groups;
	}

	/**
	 * Get the record table
	 */
	public final List getRecords() {
		return records;
	}
}
