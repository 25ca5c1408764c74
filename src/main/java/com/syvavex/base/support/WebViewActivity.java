/*
 * Loads the page address built from the extras into a web view, whose client shows and hides the
 * progress bar around each page load.
 */
package com.syvavex.base.support;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.R;

/**
 * Shows the page of the "url" extra, with {lang} replaced by the app's locale. The progress bar
 * shows while a page loads only when "show_loading" is set.
 */
public class WebViewActivity extends BaseActivity {
	private ProgressBar progressBar;

	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.webview_activity);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		webView = (WebView) findViewById(R.id.webView);

		// The bar starts hidden. Only onPageStarted shows it, and only when showLoading is set.
		progressBar.setVisibility(ProgressBar.INVISIBLE);
		// Declared final because the anonymous client below reads it.
		final boolean showLoading = getIntent().getBooleanExtra("show_loading", false);

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				if (showLoading) {
					progressBar.setVisibility(ProgressBar.VISIBLE);
				}
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Both finish and error hide the bar, so it does not stay up after a failed load.
				// Hiding it when it is already hidden changes nothing.
				progressBar.setVisibility(ProgressBar.INVISIBLE);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				progressBar.setVisibility(ProgressBar.INVISIBLE);
			}
		});

		// Every {lang} is replaced. For example, with a locale string of en, a url ending in
		// /{lang}/help loads /en/help. The url extra is required.
		webView.loadUrl(getIntent().getStringExtra("url").replace("{lang}", getString(R.string.locale)));
	}
}
