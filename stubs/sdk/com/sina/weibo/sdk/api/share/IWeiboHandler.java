package com.sina.weibo.sdk.api.share;

/**
 * Stand-in for the Weibo SDK's IWeiboHandler: who receives the outcome of a share.
 */
public interface IWeiboHandler {

	interface Response {
		void onResponse(BaseResponse baseResp);
	}
}
