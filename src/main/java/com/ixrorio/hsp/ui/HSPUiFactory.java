package com.ixrorio.hsp.ui;

import com.ixrorio.hsp.ui.view.PhotoPickView;
import com.ixrorio.hsp.ui.view.ToastTermsView;
import com.ixrorio.hsp.ui.view.ToastWebView;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The registry of platform screens: each name has the class of its view, built through its
 * (HSPUiUri) constructor, and the parameters a new URI of it starts with ("k=v&k=v").
 */
public final class HSPUiFactory {

	/**
	 * Each value is {viewClassName, defaultParams}, and defaultParams may be null. A concurrent
	 * map lets registerUiUri run on any thread while launches read.
	 */
	private static final Map<String, String[]> sRegistry = new ConcurrentHashMap<>();

	static {
		// The web pages below share ToastWebView, which finds its address by the screen's name.
		registerUiUri("supports.terms.alert.view", ToastTermsView.class.getName(), null);
		for (String page : new String[] {"supports.terms.ixrorio", "supports.terms.privacy",
				"supports.terms.personal.collection", "supports.cscenter", "gameplus", "auth.welcome",
				"auth.login", "auth.mapping"}) {
			registerUiUri(page, ToastWebView.class.getName(), null);
		}
		registerUiUri("profile.myprofile.photopick", PhotoPickView.class.getName(), null);
	}

	private HSPUiFactory() {
	}

	public static void registerUiUri(String name, String viewClassName, String defaultParams) {
		// Registering a name again replaces its class and defaults.
		sRegistry.put(name, new String[] {viewClassName, defaultParams});
	}

	/** A new URI of a registered screen, carrying its default parameters; null for an unknown name. */
	public static HSPUiUri getUiUri(String name) {
		String[] entry = sRegistry.get(name);
		// Each call parses the defaults into a fresh URI, so parameters set on one URI don't reach
		// the next.
		return entry == null ? null : new HSPUiUri(name, entry[1]);
	}

	static String getViewClassName(HSPUiUri uri) {
		String[] entry = sRegistry.get(uri.getName());
		return entry == null ? null : entry[0];
	}
}
