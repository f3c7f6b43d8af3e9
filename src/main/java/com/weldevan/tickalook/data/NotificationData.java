/*
 * Holds one notification as received: who caused it, its type and messages, and the look it points
 * to when there is one. Every field is a String. Getters exist only for displayMessage, memberId,
 * lookId, postThumbnailPath and userThumbnail.
 */
package com.weldevan.tickalook.data;

/**
 * postThumbnailPath stays null when the activity has no look.
 */
public class NotificationData {

	private String activityId;
	private String createDate;
	/**
	 * displayMessage and message are separate fields with separate setters. Only displayMessage
	 * can be read back.
	 */
	private String displayMessage;
	private String memberId;
	private String displayName;
	private String message;
	/**
	 * lookId and postThumbnailPath both describe the linked look. Each is set on its own.
	 */
	private String lookId;
	private String postThumbnailPath;
	private String sex;
	/**
	 * type has a setter only, so this class never gives it back.
	 */
	private String type;
	private String userName;
	private String userThumbnail;

	public void setActivityId(String activityId) {
		this.activityId = activityId;
	}

	public void setCreateDate(String createDate) {
		this.createDate = createDate;
	}

	public String getDisplayMessage() {
		return displayMessage;
	}

	public void setDisplayMessage(String displayMessage) {
		this.displayMessage = displayMessage;
	}

	public String getMemberId() {
		return memberId;
	}

	public void setMemberId(String memberId) {
		this.memberId = memberId;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getLookId() {
		return lookId;
	}

	public void setLookId(String lookId) {
		this.lookId = lookId;
	}

	public String getPostThumbnailPath() {
		return postThumbnailPath;
	}

	public void setPostThumbnailPath(String postThumbnailPath) {
		this.postThumbnailPath = postThumbnailPath;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserThumbnail() {
		return userThumbnail;
	}

	public void setUserThumbnail(String userThumbnail) {
		this.userThumbnail = userThumbnail;
	}
}
