/*
 * Serializable holder for one party's details, a list of looks and a total look count, each set
 * independently through plain setters.
 */
package com.weldevan.tickalook.data;

import java.io.Serializable;
import java.util.ArrayList;

public class PartyDetail implements Serializable {

	private static final long serialVersionUID = 6011261605047650723L;

	private HLPartiesDetail partiesDetail;
	
	private ArrayList<PostItem> lookList;
	
	/**
	 * Not derived from lookList's size; callers set it separately.
	 */
	private int totalLook;
	
	public void setPartiesDetail(HLPartiesDetail partiesDetail) {
		this.partiesDetail = partiesDetail;
	}
	
	public HLPartiesDetail getPartiesDetail() {
		return this.partiesDetail;
	}
	
	public void setLookList(ArrayList<PostItem> lookList) {
		this.lookList = lookList;
	}
	
	public ArrayList<PostItem> getLookList() {
		return lookList;
	}

	public void setTotalLook(int totalLook) {
		this.totalLook = totalLook;
	}

	public int getTotalLook() {
		return totalLook;
	}
}
