/*
 * Data holder for a banner notification. It adds a landing path, a banner image path and a banner
 * height to the shared fields inherited from TALNotification, with plain getters and setters and
 * no logic.
 */
package com.weldevan.tickalook.notification;

public class BannerNotification extends TALNotification {
	protected String adLandingPath;
	protected String adBannerPath;
	protected float adBannerHeight;
	
	public String getAdLandingPath() {
		return adLandingPath;
	}
	public void setAdLandingPath(String adLandingPath) {
		this.adLandingPath = adLandingPath;
	}
	public String getAdBannerPath() {
		return adBannerPath;
	}
	public void setAdBannerPath(String adBannerPath) {
		this.adBannerPath = adBannerPath;
	}
	public float getAdBannerHeight() {
		return adBannerHeight;
	}
	public void setAdBannerHeight(float adBannerHeight) {
		this.adBannerHeight = adBannerHeight;
	}
}
