/*
 * Groups tag types under a group name: the group string and its list of TagType values, stored and
 * returned by reference as set; both are null until set.
 */
package com.weldevan.tickalook.data;

import java.io.Serializable;
import java.util.ArrayList;

public class LookItemTag implements Serializable {

    private static final long serialVersionUID = 8656339716077625744L;
    private String group;
    private ArrayList<TagType> type;
    
	public String getGroup() {
		return group;
	}
	public void setGroup(String group) {
		this.group = group;
	}
	public ArrayList<TagType> getTagType() {
		return type;
	}
	public void setTagType(ArrayList<TagType> type) {
		this.type = type;
	}
}
