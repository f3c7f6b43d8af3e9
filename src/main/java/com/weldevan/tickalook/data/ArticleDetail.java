/*
 * Holds one article as plain fields filled through setters. Only imagePath, title and articleLink
 * have getters, so those three are the only fields the rest of the app can read back through this
 * class.
 */
package com.weldevan.tickalook.data;

import java.io.Serializable;

/**
 * Serializable because HighLightData holds it. articleLink is the page opened for the article.
 */
public class ArticleDetail implements Serializable {

	/**
	 * Fixed serial id. Java serialization checks it when a stored form is read back, so it must
	 * stay the same for old forms to load.
	 */
	private static final long serialVersionUID = 6859591448410459671L;

	/**
	 * articleId is 0 and isActive is false until their setters are called.
	 */
	private int articleId;
	private boolean isActive;
	private String createDate;
	private String imagePath;
	private String lastUpdate;
	private String lastUpdateBy;
	private String photographer;
	private String postDate;
	private String reporter;
	private String subTitle;
	private String title;
	/**
	 * Read back through getArticleLink.
	 */
	private String articleLink;

	public void setArticleId(int articleId) {
		this.articleId = articleId;
	}

	public void setIsActive(boolean isActive) {
		this.isActive = isActive;
	}

	public void setCreateDate(String createDate) {
		this.createDate = createDate;
	}

	public String getImagePath() {
		return imagePath;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public void setLastUpdate(String lastUpdate) {
		this.lastUpdate = lastUpdate;
	}

	public void setLastUpdateBy(String lastUpdateBy) {
		this.lastUpdateBy = lastUpdateBy;
	}

	public void setPhotographer(String photographer) {
		this.photographer = photographer;
	}

	public void setPostDate(String postDate) {
		this.postDate = postDate;
	}

	public void setReporter(String reporter) {
		this.reporter = reporter;
	}

	public void setSubTitle(String subTitle) {
		this.subTitle = subTitle;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getArticleLink() {
		return articleLink;
	}

	public void setArticleLink(String articleLink) {
		this.articleLink = articleLink;
	}
}
