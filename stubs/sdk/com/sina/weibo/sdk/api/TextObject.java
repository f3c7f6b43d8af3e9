package com.sina.weibo.sdk.api;

/**
 * Stand-in for the Weibo SDK's TextObject: the text of a Weibo post.
 */
public class TextObject extends BaseMediaObject {
	public String text;
}
