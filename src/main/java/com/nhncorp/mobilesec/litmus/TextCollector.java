package com.nhncorp.mobilesec.litmus;

import java.util.ArrayList;
import java.util.List;

/**
 * The root-check settings of the config: a primary list and a secondary list of package names,
 * any of which installed counts as root.
 */
public final class TextCollector {

	private final List<String> primary = new ArrayList<>();
	private final List<String> secondary = new ArrayList<>();

	public void addPrimary(String value) {
		primary.add(value);
	}

	public void addSecondary(String value) {
		secondary.add(value);
	}

	public List<String> getSecondary() {
		return secondary;
	}
}
