package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads' AdSize: the requested banner size, which no ad ever fills.
 */
public final class AdSize {

	public AdSize(int width, int height) {
	}
}
