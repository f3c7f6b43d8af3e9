/*
 * Serializable holder for a look's new tick state and its tick, comment and view counts. The
 * counts are kept as strings and are never parsed here.
 */
package com.weldevan.tickalook.data;

import java.io.Serializable;

public class UpdateLookData implements Serializable {

	private static final long serialVersionUID = -1518917046384938732L;
	private boolean newTick;
	private String newTickCount;
	private String newCommentCount;
	private String newViewCount;
	
	/**
	 * Takes every value at once, and the setters can replace any of them later.
	 */
	public UpdateLookData(boolean newTick, String newTickCount,
			String newCommentCount, String newViewCount) {
		super();
		this.newTick = newTick;
		this.newTickCount = newTickCount;
		this.newCommentCount = newCommentCount;
		this.newViewCount = newViewCount;
	}
	
	public boolean getNewTick() {
		return newTick;
	}
	public void setNewTick(boolean newTick){
		this.newTick = newTick;
	}
	
	public String getNewTickCount() {
		return newTickCount;
	}
	public void setNewTickCount(String newTickCount) {
		this.newTickCount = newTickCount;
	}
	public String getNewCommentCount() {
		return newCommentCount;
	}
	public void setNewCommentCount(String newCommentCount) {
		this.newCommentCount = newCommentCount;
	}
	public String getNewViewCount() {
		return newViewCount;
	}
	public void setNewViewCount(String newViewCount) {
		this.newViewCount = newViewCount;
	}
}
