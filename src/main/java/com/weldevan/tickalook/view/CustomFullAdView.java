/*
 * Same banner setup as the plain ad wrapper, but the banner is pinned to the top. Every AdListener
 * event is passed to a Callback supplied at construction. That callback must be non-null before
 * the ad loads, because each event calls it directly. The pause, resume and destroy methods pass
 * through to the AdView.
 */
package com.weldevan.tickalook.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.weldevan.tickalook.data.DFPBannerData;
import com.weldevan.tickalook.utils.GeneralUtils;

public class CustomFullAdView extends LinearLayout {

	private AdView adView;

	private Callback listener;

	public CustomFullAdView(Context context, DFPBannerData bannerData,Callback listener) {
		super(context);
		this.listener = listener;
		init(bannerData);
	}

	public CustomFullAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomFullAdView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Sizing follows the same rule: width is the screen width and height is bannerHeight ×
	 * screen/banner width, then a 360/bannerWidth view scale.
	 */
	private void init(DFPBannerData bannerData) {
		float bannerWidth = bannerData.getBannerWidth();
		float bannerHeight = bannerData.getBannerHeight();

		adView = new AdView(getContext());
		adView.setAdUnitId(bannerData.getBannerKey());
		adView.setAdSize(new AdSize((int) bannerWidth, (int) bannerHeight));
		int width = GeneralUtils.getScreenSize()[0];
		float wScale = width / bannerWidth;
		float height = bannerHeight * wScale;
		LinearLayout.LayoutParams p = new LayoutParams(width, (int) height);
		p.gravity = Gravity.TOP;
		addView(adView, p);
		float finalWidth = 360;
		float scale = finalWidth / bannerWidth;
		adView.setScaleX(scale);
		adView.setScaleY(scale);
		
        // The listener is attached before loadAd, so the load result is delivered to the callback.
        adView.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				listener.onAdLoaded();
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
				listener.onAdFailedToLoad();
			}

			@Override
			public void onAdOpened() {
				listener.onAdOpened();
			}

			@Override
			public void onAdClosed() {
				listener.onAdClosed();
			}

			@Override
			public void onAdLeftApplication() {
				listener.onAdLeftApplication();
			}
		});
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
	}

	/**
	 * Valid only after the three-argument constructor has run init; otherwise adView is null.
	 */
	public void onPause() {
		adView.pause();
	}

	public void onResume() {
		adView.resume();
	}

	public void onDestroy() {
		adView.destroy();
	}
	
	/**
	 * Receives the five banner events passed on from AdListener, with no arguments.
	 */
	public interface Callback
	{
		public void onAdLoaded();

		public void onAdFailedToLoad();

		public void onAdOpened();

		public void onAdClosed();

		public void onAdLeftApplication();
	}

}
