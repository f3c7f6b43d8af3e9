package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Stand-in for Google Analytics v4 (Play services): hands out trackers that keep the hits they
 * are sent instead of sending them.
 */
public class GoogleAnalytics {

	private static GoogleAnalytics instance;

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleAnalytics();
		}
		return instance;
	}

	public Tracker newTracker(String trackingId) {
		return new Tracker();
	}

	// The tracker xml (configResId) only names a tracking id, which a kept hit does not need.
	public Tracker newTracker(int configResId) {
		return new Tracker();
	}
}
