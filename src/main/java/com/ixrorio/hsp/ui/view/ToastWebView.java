package com.ixrorio.hsp.ui.view;

import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixrorio.hsp.HSPResult;
import com.ixrorio.hsp.auth.OAuthData;
import com.ixrorio.hsp.auth.OAuthProvider;
import com.ixrorio.hsp.auth.lnc.LncIdpInfo;
import com.ixrorio.hsp.auth.lnc.LncInfoManager;
import com.ixrorio.hsp.auth.login.HSPLoginService;
import com.ixrorio.hsp.core.HSPResHandler;
import com.ixrorio.hsp.ui.ContentViewContainer;
import com.ixrorio.hsp.ui.HSPUiUri;
import com.ixrorio.hsp.ui.ResourceUtil;
import com.ixrorio.hsp.util.Log;
import com.ixrorio.hsp.util.PreferenceUtil;

/**
 * A platform web page: the {@code weburl} parameter, or else the address the launching
 * information gives for the screen's name; the platform's web login pages ("auth.login",
 * "auth.mapping") too. A page hands its result back by opening an {@code hsp:} address:
 * <ul>
 * <li>{@code hsp://oauth?access_token=..&access_token_secret=..&expires_in=..}: a login's OAuth
 * data, for {@link #loginByOAuth(OAuthData)} with {@link #mChannelId} (the "toast" login's id)
 * as the consumer key;</li>
 * <li>{@code hsp://agreement?agree=Y|N}: the terms agreement, kept as "auth.agreement" in the
 * package's preferences, then the page closes;</li>
 * <li>{@code hsp://close}: the page closes.</li>
 * </ul>
 */
public class ToastWebView extends ContentViewContainer {

	private static final String TAG = "ToastWebView";

	/**
	 * Null when the launching information has no TOAST login.
	 */
	protected String mChannelId;

	public ToastWebView(HSPUiUri uri) {
		super(uri);
		String url = uri.getParameter("weburl");
		if (url == null) {
			// The weburl parameter wins over the address registered for the screen's name.
			url = LncInfoManager.getPageUrl(uri.getName());
		}
		LncIdpInfo toast = LncInfoManager.getIdpInfo(OAuthProvider.TOAST);
		mChannelId = toast == null ? null : toast.getId();
		WebView webView = new WebView(ResourceUtil.getActivity());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String address) {
				// Returning true keeps the WebView from loading hsp: addresses; other schemes load
				// as usual.
				return handleResult(Uri.parse(address));
			}
		});
		setView(webView);
		Log.d(TAG, uri.getName() + " at " + url);
		// With no address from either source, the web view stays empty.
		if (url != null) {
			webView.loadUrl(url);
		}
	}

	private boolean handleResult(Uri address) {
		if (!"hsp".equals(address.getScheme())) {
			return false;
		}
		if ("oauth".equals(address.getHost())) {
			long expiresIn = 0;
			try {
				// A missing or non-numeric expires_in gives 0, because parseLong(null) also throws
				// NumberFormatException.
				expiresIn = Long.parseLong(address.getQueryParameter("expires_in"));
			} catch (NumberFormatException e) {
			}
			// A token missing from the query reaches OAuthData as null.
			loginByOAuth(OAuthData.createGlobalGameGSquareOAuthData(mChannelId, null,
					address.getQueryParameter("access_token"), address.getQueryParameter("access_token_secret"),
					expiresIn, null));
		} else if ("agreement".equals(address.getHost())) {
			PreferenceUtil.getPreferencesWithPackageNm(ResourceUtil.getContext()).edit()
					.putBoolean("auth.agreement", "Y".equalsIgnoreCase(address.getQueryParameter("agree"))).commit();
			closeView();
		} else {
			// Any other host closes the page, not only close.
			closeView();
		}
		return true;
	}

	/**
	 * Takes the OAuth data a login page handed back: logs in with it, or, when the screen has a
	 * mappingOverwriteYN parameter, maps the signed-in member to its account; then every screen
	 * closes.
	 */
	protected void loginByOAuth(OAuthData data) {
		// Every screen closes whatever the result, success or failure.
		HSPResHandler closeAll = new HSPResHandler() {
			@Override
			public void onReceive(Object context, HSPResult result, byte[] recData) {
				closeAllView();
			}
		};
		String overwriteYN = getUri().getParameter("mappingOverwriteYN");
		// Only whether mappingOverwriteYN is present decides on mapping. Its value is passed on as
		// it is.
		if (overwriteYN == null) {
			HSPLoginService.loginByOAuth(OAuthProvider.TOAST, data, closeAll);
		} else {
			HSPLoginService.mapByOAuth(OAuthProvider.TOAST, data, overwriteYN, closeAll);
		}
	}
}
