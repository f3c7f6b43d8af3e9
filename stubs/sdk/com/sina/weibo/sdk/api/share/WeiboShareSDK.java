package com.sina.weibo.sdk.api.share;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the Weibo SDK's WeiboShareSDK. There is no Weibo client (so sign-in takes the web
 * flow) and no network: the share API itself takes every request, at the level that allows text
 * and image in one message (10351), and keeps it in sentRequests.
 */
public class WeiboShareSDK {

	/** Every share request sent, oldest first. */
	public static final List<BaseRequest> sentRequests = Collections.synchronizedList(new ArrayList<BaseRequest>());

	public static IWeiboShareAPI createWeiboAPI(Context context, String appKey) {
		return new IWeiboShareAPI() {
			@Override
			public boolean registerApp() {
				return true;
			}

			@Override
			public boolean isWeiboAppInstalled() {
				return false;
			}

			@Override
			public int getWeiboAppSupportAPI() {
				return 10351;
			}

			@Override
			public boolean sendRequest(BaseRequest request) {
				sentRequests.add(request);
				return true;
			}
		};
	}
}
