package com.sina.weibo.sdk.api.share;

/**
 * Stand-in for the Weibo SDK's BaseRequest: a share request and its transaction id.
 */
public abstract class BaseRequest {
	public String transaction;
}
