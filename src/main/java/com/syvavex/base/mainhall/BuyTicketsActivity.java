/*
 * Shows the current user's ticket purchase page in a WebView, with a progress bar visible only
 * while a page loads. The user name and session go into the page's query, and portrait screens get
 * an extra "&v=1" parameter. Links open inside the WebView, and Back steps through its history
 * before it leaves the activity.
 */
package com.syvavex.base.mainhall;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.R;
import com.syvavex.base.httpserver.User;
import com.zenberel.utils.Log;

public class BuyTicketsActivity extends BaseActivity {
	private ProgressBar progressBar;

	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.buy_tickets_activity);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		webView = (WebView) findViewById(R.id.webView);

		// The bar starts hidden; the client callbacks below show it when a page starts and hide it
		// when a page finishes or fails.
		progressBar.setVisibility(ProgressBar.INVISIBLE);

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// The query carries the user's session id, so it is not logged
				int queryStart = url == null ? -1 : url.indexOf('?');
				// With no '?' in the url, the whole url is logged.
				Log.d("Loading url: " + (queryStart < 0 ? url : url.substring(0, queryStart)));
				progressBar.setVisibility(ProgressBar.VISIBLE);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				progressBar.setVisibility(ProgressBar.INVISIBLE);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				// The bar is hidden on errors too, since onPageFinished alone would otherwise
				// leave it showing.
				progressBar.setVisibility(ProgressBar.INVISIBLE);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning false lets the WebView load every link itself instead of handing it to
				// another app.
				return false;
			}
		});

		webView.setWebChromeClient(new WebChromeClient());

		String mobileVersionExtension = "";
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
			mobileVersionExtension = "&v=1";

		User currentUser = User.getCurrentUser();
		webView.getSettings().setJavaScriptEnabled(true);
		// Uri.encode escapes the user and session so reserved characters can't break the query.
		// JavaScript is turned on before the page loads.
		webView.loadUrl(String.format("https://secure2.arcade-site.example/exec/add.plx?partner=AA&a_usr=%s&a_sid=%s"
				+ mobileVersionExtension, Uri.encode(currentUser.getUser()), Uri.encode(currentUser.getSession())));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes through the WebView's history first; only when there is none does the default
		// handling close the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public void onCloseClicked(View view) {
		finish();
	}
}
