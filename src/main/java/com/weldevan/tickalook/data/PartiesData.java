/*
 * Holds a party's name, tag and string id, together with the looks posted to it as a list of
 * PostItem.
 */
package com.weldevan.tickalook.data;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Serializable because HighLightData holds it. partyId is kept as the string received.
 */
public class PartiesData implements Serializable {

	private static final long serialVersionUID = -1303650693117946833L;

	private String tag;
	private String name;
	private String partyId;
	/**
	 * Serializing this object also serializes every PostItem in the list, so PostItem must be
	 * Serializable too. A null list is written as null.
	 */
	private ArrayList<PostItem> lookList;

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPartyId() {
		return partyId;
	}

	public void setPartyId(String partyId) {
		this.partyId = partyId;
	}

	/**
	 * Returns the stored list, not a copy.
	 */
	public ArrayList<PostItem> getLookList() {
		return lookList;
	}

	public void setLookList(ArrayList<PostItem> lookList) {
		this.lookList = lookList;
	}
}
