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
	public static String cachedVersion;

	private TextCollector settings;

	private List entries = null;

	private List groups = null;

	private List records = null;

	/**
	 * Parse settings
	 */
	private static TextCollector parseFilters(JSONObject obj) {
		TextCollector dict = new TextCollector();

		try {
			JSONArray pks = obj.getJSONArray(Strings.getString(63));
			int alength = pks.length();
			for (int i = 0; i < alength; i++) {
				dict.addPrimary(pks.getString(i));
			}
		} catch (JSONException e) {
		}

		try {
			JSONArray pks = obj.getJSONArray(Strings.getString(64));
			int alength = pks.length();
			for (int i = 0; i < alength; i++) {
				dict.addSecondary(pks.getString(i));
			}
		} catch (JSONException e) {
		}

		return dict;
	}

	/**
	 * Parse the entry table
	 * 
	 * @return parsed entries, or null on a parse error
	 */
	private static List parseEntries(JSONArray m) {
		List tables = new ArrayList();
		int alength = m.length();

		try {
			for (int i = 0; i < alength; i++) {
				JSONArray p = m.getJSONArray(i);
				ModuleSignature entry = new ModuleSignature();
				entry.packageName = p.getString(0);
				entry.digest = p.getString(1);
				JSONArray q = (JSONArray) p.get(2);
				int blength = q.length();
				for (int j = 0; j < blength; j++) {
					entry.libraries.add(q.getString(j));
				}
				tables.add(entry);
			}
		} catch (JSONException e) {
			tables = null;
		}

		return tables;
	}

	/**
	 * Parse the group table
	 * 
	 * @return parsed groups, or null on a parse error
	 */
	private static List parseGroups(JSONArray m) {
		List tables = new ArrayList();
		int alength = m.length();

		try {
			for (int i = 0; i < alength; i++) {
				JSONObject p = m.getJSONObject(i);
				JSONArray q = p.getJSONArray(Strings.getString(64));
				ApkDigestReader digests = new ApkDigestReader();
				int blength = q.length();
				for (int j = 0; j < blength; j++) {
					JSONObject r = q.getJSONObject(j);
					String t = r.getString(Strings.getString(64));
					String u = r.getString(Strings.getString(13));
					digests.digestMap.put(u, t);
				}
				q = p.getJSONArray(Strings.getString(65));
				blength = q.length();
				for (int j = 0; j < blength; j++) {
					String t = q.getString(j);
					digests.entries.add(t);
				}
				tables.add(digests);
			}
		} catch (JSONException e) {
			tables = null;
		}

		return tables;
	}

	/**
	 * Parse the record table
	 * 
	 * @return parsed records, or null on a parse error
	 */
	private static List parseRecords(JSONArray m) {
		List tables = new ArrayList();
		int alength = m.length();

		try {
			for (int i = 0; i < alength; i++) {
				JSONObject p = m.getJSONObject(i);
				JSONArray q = p.getJSONArray(Strings.getString(64));
				Record record = new Record();
				int blength = q.length();
				for (int j = 0; j < blength; j++) {
					JSONObject r = q.getJSONObject(j);
					String t = r.getString(Strings.getString(64));
					String s = r.getString(Strings.getString(13));
					record.properties.put(s, t);
				}
				q = p.getJSONArray(Strings.getString(65));
				blength = q.length();
				for (int j = 0; j < blength; j++) {
					String t = q.getString(j);
					record.tags.add(t);
				}
				record.priority = p.getInt(Strings.getString(66));
				tables.add(record);
			}
		} catch (JSONException e) {
			tables = null;
		}

		return tables;
	}

	/**
	 * Verify the checksum
	 * 
	 * @return whether the CRC32 of the body matches the stored checksum
	 */
	private static boolean verifyChecksum(String s) {
		boolean r = false;
		Checksum cksum = new CRC32();
		s = s.trim();

		if (s.length() > 16) {
			String header = s.substring(16, s.length() - 1);
			try {
				JSONArray samples = (new JSONArray(s)).getJSONArray(0);
				String checksum = samples.getString(0);
				String body = header.replaceAll("\\\\", "");
				byte[] byteBody = body.getBytes();
				cksum.update(byteBody, 0, byteBody.length);
				if (cksum.getValue() == Long.parseLong(checksum)) {
					r = true;
				}
			} catch (JSONException e) {
			}
		}
		return r;
	}

	/**
	 * @param parent
	 * @return 0: file not found, 1: error, 2: loaded
	 */
	@Override
	public final int load(Context parent) {
		if (appContext == null) {
			appContext = parent;
		}

		StringBuilder sb = new StringBuilder();
		String s;

		File fileToLoad = new File(Strings.getString(1)
				+ appContext.getPackageName() + Strings.getString(58));

		try (FileInputStream fis = new FileInputStream(fileToLoad)) {

			byte[] localVersionBytes = new byte[10];

			if (fis.read(localVersionBytes, 0, localVersionBytes.length) == -1) {
				return 1;
			}
			cachedVersion = new String(localVersionBytes, 0,
					localVersionBytes.length).trim();

			sb.append(Strings.decodeStream(fis));
		} catch (FileNotFoundException e) {
			return 0;
		} catch (IOException e) {
			return 1;
		}

		s = sb.toString();
		if (!verifyChecksum(s)) {
			return 1;
		}

		JSONArray ja;
		JSONObject settings;
		try {
			ja = new JSONArray(s);
			settings = ja.getJSONObject(1);
			if (settings == null) {
				return 1;
			}
		} catch (JSONException e) {
			return 1;
		}
		try {
			JSONArray m = settings.getJSONArray(Strings.getString(59));
			entries = parseEntries(m);
		} catch (JSONException e) {
			entries = null;
		}
		try {
			JSONArray m = settings.getJSONArray(Strings.getString(60));
			groups = parseGroups(m);
		} catch (JSONException e) {
			groups = null;
		}
		try {
			JSONArray m = settings.getJSONArray(Strings.getString(61));
			records = parseRecords(m);
		} catch (JSONException e) {
			records = null;
		}

		try {
			JSONObject m = settings.getJSONObject(Strings.getString(62));
			this.settings = parseFilters(m);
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
		String s = UpdateChecker.fetch(url);
		if (null == s || null == version || s.equals("none")
				|| version.equals("none")) {
			return false;
		}
		byte[] ba = s.trim().getBytes();
		if (!Base64Codec.isBase64(ba)) {
			return false;
		}

		ba = Base64Codec.decode(ba);
		s = Strings.decodeString(new String(ba));
		if (!verifyChecksum(s)) {
			return false;
		}

		File file = new File(Strings.getString(1)
				+ appContext.getPackageName() + Strings.getString(58));

		try (FileOutputStream fout = new FileOutputStream(file);
				ByteArrayInputStream bis = new ByteArrayInputStream(s.getBytes())) {
			byte[] localVersionBytes;
			localVersionBytes = version.getBytes();
			fout.write(localVersionBytes, 0, localVersionBytes.length);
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
	protected final boolean isUpToDate(String sc) {
		boolean r = true;
		if (null == sc) {
			return r;
		}

		File fileToLoad = new File(Strings.getString(1)
				+ appContext.getPackageName() + Strings.getString(58));

		try (FileInputStream fin = new FileInputStream(fileToLoad)) {
			byte[] localVersionBytes = new byte[10];
			if (fin.read(localVersionBytes, 0, localVersionBytes.length) == -1) {
				return false;
			}
			String localVersion = new String(localVersionBytes, 0,
					localVersionBytes.length).trim();
			if (null == sc) {
				return r;
			}
			r = localVersion.equals(sc);
		} catch (FileNotFoundException e) {
			return false;
		} catch (Exception e) {
			return false;
		}

		return r;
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
