/*
 * Opens the link from the EXTRA_INTENT_LINK_KEY extra inside the app, and finishes at once when
 * that extra is missing or empty. onCreate builds the screen, stores the WebView in a field and
 * starts the load. onBackPressed shares that field and steps back through the page history before
 * it leaves the screen.
 */
package com.weldevan.tickalook;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.weldevan.tickalook.view.TopBarView;

/**
 * In-app browser for toInAppBrowser (the tickalook://web?Link= deep link). It uses the article
 * screen's layout.
 */
public class WebViewActivity extends BaseFragmentActivity {
	/**
	 * The Intent extra key whose String value is the URL to load.
	 */
	public static final String EXTRA_INTENT_LINK_KEY = "EXTRA_INTENT_LINK_KEY";

	/**
	 * Stays null until onCreate passes the empty-link check, so onBackPressed must test it before
	 * use.
	 */
	private WebView webview;

	@Override
	public void onBackPressed() {
		// Back first walks the WebView's own history, so only a back press on the first page
		// loaded closes the activity.
		if (webview != null && webview.canGoBack()) {
			webview.goBack();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String link = getIntent().getStringExtra(EXTRA_INTENT_LINK_KEY);
		// An absent or empty link ends the activity before any layout is set, so webview is never
		// assigned.
		if (TextUtils.isEmpty(link)) {
			self.finish();
			return;
		}

		setContentView(R.layout.activity_article_detail);
		initTobBar();
		// The left button shows the back icon string and closes the screen through finishActivity.
		// The title text is empty and the right button is turned off.
		setTopBarView(TopBarView.ButtonMode.IconBtn, R.string.back_icon, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishActivity();
			}
		}, TopBarView.MenuMode.Text, "", TopBarView.ButtonMode.Null, null, null);

		final ProgressBar progress = (ProgressBar) findViewById(R.id.progressBar);
		webview = (WebView) findViewById(R.id.webview);
		// JavaScript is on, so pages that need scripts can run them.
		webview.getSettings().setJavaScriptEnabled(true);
		// Links open in this view, and the progress bar shows while a page loads.
		webview.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				progress.setVisibility(View.VISIBLE);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				progress.setVisibility(View.GONE);
			}
		});
		webview.loadUrl(link);
	}
}
