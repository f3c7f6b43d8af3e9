/*
 * Serializable bean for one posted look. It holds identifiers, title, image paths, location,
 * counters, poster details, an optional nested PostDetail and the identifiers stored as next and
 * previous looks. Every field is a plain property with a getter and setter, except isFeatured,
 * which derives a flag from featureId. Latitude, longitude and update time are kept as strings, so
 * nothing here parses or validates them.
 */
package com.weldevan.tickalook.data;

import java.io.Serializable;

public class PostItem implements Serializable {

	/**
	 * A fixed serialVersionUID keeps earlier serialized instances readable, as long as field
	 * changes stay serialization-compatible.
	 */
	private static final long serialVersionUID = 1692415604319369195L;

	private String lookId;
	
	private String title;
	
	private String postThumbnailPath;
	
	private String updateTime;
	
	private String latitude;
	
	private String longitude;
	
	private int viewCount;
	
	private int tickCount;
	
	private int commentCount;
	
	private String displayName;
	
	private String userName;
	
	private String memberId;
	
	private String userThumbnailPath;
	
	private String fullThumbnailPath;
	
	private String memberType;
	
	/**
	 * Java serialization keys the stored value by this field name, MemberTypeImagePath, not by the
	 * accessor names. Renaming the field stops older serialized data from filling it.
	 */
	private String MemberTypeImagePath;
	
	private String featureId;
	
	/**
	 * Serialized along with the post, so a non-null PostDetail must itself be serializable or
	 * writing the object throws NotSerializableException.
	 */
	private PostDetail postDetail;

	private String sex;
	
	private boolean allowDelete;
	
	private String nextLookId;
	
	private String prevLookId;
	
	/**
	 * Leaves every field at its default: null for strings and objects, 0 for counters, false for
	 * allowDelete.
	 */
	public PostItem() {
		
	}

	public String getPrevLookId() {
		return prevLookId;
	}

	public void setPrevLookId(String prevLookId) {
		this.prevLookId = prevLookId;
	}

	public String getNextLookId() {
		return nextLookId;
	}

	public void setNextLookId(String nextLookId) {
		this.nextLookId = nextLookId;
	}
	
	public boolean isAllowDelete() {
		return allowDelete;
	}

	public void setAllowDelete(boolean allowDelete) {
		this.allowDelete = allowDelete;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public String getLookId() {
		return lookId;
	}

	public void setLookId(String lookId) {
		this.lookId = lookId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getPostThumbnailPath() {
		return postThumbnailPath;
	}

	public void setPostThumbnailPath(String postThumbnailPath) {
		this.postThumbnailPath = postThumbnailPath;
	}

	public String getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}

	public String getLatitude() {
		return latitude;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public String getLongitude() {
		return longitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	public int getViewCount() {
		return viewCount;
	}

	public void setViewCount(int viewCount) {
		this.viewCount = viewCount;
	}

	public int getTickCount() {
		return tickCount;
	}

	public void setTickCount(int tickCount) {
		this.tickCount = tickCount;
	}

	public int getCommentCount() {
		return commentCount;
	}

	public void setCommentCount(int commentCount) {
		this.commentCount = commentCount;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getMemberId() {
		return memberId;
	}

	public void setMemberId(String memberId) {
		this.memberId = memberId;
	}

	public String getUserThumbnailPath() {
		return userThumbnailPath;
	}

	public void setUserThumbnailPath(String userThumbnailPath) {
		this.userThumbnailPath = userThumbnailPath;
	}

	public String getFullThumbnailPath() {
		return fullThumbnailPath;
	}

	public void setFullThumbnailPath(String fullThumbnailPath) {
		this.fullThumbnailPath = fullThumbnailPath;
	}

	public String getMemberType() {
		return memberType;
	}

	public void setMemberType(String memberType) {
		this.memberType = memberType;
	}

	public String getMemberTypeImagePath() {
		return MemberTypeImagePath;
	}

	public void setMemberTypeImagePath(String memberTypeImagePath) {
		this.MemberTypeImagePath = memberTypeImagePath;
	}

	public PostDetail getPostDetail() {
		return postDetail;
	}

	public void setPostDetail(PostDetail postDetail) {
		this.postDetail = postDetail;
	}
	
	public boolean isFeatured() {
		boolean isFeatured = false;
		try {
			// Any featureId that parses to a positive integer counts as featured. "3" gives true,
			// while "0", a negative number, null or non-numeric text give false, because the parse
			// exception is swallowed and the flag stays false.
			if(Integer.parseInt(featureId) > 0)
				isFeatured = true;
		} catch(Exception e) {
			
		}
		return isFeatured;
	}

	public String getFeatureId() {
		return featureId;
	}

	public void setFeatureId(String featureId) {
		this.featureId = featureId;
	}
	
	
	
}
