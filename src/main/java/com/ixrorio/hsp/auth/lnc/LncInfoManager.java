package com.ixrorio.hsp.auth.lnc;

import java.util.Map;

/**
 * Holds the launching information the launching server gave: a map whose entries are the
 * platform's page and API addresses, the login providers' keys ({@link #KEY_IDP_INFO}) and the
 * login addresses ({@link #KEY_LOGIN_URL}). Null until launching information has been fetched.
 */
public final class LncInfoManager {

	public static final String KEY_CHECK_AUTH_URL = "checkAuthUrl";
	public static final String KEY_REAUTH_URL = "reAuthUrl";
	/** A Map of provider name to {@link LncIdpInfo}. */
	public static final String KEY_IDP_INFO = "idpInfo";
	/** A Map of login address names, such as "toastLoginUrl", to addresses. */
	public static final String KEY_LOGIN_URL = "loginUrl";
	/** A Map of platform screen names, such as "supports.cscenter", to their page addresses. */
	public static final String KEY_PAGE_URL = "pageUrl";
	/** The service domain the game belongs to, such as "TOASTGAME". */
	public static final String KEY_SERVICE_DOMAIN = "serviceDomain";

	/**
	 * Volatile so that a map set on one thread is seen by readers on others. The map is only ever
	 * replaced whole.
	 */
	private static volatile Map<String, Object> sLaunchingInfoMap;

	private LncInfoManager() {
	}

	public static Map<String, Object> getLaunchingInfoMap() {
		return sLaunchingInfoMap;
	}

	public static void setLaunchingInfoMap(Map<String, Object> map) {
		sLaunchingInfoMap = map;
	}

	private static Object get(String key) {
		// Read once into a local, so a concurrent setLaunchingInfoMap(null) between the null check
		// and get cannot cause a NullPointerException. Every getter returns null when no map is
		// set or the key is absent.
		Map<String, Object> map = sLaunchingInfoMap;
		return map == null ? null : map.get(key);
	}

	public static String getCheckAuthUrl() {
		return (String) get(KEY_CHECK_AUTH_URL);
	}

	public static String getReAuthUrl() {
		return (String) get(KEY_REAUTH_URL);
	}

	@SuppressWarnings("unchecked")
	public static LncIdpInfo getIdpInfo(String idp) {
		// The cast is unchecked; an entry of another type fails with ClassCastException only when
		// a value is taken from it.
		Map<String, LncIdpInfo> idps = (Map<String, LncIdpInfo>) get(KEY_IDP_INFO);
		return idps == null ? null : idps.get(idp);
	}

	@SuppressWarnings("unchecked")
	public static String getPageUrl(String screen) {
		Map<String, String> pages = (Map<String, String>) get(KEY_PAGE_URL);
		return pages == null ? null : pages.get(screen);
	}

	public static String getServiceDomain() {
		return (String) get(KEY_SERVICE_DOMAIN);
	}

	@SuppressWarnings("unchecked")
	public static Map<String, Object> getLoginUrlMap() {
		return (Map<String, Object>) get(KEY_LOGIN_URL);
	}
}
