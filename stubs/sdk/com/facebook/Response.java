package com.facebook;

/**
 * Stand-in for the Facebook SDK 3.x Response: the answer of a stand-in Request, which never fails.
 */
public class Response {
}
