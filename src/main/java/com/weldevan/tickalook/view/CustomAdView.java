/*
 * Wraps a Google Mobile Ads banner sized from DFPBannerData. It lays the banner out at full screen
 * width, scales it, and loads an ad at once. The pause, resume and destroy methods pass lifecycle
 * calls to that AdView, so the host must call them.
 */
package com.weldevan.tickalook.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.weldevan.tickalook.data.DFPBannerData;
import com.weldevan.tickalook.utils.GeneralUtils;

public class CustomAdView extends LinearLayout {

	private AdView adView;
	
	public CustomAdView(Context context,DFPBannerData bannerData) {
		super(context);
		init(bannerData);
	}

	public CustomAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomAdView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * Layout height keeps the banner's aspect ratio at screen width. For a 320×50 banner on a 1080
	 * px screen: wScale = 3.375 and height = 168. The view is then scaled by 360/bannerWidth, here
	 * 1.125.
	 */
	private void init(DFPBannerData bannerData)
	{
		float bannerWidth = bannerData.getBannerWidth();
		float bannerHeight= bannerData.getBannerHeight();
		
		adView = new AdView(getContext());
		adView.setAdUnitId(bannerData.getBannerKey());
        adView.setAdSize(new AdSize((int)bannerWidth,(int)bannerHeight));
        // Index 0 of GeneralUtils.getScreenSize is used as the screen width in pixels.
        int width = GeneralUtils.getScreenSize()[0];
        float wScale = width / bannerWidth;
        float height = bannerHeight * wScale;
        LinearLayout.LayoutParams p = new LayoutParams(width, (int) height);
        p.gravity = Gravity.CENTER;
        addView(adView,p);
        float finalWidth = 360;
        float scale = finalWidth / bannerWidth;
        adView.setScaleX(scale);
        adView.setScaleY(scale);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
	}
	
	/**
	 * These lifecycle methods require the DFPBannerData constructor, since only init creates
	 * adView.
	 */
	public void onPause()
	{
		adView.pause();
	}
	
	public void onResume()
	{
		adView.resume();
	}
	
	public void onDestroy()
	{
		adView.destroy();
	}

}
