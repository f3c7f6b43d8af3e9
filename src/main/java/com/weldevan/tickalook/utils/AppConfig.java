/*
 * Compile-time switches and size constants, plus screen-dependent sizes computed once when the
 * class is first initialised, using GeneralUtils for dip conversion and screen size.
 */
package com.weldevan.tickalook.utils;

public class AppConfig {
	/**
	 * These are static final constants, so they are inlined into callers at compile time; changing
	 * one needs those callers recompiled.
	 */
	public static final boolean IS_DEBUG_MODE = true;
	public static final boolean SKIP_FB_AUTO_REG = true;
	public static final boolean IS_ENABLE_FLASH_LIGHT = true;
	public static final boolean IS_AUTO_LOGIN = true;
	
	public static final String UPDATE_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
	
	public static final int BRAND_IMAGE_WIDTH = 186;
	public static final int TOP_PARTIES_IMAGE_WIDTH = 960;
	public static final int TOP_PARTIES_IMAGE_HEIGHT = 538;
	
	//image size
	public static final int UPLOAD_IMAGE_MAX_WIDTH = 1200;
	public static final int UPLOAD_IMAGE_COMPRESS = 90;
	public static final int TAKE_PHOTO_IMAGE_COMPRESS = 100;
	
	//image height to width ratio
	public static final float HEIGHT_TO_WIDTH_RATIO = 1.4f;
	public static final int FULL_LOOK_IMAGE_WIDTH = 625;
	/**
	 * Derived from the ratio: 1.4f * 625 evaluates to 875.0, so the cast gives 875.
	 */
	public static final int FULL_LOOK_IMAGE_HEIGHT = (int) (HEIGHT_TO_WIDTH_RATIO * FULL_LOOK_IMAGE_WIDTH);
	public static final int ARTICLE_IMAGE_WIDTH = 725;
	public static final int ARTICLE_IMAGE_HEIGHT = 520;
	
	public static final int WALL_POST_FETCH_SIZE = 12;
	public static final int SEARCH_POST_FETCH_SIZE = 200;
	
	public static final int[] PROFILE_IMAGE_UPLOAD_SIZE = {186, 186};
	/**
	 * Calls GeneralUtils during class initialisation. The first access to any AppConfig field runs
	 * this conversion, and an exception here surfaces as ExceptionInInitializerError.
	 */
	public static final int[] PROFILE_IMAGE_CAPTURE_SIZE = {	GeneralUtils.convertDipToPixels(258),
																GeneralUtils.convertDipToPixels(258)		};
	
	public static final int POST_DETAIL_LOOK_IMAGE_WIDTH;
	public static final int POST_DETAIL_LOOK_IMAGE_HEIGHT;
	
	static {
		// Runs after the field initialisers above, in textual order. The width is the screen width
		// minus 20dp, and the height applies the 1.4 ratio. For example, on a 1080px-wide screen
		// where 20dp is 60px, the width is 1020 and the height is 1428.
		int IMAGE_PADDING = GeneralUtils.convertDipToPixels(20);
		POST_DETAIL_LOOK_IMAGE_WIDTH = GeneralUtils.getScreenSize()[0] - IMAGE_PADDING;
		POST_DETAIL_LOOK_IMAGE_HEIGHT = (int) (HEIGHT_TO_WIDTH_RATIO * POST_DETAIL_LOOK_IMAGE_WIDTH);
	}
	
}
