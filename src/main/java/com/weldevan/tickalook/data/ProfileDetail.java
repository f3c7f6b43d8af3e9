/*
 * Serializable aggregate of a member's profile: member info plus lists of parties, ticked looks,
 * own looks, followings and followers. Each list is set together with its total count through a
 * two-argument setter, so list and count are always replaced as a pair. Only memberInfo has a
 * plain one-argument setter.
 */
package com.weldevan.tickalook.data;

import java.io.Serializable;
import java.util.ArrayList;

public class ProfileDetail implements Serializable {

	/**
	 * A fixed serialVersionUID lets earlier serialized profiles be read back, provided field
	 * changes stay compatible.
	 */
	private static final long serialVersionUID = -5621563330774422836L;
	
	private TALMember memberInfo;
	
	private ArrayList<HLPartiesDetail> partiesArr;
	
	private ArrayList<PostItem> tickedArr;
	
	private ArrayList<PostItem> looksArr;
	
	/**
	 * Serialized data is keyed by these field names (followingsArr, followersArr), not by the
	 * getFollowingArr and getFollowerArr accessor names.
	 */
	private ArrayList<FollowDetail> followingsArr;
	
	private ArrayList<FollowDetail> followersArr;
	
	/**
	 * Totals are stored as passed, not computed from list sizes, and stay 0 until the matching
	 * setter runs. Lists stay null until then.
	 */
	private int totalParties;
	
	private int totalTickedLook;
	
	private int totalLook;
	
	private int totalFollowing;
	
	private int totalFollower;
	
	/**
	 * The list and its total arrive together, so a caller cannot update one without supplying the
	 * other.
	 */
	public void setPartiesArr(ArrayList<HLPartiesDetail> partiesArr, int totalParties) {
		this.partiesArr = partiesArr;
		this.totalParties = totalParties;
	}
	
	public ArrayList<HLPartiesDetail> getPartiesArr() {
		return this.partiesArr;
	}
	
	public int getTotalParties() {
		return this.totalParties;
	}
	
	public ArrayList<PostItem> getTickedArr() {
		return tickedArr;
	}

	public int getTotalTickedLook() {
		return totalTickedLook;
	}

	public void setTickedArr(ArrayList<PostItem> tickedArr, int totalTickedLook) {
		this.tickedArr = tickedArr;
		this.totalTickedLook = totalTickedLook;
	}

	public ArrayList<PostItem> getLooksArr() {
		return looksArr;
	}
	
	public int getTotalLook() {
		return totalLook;
	}

	public void setLooksArr(ArrayList<PostItem> looksArr, int totalLook) {
		this.looksArr = looksArr;
		this.totalLook = totalLook;
	}

	public ArrayList<FollowDetail> getFollowingArr() {
		return followingsArr;
	}
	
	public int getTotalFollowing() {
		return totalFollowing;
	}

	public void setFollowingArr(ArrayList<FollowDetail> followingArr, int totalFollowing) {
		this.followingsArr = followingArr;
		this.totalFollowing = totalFollowing;
	}
	
	public ArrayList<FollowDetail> getFollowerArr() {
		return followersArr;
	}
	
	public int getTotalFollower() {
		return totalFollower;
	}

	public void setFollowerArr(ArrayList<FollowDetail> followerArr, int totalFollower) {
		this.followersArr = followerArr;
		this.totalFollower = totalFollower;
	}
	
	public TALMember getMemberInfo() {
		return memberInfo;
	}

	public void setMemberInfo(TALMember memberInfo) {
		this.memberInfo = memberInfo;
	}
}
