package com.ixrorio.hsp.ui.view;

import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixrorio.hsp.auth.OAuthData;
import com.ixrorio.hsp.auth.lnc.LncInfoManager;
import com.ixrorio.hsp.ui.ContentViewContainer;
import com.ixrorio.hsp.ui.HSPUiUri;
import com.ixrorio.hsp.ui.ResourceUtil;
import com.ixrorio.hsp.util.Log;
import com.ixrorio.hsp.util.PreferenceUtil;

/**
 * A platform web page: the {@code weburl} parameter, or else the address the launching
 * information gives for the screen's name. A page hands its result back by opening an
 * {@code hsp:} address:
 * <ul>
 * <li>{@code hsp://oauth?access_token=..&access_token_secret=..&expires_in=..}: a login's OAuth
 * data, for {@link #loginByOAuth(OAuthData)} with {@link #mChannelId} as the consumer key;</li>
 * <li>{@code hsp://agreement?agree=Y|N}: the terms agreement, kept as "auth.agreement" in the
 * package's preferences, then the page closes;</li>
 * <li>{@code hsp://close}: the page closes.</li>
 * </ul>
 */
public class ToastWebView extends ContentViewContainer {

	private static final String TAG = "ToastWebView";

	protected String mChannelId;

	public ToastWebView(HSPUiUri uri) {
		super(uri);
		String url = uri.getParameter("weburl");
		if (url == null) {
			url = LncInfoManager.getPageUrl(uri.getName());
		}
		WebView webView = new WebView(ResourceUtil.getActivity());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String address) {
				return handleResult(Uri.parse(address));
			}
		});
		setView(webView);
		Log.d(TAG, uri.getName() + " at " + url);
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
				expiresIn = Long.parseLong(address.getQueryParameter("expires_in"));
			} catch (NumberFormatException e) {
			}
			loginByOAuth(OAuthData.createGlobalGameGSquareOAuthData(mChannelId, null,
					address.getQueryParameter("access_token"), address.getQueryParameter("access_token_secret"),
					expiresIn, null));
		} else if ("agreement".equals(address.getHost())) {
			PreferenceUtil.getPreferencesWithPackageNm(ResourceUtil.getContext()).edit()
					.putBoolean("auth.agreement", "Y".equalsIgnoreCase(address.getQueryParameter("agree"))).commit();
			closeView();
		} else {
			closeView();
		}
		return true;
	}

	/** Takes the OAuth data a login page handed back; plain pages have none. */
	protected void loginByOAuth(OAuthData data) {
	}
}
