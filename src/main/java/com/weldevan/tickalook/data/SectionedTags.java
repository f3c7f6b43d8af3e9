/*
 * Stores tag items grouped under named headers, kept in the order each header was first added,
 * plus a color name per header. Every int overload turns its index into a header name through
 * getHeader and then calls the name-based method.
 */
package com.weldevan.tickalook.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class SectionedTags implements Serializable {

	public static final long serialVersionUID = 1L;

	private LinkedHashMap<String, ArrayList<TagType> > data = null;
	private HashMap<String, String> color = null;
	
	public SectionedTags() {
		data = new LinkedHashMap<String, ArrayList<TagType>>();
		color = new HashMap<String, String>();
	}	
	
	/**
	 * Rebuilds header order and colors and wraps each item in a new TagType. Each source header
	 * must have a color recorded, because getHeaderColor calls toString on the map lookup.
	 */
	public SectionedTags(SectionedTags source) {
		this();
		if (source != null) {
			for (int i = 0; i < source.getNumberOfHeaders(); ++i) {
				this.addHeader(source.getHeader(i));
				this.addHeaderColor(source.getHeader(i), source.getHeaderColor(source.getHeader(i)));
				for (int j = 0; j < source.getNumberOfItems(i); ++j) {
					this.addItem(i, new TagType(source.getItem(i, j)));
				}
			}
		}
	}
	private boolean isHeaderExists(String header_name) {
		return data.get(header_name) != null;
	}
	
	private boolean isHeaderExists(int index) {
		return isHeaderExists(getHeader(index));
	}
	
	public int size() {
		return data.size();
	}
	
	public String getHeaderColor(String header_name){
		return color.get(header_name).toString();
	}
	public String getHeader(int index) {
		// The LinkedHashMap keeps insertion order, so index 0 is the first header added. The key
		// set is copied into an array on every call, and an index outside 0 to size minus one
		// throws.
		return (String)(data.keySet().toArray())[index];
	}
	
	public TagType getItem(String header_name, int index) {
		return data.get(header_name).get(index);
	}

	public TagType getItem(int header_index, int index) {
		String header_name = getHeader(header_index);
		return getItem(header_name, index);
	}
	
	public int getNumberOfHeaders() {
		return data.size();
	}

	/**
	 * Counts items whose tag is Boolean true and skips null tags; headers A [true, null] and B
	 * [false, true] give 2.
	 */
	public int getNumberOfTicked() {
		int result = 0;
		for (int i = 0; i < getNumberOfHeaders(); ++i) {
			for (int j = 0; j < getNumberOfItems(i); ++j) {
				Boolean ticked = (Boolean) (getItem(i, j).getTag());
				if (ticked != null && ticked == true)
					++result;
			}
		}
		return result;
	}
	
	public int getNumberOfItems(String header) {
		// An unknown header counts as 0 items rather than failing.
		return isHeaderExists(header) == false ? 0 : data.get(header).size();
	}
	
	public int getNumberOfItems(int header_index) {
		String header_name = getHeader(header_index);
		return getNumberOfItems(header_name);
	}
	
	public void addHeaderColor(String header, String color_name) {
		color.put(header, color_name);
	}
	
	public void addHeader(String header) {
		// A header that already exists keeps its item list unchanged.
		if (isHeaderExists(header) == false)
			data.put(header, new ArrayList<TagType>());
	}
	
	/**
	 * Creates the header on first use, so callers need not call addHeader first.
	 */
	public void addItem(String header, TagType data) {
		if (isHeaderExists(header) == false) {
			addHeader(header);
		}	
		this.data.get(header).add(data);
	}
	
	public void addItem(int header_index, TagType data) {
		addItem(getHeader(header_index), data);
	}
	
	public void clear() {
		// Removes headers and items only; the color map keeps its entries.
		data.clear();
	}
}
