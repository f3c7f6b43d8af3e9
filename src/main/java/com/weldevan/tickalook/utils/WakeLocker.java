package com.weldevan.tickalook.utils;

import android.content.Context;
import android.os.PowerManager;

/**
 * Holds one partial wake lock between acquire and release (needs the WAKE_LOCK permission).
 */
public class WakeLocker {
	private static PowerManager.WakeLock wakeLock;

	public static void acquire(Context context) {
		release();
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "tickalook:WakeLocker");
		wakeLock.acquire();
	}

	public static void release() {
		if (wakeLock != null) wakeLock.release();
		wakeLock = null;
	}
}
