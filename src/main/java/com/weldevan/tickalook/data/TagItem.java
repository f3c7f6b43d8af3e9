/*
 * Serializable record for one tag placed on a look, holding its item, brand, color, icon, group,
 * link, screen position, orientation and whether its edit panel is shown. Apart from
 * isCorporateTag, every method just reads or writes a single field.
 */
package com.weldevan.tickalook.data;

import com.weldevan.tickalook.utils.Point;
import com.weldevan.tickalook.view.TagView;

import java.io.Serializable;

public class TagItem implements Serializable{
	
	private static final long serialVersionUID = 2536770634836963442L;
	/**
	 * Holds -1 until setItemId is called.
	 */
	private int itemId = -1;
	private String itemName;
	private int brandId;
	private String brandName;
	private String colorCode;
	private String iconFont;
	private String itemGroupName;
	private String itemLink;
	private boolean editPanelShown;
	private TagView.Orientation orientation;
	private Point tagPoint;
	/**
	 * Kept as text; isCorporateTag reads it as a number.
	 */
	private String corpMemberId;

	public TagView.Orientation getTagOrientation() {
		return orientation;
	}
	public void setTagOrientation(TagView.Orientation tagOrientation) {
		this.orientation = tagOrientation;
	}
	public int getItemId() {
		return itemId;
	}
	public void setItemId(int itemId) {
		this.itemId = itemId;
	}
	public String getItemName() {
		return itemName;
	}
	public void setItemName(String itemName) {
		this.itemName = itemName;
	}
	public int getBrandId() {
		return brandId;
	}
	public void setBrandId(int brandId) {
		this.brandId = brandId;
	}
	public String getBrandName() {
		return brandName;
	}
	public void setBrandName(String brandName) {
		this.brandName = brandName;
	}
	public String getColorCode() {
		return colorCode;
	}
	public void setColorCode(String colorCode) {
		this.colorCode = colorCode;
	}
	public String getItemGroupName() {
		return itemGroupName;
	}
	public void setItemGroupName(String itemGroupName) {
		this.itemGroupName = itemGroupName;
	}
	public String getItemLink() {
		return itemLink;
	}
	public void setItemLink(String itemLink) {
		this.itemLink = itemLink;
	}
	public String getIconFont() {
		return iconFont;
	}
	public void setIconFont(String iconFont) {
		this.iconFont = iconFont;
	}
	public Point getTagPoint() {
		return tagPoint;
	}
	public void setTagPoint(Point tagPoint) {
		this.tagPoint = tagPoint;
	}
	public boolean isEditPanelShown() {
		return editPanelShown;
	}
	public void setEditPanelShown(boolean editPanelShown) {
		this.editPanelShown = editPanelShown;
	}
	public String getCorpMemberId() {
		return corpMemberId;
	}
	public void setCorpMemberId(String corpMemberId) {
		this.corpMemberId = corpMemberId;
	}
	
	/**
	 * Parses corpMemberId as an int and returns true only when it is above zero. Null, non-numeric
	 * or out-of-range text makes parseInt throw, and the empty catch turns that into false. For
	 * example, "12" gives true, while "0", "abc" and null give false.
	 */
	public boolean isCorporateTag(){
		boolean isCorporateTag = false;
		try {
			    isCorporateTag = Integer.parseInt(corpMemberId) > 0;
		} catch (Exception e){}
		return isCorporateTag;
	}
}
