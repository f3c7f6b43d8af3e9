/*
 * Holds a brand member's id, names, profile image path and sex. Only memberId and profilePath can
 * be read back; the other fields have setters only.
 */
package com.weldevan.tickalook.data;

import java.io.Serializable;

/**
 * Serializable because HighLightData holds it. Here memberId is an int, unlike the String ids elsewhere.
 */
public class HLBrandDetail implements Serializable {

	private static final long serialVersionUID = 929154239749101590L;

	/**
	 * This is 0 until setMemberId is called.
	 */
	private int memberId;
	private String displayName;
	private String userName;
	private String profilePath;
	private String sex;

	public int getMemberId() {
		return memberId;
	}

	public void setMemberId(int memberId) {
		this.memberId = memberId;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getProfilePath() {
		return profilePath;
	}

	public void setProfilePath(String profilePath) {
		this.profilePath = profilePath;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}
}
