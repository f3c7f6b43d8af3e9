package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;

import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

/**
 * Stand-in for the Weibo SDK's SsoHandler (sign-in through the Weibo client). With no client, as
 * in the SDK, it falls back to the web sign-in.
 */
public class SsoHandler {

	private final WeiboAuth weiboAuth;

	public SsoHandler(Activity activity, WeiboAuth weiboAuth) {
		this.weiboAuth = weiboAuth;
	}

	public void authorize(WeiboAuthListener listener) {
		weiboAuth.anthorize(listener);
	}
}
