/*
 * Base notification record holding the fields that all notification kinds share, with one getter
 * and setter per field and no validation or derived values. The kind is kept in a Type field
 * separate from the class, so a plain TALNotification can carry any Type. Nothing here ties a
 * constant such as NotificationTypeBanner to the BannerNotification subclass. Subclasses only add
 * their own fields and accessors on top of these.
 */
package com.weldevan.tickalook.notification;

public class TALNotification {
	/**
	 * Ordinals follow declaration order, so inserting a constant in the middle shifts the ordinal
	 * of each constant after it; anything stored or compared by ordinal would change.
	 */
	public enum Type {
		NotificationTypeFollow, 
		NotificationTypePostLook, 
		NotificationTypeTickLook, 
		NotificationTypePromotion, 
		NotificationTypeBanner, 
		NotificationTypeNewLookDeletedByAdmin, 
		NotificationTypeNewComment,
		NotificationTypeWeb,
	};

	/**
	 * Null until setType is called, since no default is assigned and no constructor sets it.
	 */
	protected Type type;
	protected String userThumbnailUrl;
	protected String postUsername;
	protected String postUserId;
	protected String postUserType;
	protected String displayName;
	protected String description;
	protected String postThumbnailUrl;
	/**
	 * Kept as a raw String; no parsing or format check happens here.
	 */
	protected String postTime;
	protected String postTopic;
	protected String lookId;
	/**
	 * Defaults to false. The accessor pair is isNew() and setNew(boolean), following the JavaBeans
	 * naming for booleans rather than setIsNew.
	 */
	protected boolean isNew;
	protected String html;
	/**
	 * Defaults to 0f and is stored as given, with no range check.
	 */
	protected float height;

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getUserThumbnailUrl() {
		return userThumbnailUrl;
	}

	public void setUserThumbnailUrl(String userThumbnailUrl) {
		this.userThumbnailUrl = userThumbnailUrl;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getPostThumbnailUrl() {
		return postThumbnailUrl;
	}

	public void setPostThumbnailUrl(String postThumbnailUrl) {
		this.postThumbnailUrl = postThumbnailUrl;
	}

	public String getPostTime() {
		return postTime;
	}

	public void setPostTime(String postTime) {
		this.postTime = postTime;
	}

	public String getPostTopic() {
		return postTopic;
	}

	public void setPostTopic(String postTopic) {
		this.postTopic = postTopic;
	}

	public String getPostUsername() {
		return postUsername;
	}

	public void setPostUsername(String postUsername) {
		this.postUsername = postUsername;
	}

	public String getLookId() {
		return lookId;
	}

	public void setLookId(String lookId) {
		this.lookId = lookId;
	}

	public boolean isNew() {
		return isNew;
	}

	public void setNew(boolean isNew) {
		this.isNew = isNew;
	}
	
	public float getHeight() {
		return height;
	}

	public void setHeight(float height) {
		this.height = height;
	}

	public String getHtml() {
		return html;
	}

	public void setHtml(String html) {
		this.html = html;
	}
	
	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}

	public String getPostUserId() {
		return postUserId;
	}

	public void setPostUserId(String postUserId) {
		this.postUserId = postUserId;
	}

	public String getPostUserType() {
		return postUserType;
	}

	public void setPostUserType(String postUserType) {
		this.postUserType = postUserType;
	}

	

}
