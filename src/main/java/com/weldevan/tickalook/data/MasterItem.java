/*
 * Serializable record with a key, a value and a string attribute map. MasterDataManager reads
 * ImageName, ImagePath and LastWriteTime from the map.
 */
package com.weldevan.tickalook.data;

import java.io.Serializable;
import java.util.HashMap;

public class MasterItem implements Serializable {
	private static final long serialVersionUID = 1L;
	public String key;
	public String value;
	public HashMap<String, String> dataMap;
	
	public MasterItem() {
		this.dataMap = new HashMap<String, String>();
	}
}
