/*
 * Holds one member's profile: the id and type, e-mail, names, image paths with the big image's
 * pixel size, personal details, web links, counts and boolean settings. Most fields have a
 * matching getter and setter. userName, allowComment and showNewNotify have setters only. The two
 * share settings are read through toPostLook() and toTickLook(), which have no is or get prefix.
 * allowComment is written through setIsAllowComment.
 */
package com.weldevan.tickalook.data;

import java.io.Serializable;

/**
 * Serializable: it travels as an Intent extra. toPostLook and toTickLook are the share settings.
 */
public class TALMember implements Serializable {

	private static final long serialVersionUID = 712458562577191425L;

	private String memberId;
	private String memberType;
	private String bigImagePath;
	/**
	 * bigImageWidth and bigImageHeight are ints that sit next to bigImagePath. Both are 0 until
	 * set.
	 */
	private int bigImageWidth;
	private int bigImageHeight;
	private String email;
	private String userName;
	private String userThumbnail;
	private String displayName;
	private String description;
	/**
	 * age and yearOfBirth are separate strings. Nothing here works one out from the other.
	 */
	private String age;
	private String blogUrl;
	private String weiboUrl;
	private String twitterUrl;
	private String country;
	private String profileUrl;
	private String occupation;
	private String sex;
	private String yearOfBirth;
	private String zodiac;
	/**
	 * The counts are ints here, unlike the string counts of MemberRankingData.
	 */
	private int numOfLook;
	private int numOfTick;
	private int numOfFollower;
	/**
	 * The booleans are false until set. A member built without calling those setters is not
	 * followed and has every setting off.
	 */
	private boolean followed;
	private boolean toPostLook;
	/**
	 * Written only through setIsAllowComment. It has no getter.
	 */
	private boolean allowComment;
	private boolean toTickLook;
	/**
	 * Has a setter only, so this class never gives it back.
	 */
	private boolean showNewNotify;
	private boolean allowEditPass;

	public String getMemberId() {
		return memberId;
	}

	public void setMemberId(String memberId) {
		this.memberId = memberId;
	}

	public String getMemberType() {
		return memberType;
	}

	public void setMemberType(String memberType) {
		this.memberType = memberType;
	}

	public String getBigImagePath() {
		return bigImagePath;
	}

	public void setBigImagePath(String bigImagePath) {
		this.bigImagePath = bigImagePath;
	}

	public int getBigImageWidth() {
		return bigImageWidth;
	}

	public void setBigImageWidth(int bigImageWidth) {
		this.bigImageWidth = bigImageWidth;
	}

	public int getBigImageHeight() {
		return bigImageHeight;
	}

	public void setBigImageHeight(int bigImageHeight) {
		this.bigImageHeight = bigImageHeight;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	/**
	 * userName has no getter in this class.
	 */
	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserThumbnail() {
		return userThumbnail;
	}

	public void setUserThumbnail(String userThumbnail) {
		this.userThumbnail = userThumbnail;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getAge() {
		return age;
	}

	public void setAge(String age) {
		this.age = age;
	}

	public String getBlogUrl() {
		return blogUrl;
	}

	public void setBlogUrl(String blogUrl) {
		this.blogUrl = blogUrl;
	}

	public String getWeiboUrl() {
		return weiboUrl;
	}

	public void setWeiboUrl(String weiboUrl) {
		this.weiboUrl = weiboUrl;
	}

	public String getTwitterUrl() {
		return twitterUrl;
	}

	public void setTwitterUrl(String twitterUrl) {
		this.twitterUrl = twitterUrl;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getProfileUrl() {
		return profileUrl;
	}

	public void setProfileUrl(String profileUrl) {
		this.profileUrl = profileUrl;
	}

	public String getOccupation() {
		return occupation;
	}

	public void setOccupation(String occupation) {
		this.occupation = occupation;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public String getYearOfBirth() {
		return yearOfBirth;
	}

	public void setYearOfBirth(String yearOfBirth) {
		this.yearOfBirth = yearOfBirth;
	}

	public String getZodiac() {
		return zodiac;
	}

	public void setZodiac(String zodiac) {
		this.zodiac = zodiac;
	}

	public int getNumOfLook() {
		return numOfLook;
	}

	public void setNumOfLook(int numOfLook) {
		this.numOfLook = numOfLook;
	}

	public int getNumOfTick() {
		return numOfTick;
	}

	public void setNumOfTick(int numOfTick) {
		this.numOfTick = numOfTick;
	}

	public int getNumOfFollower() {
		return numOfFollower;
	}

	public void setNumOfFollower(int numOfFollower) {
		this.numOfFollower = numOfFollower;
	}

	public boolean isFollowed() {
		return followed;
	}

	public void setFollowed(boolean followed) {
		this.followed = followed;
	}

	/**
	 * The getter is named after the field. There is no isToPostLook method.
	 */
	public boolean toPostLook() {
		return toPostLook;
	}

	public void setToPostLook(boolean toPostLook) {
		this.toPostLook = toPostLook;
	}

	/**
	 * The method name has an Is prefix that the field name lacks.
	 */
	public void setIsAllowComment(boolean allowComment) {
		this.allowComment = allowComment;
	}

	/**
	 * Like toPostLook, this getter has no is prefix.
	 */
	public boolean toTickLook() {
		return toTickLook;
	}

	public void setToTickLook(boolean toTickLook) {
		this.toTickLook = toTickLook;
	}

	public void setShowNewNotify(boolean showNewNotify) {
		this.showNewNotify = showNewNotify;
	}

	/**
	 * This is false until setAllowEditPass is called.
	 */
	public boolean isAllowEditPass() {
		return allowEditPass;
	}

	public void setAllowEditPass(boolean allowEditPass) {
		this.allowEditPass = allowEditPass;
	}
}
