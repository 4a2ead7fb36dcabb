package com.pridalio.android.analytics;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pridalio.android.analytics.toastpromotion.ToastPromotionManager;

/**
 * The toast promotion's landing page (the "promotion_page_url" extra), in a web view. Closing it
 * tells the toast promotion that the page is gone.
 */
public class PromotionActivity extends Activity {

	private WebView mWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mWebView = new WebView(this);
		mWebView.getSettings().setJavaScriptEnabled(true);
		// A plain WebViewClient keeps link navigation inside this web view rather than opening
		// another app.
		mWebView.setWebViewClient(new WebViewClient());
		setContentView(mWebView);
		mWebView.loadUrl(getIntent().getStringExtra("promotion_page_url"));
	}

	@Override
	protected void onDestroy() {
		// This runs on every destroy, including a configuration change, and before
		// super.onDestroy.
		ToastPromotionManager.getInstance().visibilityChangeCallback(false);
		super.onDestroy();
	}
}
