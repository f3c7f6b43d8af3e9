/*
 * Holds a look's description, whether it is ticked, its tags and its tickers.
 */
package com.weldevan.tickalook.data;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Serializable because PostItem holds it. tagsList stays null unless the look detail was loaded.
 */
public class PostDetail implements Serializable {

	private static final long serialVersionUID = 7160681117931113160L;

	private String description;
	private boolean ticked;
	private ArrayList<TagItem> tagsList;
	/**
	 * Serializing this object also writes both lists, so TagItem and TickerItem must be
	 * Serializable too.
	 */
	private ArrayList<TickerItem> tickersList;

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isTicked() {
		return ticked;
	}

	public void setTicked(boolean ticked) {
		this.ticked = ticked;
	}

	public ArrayList<TagItem> getTagsList() {
		return tagsList;
	}

	public void setTagsList(ArrayList<TagItem> tagsList) {
		this.tagsList = tagsList;
	}

	/**
	 * tickersList has a setter but no getter in this class.
	 */
	public void setTickersList(ArrayList<TickerItem> tickersList) {
		this.tickersList = tickersList;
	}
}
