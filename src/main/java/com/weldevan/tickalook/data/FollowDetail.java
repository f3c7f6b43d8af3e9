/*
 * Holds one member's profile summary for a follow listing: identity, display fields, three
 * counters and whether the member is followed. It is a plain serializable holder whose setters
 * store values as given and whose getters return them; every field stays null, or false for the
 * flag, until set.
 */
package com.weldevan.tickalook.data;

import java.io.Serializable;

public class FollowDetail implements Serializable {

    /**
     * Fixed version ID so serialized instances stay readable after compatible field changes to
     * this class.
     */
    private static final long serialVersionUID = -2810952535739041563L;
    private boolean isFollowed;
    /**
     * The three num fields are kept as text, so nothing here parses them or checks that they hold
     * numbers.
     */
    private String memberId, numOfFollower, numOfLook, numOfTick, 
                    userName, displayName, sex, profilePath;
    
    public String getMemberId() {
        return memberId;
    }
    public void setMemberId(String memberId) {
        this.memberId = memberId;
    }
    public String getUserName() {
        return userName;
    }
    public void setUserName(String userName) {
        this.userName = userName;
    }
    public String getDisplayName() {
        return displayName;
    }
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
    public String getProfilePath() {
        return profilePath;
    }
    public void setProfilePath(String profilePath) {
        this.profilePath = profilePath;
    }
    public String getSex() {
        return sex;
    }
    public void setSex(String sex) {
        this.sex = sex;
    }
    public String getNumOfFollower() {
        return numOfFollower;
    }
    public void setNumOfFollower(String numOfFollower) {
        this.numOfFollower = numOfFollower;
    }
    public String getNumOfLook() {
        return numOfLook;
    }
    public void setNumOfLook(String numOfLook) {
        this.numOfLook = numOfLook;
    }
    public String getNumOfTick() {
        return numOfTick;
    }
    public void setNumOfTick(String numOfTick) {
        this.numOfTick = numOfTick;
    }
    public boolean isFollowed() {
        return isFollowed;
    }
    public void setFollowed(boolean isFollowed) {
        this.isFollowed = isFollowed;
    }
}
