/*
 * Holds the settings of one banner entry (ids, key, type, size, row, category and an enabled flag)
 * as plain getters and setters, and orders banners by row so a list of them can be sorted into row
 * order.
 */
package com.weldevan.tickalook.data;

public class DFPBannerData implements Comparable<DFPBannerData> {
    private String bannerId;
    private String bannerKey;
    private String bannerType;
    private float bannerWidth;
    private float bannerHeight;
    private int row;
    private boolean isEnable;
    private String bannerCatType;

    public String getBannerId() {
        return bannerId;
    }

    public void setBannerId(String bannerId) {
        this.bannerId = bannerId;
    }

    public String getBannerKey() {
        return bannerKey;
    }

    public void setBannerKey(String bannerKey) {
        this.bannerKey = bannerKey;
    }

    public String getBannerType() {
        return bannerType;
    }

    public void setBannerType(String bannerType) {
        this.bannerType = bannerType;
    }

    public float getBannerWidth() {
        return bannerWidth;
    }

    public void setBannerWidth(float bannerWidth) {
        this.bannerWidth = bannerWidth;
    }

    public float getBannerHeight() {
        return bannerHeight;
    }

    public void setBannerHeight(float bannerHeight) {
        this.bannerHeight = bannerHeight;
    }

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public boolean isEnable() {
        return isEnable;
    }

    public void setEnable(boolean isEnable) {
        this.isEnable = isEnable;
    }

    public String getBannerCatType() {
        return bannerCatType;
    }

    public void setBannerCatType(String bannerCatType) {
        this.bannerCatType = bannerCatType;
    }

    /**
     * Orders ascending by row only; other fields do not affect the result, so two banners in the
     * same row compare equal. For example, rows 4 and 2 give 1, which puts row 2 first. Comparing
     * with < and > instead of subtracting rows keeps extreme values such as Integer.MIN_VALUE from
     * overflowing.
     */
    @Override
    public int compareTo(DFPBannerData anotherDFPBannerData) {
        if (row < anotherDFPBannerData.row) {
            return -1;
        }

        if (row > anotherDFPBannerData.row) {
            return 1;
        }

        return 0;
    }
}
