package com.weldevan.tickalook.data;

/**
 * Settings entry from the app config; value holds the platform value when one was asked for.
 */
public class AppConfigData {

	private String name;
	private String source;
	private String updateDate;
	private String value;

	public void setName(String name) {
		this.name = name;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getUpdateDate() {
		return updateDate;
	}

	public void setUpdateDate(String updateDate) {
		this.updateDate = updateDate;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
