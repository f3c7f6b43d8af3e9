/*
 * Holds one member's row in a ranking: the id, thumbnail, names, sex, three counts, rank, score
 * and a followed flag. userName, sex and noOfFollower have setters but no getters.
 */
package com.weldevan.tickalook.data;

/**
 * Counts, rank and score are kept as the strings received.
 */
public class MemberRankingData {

	private String memberId;
	private String userThumbnailPath;
	private String displayName;
	private String userName;
	private String sex;
	private String noOfFollower;
	private String noOfLook;
	private String noOfTickEarn;
	/**
	 * rank and score are strings, so sorting by them compares text unless they are parsed first.
	 * For example, "10" sorts before "9".
	 */
	private String rank;
	private String score;
	/**
	 * This is false until setFollowed is called. It changes only this object.
	 */
	private boolean followed;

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

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public void setNoOfFollower(String noOfFollower) {
		this.noOfFollower = noOfFollower;
	}

	public String getNoOfLook() {
		return noOfLook;
	}

	public void setNoOfLook(String noOfLook) {
		this.noOfLook = noOfLook;
	}

	public String getNoOfTickEarn() {
		return noOfTickEarn;
	}

	public void setNoOfTickEarn(String noOfTickEarn) {
		this.noOfTickEarn = noOfTickEarn;
	}

	public String getRank() {
		return rank;
	}

	public void setRank(String rank) {
		this.rank = rank;
	}

	public String getScore() {
		return score;
	}

	public void setScore(String score) {
		this.score = score;
	}

	public boolean isFollowed() {
		return followed;
	}

	public void setFollowed(boolean followed) {
		this.followed = followed;
	}
}
