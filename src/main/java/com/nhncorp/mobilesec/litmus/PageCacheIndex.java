package com.nhncorp.mobilesec.litmus;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * A snapshot of the process table read from /proc. Each {@link Entry} is one process: its name,
 * its uid as text, its pid and its parent's pid.
 * firstEntries, secondEntries, rootEntry and idLog select processes by names that are in the
 * withheld string table, so they select nothing: the lists stay empty, rootEntry has no pid that
 * a process can have, and idLog lists no pid.
 */
public final class PageCacheIndex {

	public static final class Entry {
		public String name = "";
		public String uid = "";
		public int pid = -1;
		public int parentPid = -1;
	}

	/**
	 * loadEntries rebuilds this public list; it does not touch the other lists.
	 */
	public List<Entry> entries = new ArrayList<>();
	public List<Entry> firstEntries = new ArrayList<>();
	public List<Entry> secondEntries = new ArrayList<>();
	public Entry rootEntry = new Entry();
	/** The selected pids, as "|pid|pid|...|". */
	public String idLog = "|";

	public List<Entry> loadEntries() {
		// The list is cleared first, so each call gives a fresh snapshot. The returned list is
		// this same field, not a copy.
		entries.clear();
		File[] dirs = new File("/proc").listFiles();
		if (dirs != null) {
			for (File dir : dirs) {
				// Only folders with numeric names are processes; /proc also holds other entries,
				// such as self.
				if (dir.getName().matches("\\d+")) {
					Entry entry = readEntry(dir);
					if (entry != null) {
						entries.add(entry);
					}
				}
			}
		}
		return entries;
	}

	/** The process in a /proc/[pid] folder, or null when it has ended or can't be read. */
	private static Entry readEntry(File dir) {
		try {
			Entry entry = new Entry();
			entry.pid = Integer.parseInt(dir.getName());
			for (String line : Files.readAllLines(new File(dir, "status").toPath(), StandardCharsets.UTF_8)) {
				// Status lines look like "Key:\tvalue". The limit of 2 keeps any later colons in
				// the value.
				String[] field = line.split(":\\s*", 2);
				if (field.length < 2) {
					continue;
				}
				if (field[0].equals("Name")) {
					entry.name = field[1].trim();
				} else if (field[0].equals("PPid")) {
					entry.parentPid = Integer.parseInt(field[1].trim());
				} else if (field[0].equals("Uid")) {
					// The Uid line lists the real, effective, saved and filesystem uids, and only
					// the first is kept.
					entry.uid = field[1].trim().split("\\s+")[0];
				}
			}
			// The command line's first word is the full process name; status cuts names short.
			byte[] cmdline = Files.readAllBytes(new File(dir, "cmdline").toPath());
			int end = 0;
			// cmdline is split by NUL bytes, so the first word ends at the first 0. An empty
			// cmdline leaves the name from status in place.
			while (end < cmdline.length && cmdline[end] != 0) {
				end++;
			}
			if (end > 0) {
				entry.name = new String(cmdline, 0, end, StandardCharsets.UTF_8);
			}
			return entry;
		} catch (IOException | RuntimeException e) {
			return null;
		}
	}
}
