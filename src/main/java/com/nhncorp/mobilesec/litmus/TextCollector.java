package com.nhncorp.mobilesec.litmus;

import java.util.ArrayList;
import java.util.List;

/**
 * The root-check settings of the config: a primary list and a secondary list of package names.
 * The root check (LitmusMonitor2.hasBlockedApp) reads only the secondary list: a package in it
 * that is installed counts as root; the primary list is kept but not read.
 */
public final class TextCollector {

	/**
	 * Both lists keep insertion order and duplicates.
	 */
	private final List<String> primary = new ArrayList<>();
	private final List<String> secondary = new ArrayList<>();

	public void addPrimary(String value) {
		primary.add(value);
	}

	public void addSecondary(String value) {
		secondary.add(value);
	}

	/**
	 * This returns the live list, so the caller's changes show up here.
	 */
	public List<String> getSecondary() {
		return secondary;
	}
}
