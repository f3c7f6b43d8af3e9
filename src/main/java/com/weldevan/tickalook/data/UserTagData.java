/*
 * Serializable record of a member mentioned in text, with the character positions where the
 * mention starts and ends.
 */
package com.weldevan.tickalook.data;

import java.io.Serializable;

public class UserTagData implements Serializable {

	private static final long serialVersionUID = 5363677544018945204L;
	private String memberId;
	private String displayName;
	private int startPos;
	private int  endPos;
	private String key;
	
	public UserTagData(String memberId, String displayName, int startPos,
			int endPos) {
		super();
		// The key is built once from the name and member id joined by an underscore, so "Ann" and
		// "42" give "Ann_42". Later position changes leave it unchanged.
		this.key = displayName + "_" + memberId;
		this.memberId = memberId;
		this.displayName = displayName;
		this.startPos = startPos;
		this.endPos = endPos;
	}

	public String getKey() {
		return key;
	}
	
	public String getMemberId() {
		return memberId;
	}

	public String getDisplayName() {
		return displayName;
	}

	public int getStartPos() {
		return startPos;
	}

	public int getEndPos() {
		return endPos;
	}

	/**
	 * Only the positions are mutable, so mentions can shift when surrounding text changes.
	 */
	public void setStartPos(int startPos){
		this.startPos = startPos;
	}
	
	public void setEndPos(int endPos){
		this.endPos = endPos;
	}
	
}
