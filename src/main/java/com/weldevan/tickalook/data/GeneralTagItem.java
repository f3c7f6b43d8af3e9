package com.weldevan.tickalook.data;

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
	 * Returns only the first (English) string passed to setItemStr; null until setItemStr is
	 * called.
	 */
	public String getItemStr() {
		return enStr;
	}
    public void setItemStr(String en, String zh, String cn) {
        this.enStr = en;
        this.zhStr = zh;
        this.cnStr = cn;
    }
}
