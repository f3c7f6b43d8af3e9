/*
 * Pairs a list of comments with a separate total. totalComment is set on its own and is not taken
 * from commentList's size, so the two can differ.
 */
package com.weldevan.tickalook.data;

import java.util.ArrayList;

public class CommentListItem {

	private int totalComment;
	private ArrayList<CommentItem> commentList;

	public int getTotalComment() {
		return totalComment;
	}

	public void setTotalComment(int totalComment) {
		this.totalComment = totalComment;
	}

	/**
	 * Returns the stored list itself. It is null until it is set.
	 */
	public ArrayList<CommentItem> getCommentList() {
		return commentList;
	}

	public void setCommentList(ArrayList<CommentItem> commentList) {
		this.commentList = commentList;
	}
}
