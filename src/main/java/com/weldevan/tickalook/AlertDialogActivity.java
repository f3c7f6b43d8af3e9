package com.weldevan.tickalook;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Shows an ApiManager message when no screen of the app is live to show it, and closes with the
 * dialog. It is a plain Activity: BaseFragmentActivity's session check would close it at once,
 * and these messages often come while the session is empty.
 */
public class AlertDialogActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new AlertDialog.Builder(this)
				.setMessage(getIntent().getStringExtra("EXTRA_INTENT_MESSAGE"))
				.setPositiveButton(R.string.ok, null)
				.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						finish();
					}
				}).show();
	}
}
