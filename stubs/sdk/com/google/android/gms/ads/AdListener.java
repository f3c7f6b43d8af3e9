package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads' AdListener (the int error code version): ad events, each a no-op
 * until overridden.
 */
public abstract class AdListener {

	public void onAdLoaded() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}

	public void onAdOpened() {
	}

	public void onAdClosed() {
	}

	public void onAdLeftApplication() {
	}
}
