/*
 * Holds the string identifiers for the supported login providers as constants, so callers can pass
 * them as the provider name (for example to LoginExecutor). The private constructor stops the
 * class from being created, so it only acts as a namespace for these values.
 */
package com.ixrorio.hsp.auth;

public final class OAuthProvider {
	public final static String IXRORIO = "ixrorio";
	public final static String TOAST = "toast";
	public final static String HANGAMEJP = "hangamejp";
	public final static String HANGAMEJP_EMAIL = "hangamejp_email";
	public final static String EMAIL = "email";
	public final static String FACEBOOK = "facebook";
	public final static String TWITTER = "twitter";
	public final static String GUEST = "guest";
	public final static String GOOGLE = "google";
	public final static String NAVER = "naver";
	public final static String GSQUARE = "gsquare";
	public final static String KAKAO = "kakao";
	public final static String BAND = "band";
	public final static String MIXI = "mixi";

	public final static String GREE = "gree";
	public final static String GREE_SANDBOX = "gree-sb";
	public final static String LINE = "line";
	public final static String POKETROKET = "poketroket";
	public static final String NEID = "neid";

	/**
	 * Some values here are not the lowercase form of the constant name, such as "ixrorioEx", "91"
	 * and "360".
	 */
	public static final String IXRORIO_EX = "ixrorioEx";
	public static final String JIUHAO = "91";
	public static final String QIHOO = "360";
	
	private OAuthProvider() {
	}
}
