/*
 * Holds one comment with its author's ids, names and thumbnail, the message text and its creation
 * date. It also carries two flags, allowDelete and editPanelShown, each with its own getter and
 * setter. Both flags are false until they are set.
 */
package com.weldevan.tickalook.data;

public class CommentItem {

	/**
	 * Ids are Strings here, unlike the int memberId of HLBrandDetail.
	 */
	private String commentId;
	private String memberId;
	private String userName;
	private String displayName;
	private String thumbnailUrl;
	private String message;
	private String createDate;
	private boolean allowDelete;
	/**
	 * Kept on the item itself, so each comment has its own value.
	 */
	private boolean editPanelShown;

	public String getCommentId() {
		return commentId;
	}

	public void setCommentId(String commentId) {
		this.commentId = commentId;
	}

	public String getMemberId() {
		return memberId;
	}

	public void setMemberId(String memberId) {
		this.memberId = memberId;
	}

	/**
	 * userName has a setter but no getter, so this class never gives it back.
	 */
	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getThumbnailUrl() {
		return thumbnailUrl;
	}

	public void setThumbnailUrl(String thumbnailUrl) {
		this.thumbnailUrl = thumbnailUrl;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getCreateDate() {
		return createDate;
	}

	public void setCreateDate(String createDate) {
		this.createDate = createDate;
	}

	public boolean isAllowDelete() {
		return allowDelete;
	}

	public void setAllowDelete(boolean allowDelete) {
		this.allowDelete = allowDelete;
	}

	public boolean isEditPanelShown() {
		return editPanelShown;
	}

	public void setEditPanelShown(boolean editPanelShown) {
		this.editPanelShown = editPanelShown;
	}
}
