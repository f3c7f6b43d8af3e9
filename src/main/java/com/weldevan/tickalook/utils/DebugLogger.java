package com.weldevan.tickalook.utils;

import android.util.Log;

/**
 * Logs under one tag while AppConfig.IS_DEBUG_MODE is on. A null message is logged as "null".
 * Safe from any thread.
 */
public class DebugLogger {
	private static final String TAG = "Tickalook";

	public static void e(String msg) {
		if (AppConfig.IS_DEBUG_MODE) Log.e(TAG, String.valueOf(msg));
	}

	public static void w(String msg) {
		if (AppConfig.IS_DEBUG_MODE) Log.w(TAG, String.valueOf(msg));
	}

	public static void w(String msg, Throwable tr) {
		if (AppConfig.IS_DEBUG_MODE) Log.w(TAG, String.valueOf(msg), tr);
	}

	public static void i(String msg) {
		if (AppConfig.IS_DEBUG_MODE) Log.i(TAG, String.valueOf(msg));
	}

	public static void i(String msg, Throwable tr) {
		if (AppConfig.IS_DEBUG_MODE) Log.i(TAG, String.valueOf(msg), tr);
	}

	public static void d(String msg) {
		if (AppConfig.IS_DEBUG_MODE) Log.d(TAG, String.valueOf(msg));
	}
}
