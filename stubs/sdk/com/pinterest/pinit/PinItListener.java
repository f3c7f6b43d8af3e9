package com.pinterest.pinit;

/**
 * Stand-in for the Pinterest PinIt SDK's PinItListener: the outcome of a pin, each a no-op until
 * overridden.
 */
public abstract class PinItListener {

	public void onStart() {
	}

	public void onComplete(boolean completed) {
	}

	public void onException(Exception e) {
	}
}
