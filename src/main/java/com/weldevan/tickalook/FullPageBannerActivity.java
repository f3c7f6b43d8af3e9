/*
 * Shows the first full-page banner held by ApiManager. The screen closes itself when no banner is
 * available, when the ad fails to load, when the ad sends the user out of the app, or when the
 * close button is tapped.
 */
package com.weldevan.tickalook;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.weldevan.tickalook.api.ApiManager;
import com.weldevan.tickalook.data.DFPBannerData;
import com.weldevan.tickalook.view.CustomFullAdView;

import java.util.ArrayList;

public class FullPageBannerActivity extends BaseFragmentActivity{
	private DFPBannerData fullPageBanner;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ArrayList<DFPBannerData> adList = ApiManager.sharedInstance().getBannerListByType(
				"full");
	
		// Only the first entry of the list is used. An empty or null list, or a null first entry,
		// finishes the screen before any layout is set.
		if (adList != null && adList.size() > 0) {
			fullPageBanner = adList.get(0);
			
			if (fullPageBanner == null) {
				finish();
			} else {
				setContentView(R.layout.activity_full_page_banner);
				
				RelativeLayout adLayout = (RelativeLayout)findViewById(R.id.ad_layout);
				CustomFullAdView adView = new CustomFullAdView(self, fullPageBanner,
					new CustomFullAdView.Callback() {

						@Override
						public void onAdClosed() {

						}

						@Override
						public void onAdFailedToLoad() {
							finishActivity();
						}

						@Override
						public void onAdLeftApplication() {
							finishActivity();
						}

						@Override
						public void onAdOpened() {

						}

						@Override
						public void onAdLoaded() {

						}
					});
				
				adLayout.addView(adView);
				
				ImageButton closeBtn = (ImageButton)findViewById(R.id.close_btn);
				closeBtn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						finishActivity();
					}
				});
			}
		} else {
			finish();
		}
	}
}
