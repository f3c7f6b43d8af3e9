package com.sina.weibo.sdk.api;

/**
 * Stand-in for the Weibo SDK's WeiboMessage: a post with a single media object.
 */
public class WeiboMessage {
	public BaseMediaObject mediaObject;
}
