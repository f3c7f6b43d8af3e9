/*
 * Runnable that, when run, first sets callback.progressDialogShown to true and then asks the given
 * activity to show its progress dialog.
 */
package com.weldevan.tickalook.api;

import com.weldevan.tickalook.BaseFragmentActivity;

class ShowProgressTask implements Runnable {
	final ApiManager.Callback callback;
	private final BaseFragmentActivity activity;

	ShowProgressTask(ApiManager.Callback callback, BaseFragmentActivity activity) {
		this.callback = callback;
		this.activity = activity;
	}

	@Override
	public void run() {
		callback.progressDialogShown = true;
		activity.showProgressDialog();
	}
}
