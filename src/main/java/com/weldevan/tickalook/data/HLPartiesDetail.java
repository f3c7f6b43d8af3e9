/*
 * Holds one party's id, owner member id, title, description, tag, image path and date strings.
 * Getters exist only for description, imagePath, hlPartyId and title, so the other fields are set
 * but never read through this class.
 */
package com.weldevan.tickalook.data;

import java.io.Serializable;

/**
 * Serializable because ProfileDetail, PartyDetail and HighLightData hold it. Ids are ints here.
 */
public class HLPartiesDetail implements Serializable {

	private static final long serialVersionUID = -8327661242512841303L;

	/**
	 * The int fields are 0 and isActive is false until their setters are called.
	 */
	private int memberId;
	private boolean isActive;
	private String createDate;
	private String description;
	/**
	 * The dates are kept as the strings received. Nothing here parses them or checks that endDate
	 * follows startDate.
	 */
	private String endDate;
	private String startDate;
	private String updateDate;
	private String imagePath;
	/**
	 * Read and written through getHLPartyId and setHLPartyId, which are capitalised differently
	 * from the field.
	 */
	private int hlPartyId;
	private String title;
	private String tag;

	public void setMemberId(int memberId) {
		this.memberId = memberId;
	}

	public void setIsActive(boolean isActive) {
		this.isActive = isActive;
	}

	public void setCreateDate(String createDate) {
		this.createDate = createDate;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}

	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}

	public void setUpdateDate(String updateDate) {
		this.updateDate = updateDate;
	}

	public String getImagePath() {
		return imagePath;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public int getHLPartyId() {
		return hlPartyId;
	}

	public void setHLPartyId(int hlPartyId) {
		this.hlPartyId = hlPartyId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}
}
