package com.sina.weibo.sdk.auth;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

/**
 * Stand-in for the Weibo SDK's WeiboAuth (web sign-in). No network: the sign-in completes as the
 * web page would, later on the main thread, with an access token made on the device that lasts a
 * day.
 */
public class WeiboAuth {

	public WeiboAuth(Context context, String appKey, String redirectUrl, String scope) {
	}

	// The SDK's own spelling.
	public void anthorize(final WeiboAuthListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Bundle values = new Bundle();
				values.putString("access_token", UUID.randomUUID().toString());
				values.putString("expires_in", "86400");
				listener.onComplete(values);
			}
		});
	}
}
