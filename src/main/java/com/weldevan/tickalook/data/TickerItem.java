package com.weldevan.tickalook.data;

import java.io.Serializable;

/**
 * A member who ticked a look. Serializable because PostDetail holds a list of them.
 */
public class TickerItem implements Serializable {

	private static final long serialVersionUID = 3715105875267103956L;

	private String userName;
	private String displayName;
	private String memberId;
	private String sex;
	private String profilePath;

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public void setMemberId(String memberId) {
		this.memberId = memberId;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public void setProfilePath(String profilePath) {
		this.profilePath = profilePath;
	}
}
