package com.weldevan.tickalook.api;

import com.weldevan.tickalook.BaseFragmentActivity;

class HideProgressTask implements Runnable {
	final ApiManager.Callback callback;
	private final BaseFragmentActivity activity;

	HideProgressTask(ApiManager.Callback callback, BaseFragmentActivity activity) {
		this.callback = callback;
		this.activity = activity;
	}

	@Override
	public void run() {
		// Only hides the dialog; callback.progressDialogShown is left as it was.
		activity.hideProgressDialog();
	}
}
