package com.facebook.model;

import org.json.JSONObject;

/**
 * Stand-in for the Facebook SDK 3.x GraphUser: a Facebook user and the graph object it was read
 * from.
 */
public interface GraphUser {
	String getId();

	String getName();

	JSONObject getInnerJSONObject();
}
