/*
 * Data holder for a promotion notification that adds ad text and a landing path to the inherited
 * TALNotification fields. Its adLandingPath is declared separately from BannerNotification's.
 */
package com.weldevan.tickalook.notification;

public class PromotionNotification extends TALNotification {
	protected String adLandingPath;
	protected String adContent;
	
	public String getAdContent() {
		return adContent;
	}
	public void setAdContent(String adContent) {
		this.adContent = adContent;
	}
	
	public String getAdLandingPath() {
		return adLandingPath;
	}
	public void setAdLandingPath(String adLandingPath) {
		this.adLandingPath = adLandingPath;
	}
}
