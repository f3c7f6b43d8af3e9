package com.sina.weibo.sdk.api;

/**
 * Stand-in for the Weibo SDK's WeiboMultiMessage: a post with text and an image.
 */
public class WeiboMultiMessage {
	public TextObject textObject;
	public ImageObject imageObject;
}
