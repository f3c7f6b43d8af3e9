package com.weldevan.tickalook;

import android.app.Activity;
import android.text.TextUtils;

import com.weldevan.tickalook.data.PostItem;
import com.weldevan.tickalook.utils.ActivityUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class SchemaManager {

	public static final String URL_SCHEMA_BRAND_PAGE =				"brandpage";
	public static final String URL_SCHEMA_BRAND_PAGE_LOOKS_POSTED =	"bplooksposted";
	public static final String URL_SCHEMA_BRAND_PAGE_LOOKS_TAGGED =	"bplookstagged";
	public static final String URL_SCHEMA_BRAND_FEATURE =			"bpfeature";
	public static final String URL_SCHEMA_VIEWALOOK =				"viewalook";
	
	public static final String URL_SCHEMA_DISCOVER =				"discover";
	public static final String URL_SCHEMA_CAMERA =					"camera";
	public static final String URL_SCHEMA_NOTIFICATION =			"notification";
	public static final String URL_SCHEMA_SELF_PROFILE =			"profile";
	
	public static final String URL_SCHEMA_LOOK =					"look";
	public static final String URL_SCHEMA_USER =					"user";
	public static final String URL_SCHEMA_SEARCH =					"search";
	
	public static final String SCHEMA_HEADER =						"tickalook://";
	
	private String schemaMemberId;
	private String schemaLookId;
	private String textToSearch;
	
	private String urlSchema;
	private String fullUrl;
	
	private SchemaManager() {}
	
	/**
	 * The instance is built when SingletonHolder first loads, which is on the first call here.
	 */
	public static SchemaManager sharedInstance() {
		return SingletonHolder.INSTANCE;
	}
	
	public boolean processSchema(String urlStr) {
		// A null, empty or foreign link returns false and leaves the values stored by the last
		// link unchanged.
		boolean isProcessable = false;
		if (TextUtils.isEmpty(urlStr) == false &&
				urlStr.startsWith(SCHEMA_HEADER) == true) {
			isProcessable = true;
			
			fullUrl = urlStr;
			
			int endUrlSchemaIndex = urlStr.indexOf("?", SCHEMA_HEADER.length());
			if (endUrlSchemaIndex == -1) { endUrlSchemaIndex = urlStr.length(); }
			
			urlSchema = urlStr.substring(SCHEMA_HEADER.length(), endUrlSchemaIndex);

			// Only the part after the first "?" is read as the query; further "?" sections are
			// ignored.
			String[] tmpArr = urlStr.split("\\?");
			
			String[] paramListArr;
			HashMap<String, String> paramList = new HashMap<String, String>();
			if (tmpArr.length > 1) {
				tmpArr = tmpArr[1].split("&");
				for (String eachParam : tmpArr) {
					paramListArr = eachParam.split("=");
					// A pair without a value, such as "a=", is dropped, and "a=b=c" keeps "b". For
					// a repeated key, the later value wins.
					if (paramListArr.length > 1) {
						paramList.put(paramListArr[0], paramListArr[1]);
					}
				}
			}
			
			// An absent parameter becomes "" rather than null, so the isEmpty checks in
			// dispatchSchema treat absent and empty alike. Values are taken as they are, with no
			// URL decoding.
			schemaLookId = paramList.get("l") != null ? paramList.get("l") : "";
			
			schemaMemberId = paramList.get("m") != null ? paramList.get("m") : "";
			
			textToSearch = paramList.get("t") != null ? paramList.get("t") : "";
		}
		
		return isProcessable;
	}
	
	public void dispatchSchema(Activity activity) {
		if (TextUtils.isEmpty(urlSchema) == false) {
			if (urlSchema.equals(URL_SCHEMA_BRAND_PAGE)) {				/** BRAND PAGE INFO **/
				if (TextUtils.isEmpty(schemaMemberId) == false) {
				}
			} else if (urlSchema.equals(URL_SCHEMA_BRAND_PAGE_LOOKS_POSTED)) {/** BRAND PAGE LOOKS POSTED **/
				if (TextUtils.isEmpty(schemaMemberId) == false) {
				}
			} else if (urlSchema.equals(URL_SCHEMA_BRAND_PAGE_LOOKS_TAGGED)) {/** BRAND PAGE LOOKS TAGGED **/
				if (TextUtils.isEmpty(schemaMemberId) == false) {
				}
			} else if (urlSchema.equals(URL_SCHEMA_BRAND_FEATURE)) {/** BRAND PAGE FEATURE **/
				if (TextUtils.isEmpty(schemaMemberId) == false) {
				}
			} else {
				// Returning after the hand-off stops any further routing on this activity.
				if (activity instanceof HomeActivity == false) {
					ActivityUtils.processSchemaAtHome(activity, fullUrl);
					return;
				} else if (urlSchema.equals(URL_SCHEMA_VIEWALOOK) || urlSchema.equals(URL_SCHEMA_DISCOVER) || urlSchema.equals(URL_SCHEMA_CAMERA) ||
						urlSchema.equals(URL_SCHEMA_NOTIFICATION) || urlSchema.equals(URL_SCHEMA_SELF_PROFILE)) {
					
				} else if (urlSchema.equals(URL_SCHEMA_LOOK)) { 		/** LOOK DETAIL **/
					if (TextUtils.isEmpty(schemaLookId) == false) {
						PostItem postObj = new PostItem();
						postObj.setLookId(schemaLookId);
						postObj.setMemberId("");
						ArrayList<PostItem> postArr = new ArrayList<PostItem>();
						postArr.add(postObj);
					}
				} else if (urlSchema.equals(URL_SCHEMA_USER)) {			/** USER **/
					if (TextUtils.isEmpty(schemaMemberId) == false) {
					}
				} else if (urlSchema.equals(URL_SCHEMA_SEARCH)) {		/** SEARCH **/
					if (TextUtils.isEmpty(textToSearch) == false) {
						// A search path opens search only when it carries a non-empty t value.
						ActivityUtils.goToSearch(activity, textToSearch);
					}
				} 
			}
		}
	}
	
	private static class SingletonHolder {
		public final static SchemaManager INSTANCE = new SchemaManager();
	}
}
