/*
 * Shows one article page inside a WebView. onCreate reads the link from the launching intent,
 * records a screen view, sets up the top bar and loads the page. The inner client sends app-scheme
 * links to other screens and shows or hides the progress bar. The back key walks back through the
 * WebView history before it closes the screen.
 */
package com.weldevan.tickalook;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.google.android.gms.analytics.HitBuilders;
import com.weldevan.tickalook.data.GATrackerData;
import com.weldevan.tickalook.view.TopBarView;

import java.net.URISyntaxException;

public class ArticleDetailActivity extends BaseFragmentActivity{
	/**
	 * Intent extra that carries the article address; without a non-empty value the screen closes
	 * at once.
	 */
	public static final String EXTRA_INTENT_ARTICLE_LINK_KEY = "EXTRA_INTENT_ARTICLE_LINK_KEY";
	
	private String articleLink;
	private WebView webview;
	private ProgressBar progress;

	@Override
	public void onBackPressed() {
		// Back steps through pages visited inside the WebView first, so only a press on the first
		// page leaves the activity.
		if (webview != null && webview.canGoBack()) {
			webview.goBack();
		}
		else {
			super.onBackPressed();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getTracker().setScreenName(
				GATrackerData.View_Articles_Web);		
		getTracker().send(new HitBuilders.ScreenViewBuilder().build());
		
		articleLink = getIntent().getStringExtra(EXTRA_INTENT_ARTICLE_LINK_KEY);
	
		// The screen view is sent before this check, so an empty or missing link still counts a
		// view, then finishes without setting a layout.
		if (TextUtils.isEmpty(articleLink)) {
			self.finish();
			return;
		}
		
		setContentView(R.layout.activity_article_detail);
		
		initTobBar();
		setTopBarView(TopBarView.ButtonMode.IconBtn,
				R.string.back_icon, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finishActivity();
					}
				}, TopBarView.MenuMode.Text, "",
				TopBarView.ButtonMode.Null, null,
				null);
		
		// Marks the request as coming from the app, e.g. "/articles/5" becomes
		// "/articles/5?device=app".
		articleLink += "?device=app";
		
		progress = (ProgressBar) findViewById(R.id.progressBar);
		webview = (WebView) findViewById(R.id.webview);
		WebSettings webSettings = webview.getSettings();
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(false);
		
		webSettings.setJavaScriptEnabled(true);
		
		webview.setWebViewClient(new MyWebViewClient());	
		webview.loadUrl(articleLink);
	}

	@Override
	public void onResume() {	
		super.onResume();
		enableDisableView(true);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	private class MyWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Links in the app's own scheme open a screen instead of a page, and returning true
			// keeps the WebView from loading them.
			if (url.startsWith("tickalook://")) {
				
				Intent intent = new Intent(self, SchemeActivity.class);
				try {
					// Clearing the component and selector leaves only what the URL gives, such as
					// action and data, so the system picks the target. If parsing fails, the plain
					// SchemeActivity intent built above is started instead.
					intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
					intent.setComponent(null);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
						intent.setSelector(null);
					}
				} catch (URISyntaxException e) {
					e.printStackTrace();
				}
				callStartActFromBottom(intent);
				return true;
			}
			else {

				view.loadUrl(url);
				return false; 
			}
			
			
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			   progress.setVisibility(View.GONE);
			   super.onPageFinished(view, url);
		}
		
		@Override
		public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
			// The bar is shown for each page load and hidden again in onPageFinished.
			progress.setVisibility(View.VISIBLE);
		    super.onPageStarted(view, url, favicon);
		}
	}

}
