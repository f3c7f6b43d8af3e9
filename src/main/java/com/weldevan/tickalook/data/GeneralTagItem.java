package com.weldevan.tickalook.data;

import com.weldevan.tickalook.utils.GeneralUtils;

import java.io.Serializable;

public class GeneralTagItem implements Serializable {

	private static final long serialVersionUID = -7707131234267738066L;
	private String value;
	private String enStr, zhStr, cnStr;
	
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}
	/**
	 * Returns the string passed to setItemStr for the app language that AppSession keeps: zh for
	 * Traditional Chinese, cn for Simplified Chinese, en otherwise; null until setItemStr is
	 * called.
	 */
	public String getItemStr() {
		switch (AppSession.getAppLanguage(GeneralUtils.applicationContext)) {
			case LANGUAGE_TRADITIONAL_CHINESE:
				return zhStr;
			case LANGUAGE_SIMPLIFIED_CHINESE:
				return cnStr;
			default:
				return enStr;
		}
	}
    public void setItemStr(String en, String zh, String cn) {
        this.enStr = en;
        this.zhStr = zh;
        this.cnStr = cn;
    }
}
