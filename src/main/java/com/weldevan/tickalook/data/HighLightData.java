/*
 * Carries the content of one highlight screen: six sections, each a list paired with a total
 * count. Each section has one setter that stores its list and count together, plus getters for
 * each; the article section also stores a page total. Lists are kept by reference, and counts are
 * stored as given rather than taken from list size, so the two can differ.
 */
package com.weldevan.tickalook.data;

import java.io.Serializable;
import java.util.ArrayList;

public class HighLightData implements Serializable {

	/**
	 * Serializing this object also writes every list, so each element class must be serializable
	 * or writing fails with NotSerializableException.
	 */
	private static final long serialVersionUID = -1362253629223431140L;
	/**
	 * Only the article setter writes this, and it is read through getArticleTotalPage.
	 */
	private int totalPage;
	private ArrayList<ArticleDetail> articleDetail;
	private int totalArticle;

	private int totalHLParties;
	private ArrayList<HLPartiesDetail> hlPartiesDetail;
	
	private int totalHLBrand;
	private ArrayList<HLBrandDetail> hlBrandDetail;

	private int totalPopularParties;
	private ArrayList<PartiesData> partiesData;

	private int totalMostTicked;
	private ArrayList<PostItem> mostTickedLook;

	private int totalEditorsPick;
	private ArrayList<PostItem> editorsPickList;

    /**
     * Parameter order is list, total articles, total pages; swapping the two ints compiles but
     * exchanges the counts.
     */
    public void setArticleDetail(ArrayList<ArticleDetail> articleDetail, int totalArticle, int totalPage) {
        this.totalPage = totalPage;
        this.totalArticle = totalArticle;
        this.articleDetail = articleDetail;
    }
    /**
     * Before its setter runs, a section's list getter returns null and its count getter returns 0.
     */
    public ArrayList<ArticleDetail> getArticleDetail() {
        return articleDetail;
    }
    public int getArticleTotalPage() {
        return totalPage;
    }
    public int getTotalArticle() {
        return totalArticle;
    }

    public void setHLPartiesDetail(ArrayList<HLPartiesDetail> hlPartiesDetail, int totalHLParties) {
        this.totalHLParties = totalHLParties;
        this.hlPartiesDetail = hlPartiesDetail;
    }
    public ArrayList<HLPartiesDetail> getHLPartiesDetail() {
        return hlPartiesDetail;
    }
    public int getTotalHLParties() {
        return totalHLParties;
    }
    
    public void setHLBrandDetail(ArrayList<HLBrandDetail> hlBrandDetail, int totalHLBrand) {
    	this.totalHLBrand = totalHLBrand;
    	this.hlBrandDetail = hlBrandDetail;
    }
    public ArrayList<HLBrandDetail> getHLBrandDetail() {
    	return hlBrandDetail;
    }
    public int getTotalHLBrand() {
    	return totalHLBrand;
    }

    public void setPartiesData(ArrayList<PartiesData> partiesData, int totalPopularParties) {
        this.partiesData = partiesData;
        this.totalPopularParties = totalPopularParties;
    }
    public ArrayList<PartiesData> getPartiesData() {
        return partiesData;
    }
    public int getTotalPopularParties() {
        return totalPopularParties;
    }

    public void setMostTickedLook(ArrayList<PostItem> mostTickedLook, int totalMostTicked) {
        this.mostTickedLook = mostTickedLook;
        this.totalMostTicked = totalMostTicked;
    }
    public ArrayList<PostItem> getMostTickedLook() {
        return mostTickedLook;
    }
    public int getTotalMostTicked() {
        return totalMostTicked;
    }

    // Editor's Pick
    public void setEditorsPick(ArrayList<PostItem> editorsPickList, int totalEditorsPick) {
        this.editorsPickList = editorsPickList;
        this.totalEditorsPick = totalEditorsPick;
    }
    public ArrayList<PostItem> getEditorsPick() {
        return editorsPickList;
    }
    public int getTotalEditorsPick() {
        return totalEditorsPick;
    }
}
