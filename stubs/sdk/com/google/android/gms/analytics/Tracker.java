package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Google Analytics v4's Tracker: keeps every hit it is sent, nothing goes out.
 */
public class Tracker {

	/** The hits sent so far, oldest first; each carries the screen name set then under "&cd". */
	public final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();
	private String screenName;

	public void enableAdvertisingIdCollection(boolean enabled) {
	}

	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	public synchronized void send(Map<String, String> params) {
		Map<String, String> hit = new HashMap<String, String>(params);
		if (screenName != null) {
			hit.put("&cd", screenName);
		}
		hits.add(hit);
	}
}
