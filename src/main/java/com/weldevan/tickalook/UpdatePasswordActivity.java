/*
 * Lets a user change their password. The top bar's back button closes the screen, and its done
 * button checks the three text fields and then asks the shared ApiManager to change the password
 * using the stored token. The callback is registered just before the request and removed when a
 * result arrives or when the activity is destroyed. Results are posted to the main thread through
 * a Handler, and only a success closes the screen.
 */
package com.weldevan.tickalook;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.weldevan.tickalook.api.ApiConfig.ApiNotification;
import com.weldevan.tickalook.api.ApiManager;
import com.weldevan.tickalook.api.ApiManager.ApiStatus;
import com.weldevan.tickalook.utils.GeneralUtils;
import com.weldevan.tickalook.view.TopBarView.ButtonMode;
import com.weldevan.tickalook.view.TopBarView.MenuMode;

import java.util.Map;

public class UpdatePasswordActivity extends BaseFragmentActivity {
	private Handler handler;
	private EditText oldPwdInput;
	private EditText newPwdInput;
	private EditText confrimPwdInput;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update_pwd);
		initTobBar();
		setTopBarView(ButtonMode.IconBtn, R.string.back_icon, new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				finishActivity();
			}
		}, MenuMode.Text, getString(R.string.setting_title), ButtonMode.TextBtn, getString(R.string.done),
 new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				updatePassword();
			}
		});

		// Created in onCreate, so it is tied to the main thread's looper; both API callbacks post
		// their work through it.
		handler = new Handler();
		// bind views.
		oldPwdInput = (EditText) findViewById(R.id.old_pwd_input_view);
		oldPwdInput.setOnFocusChangeListener(GeneralUtils.editTextOnFocus(getString(R.string.old_pwd_hint)));
		newPwdInput = (EditText) findViewById(R.id.new_pwd_input_view);
		newPwdInput.setOnFocusChangeListener(GeneralUtils.editTextOnFocus(getString(R.string.new_pwd_hint)));
		confrimPwdInput = (EditText) findViewById(R.id.confirm_pwd_input_view);
		confrimPwdInput.setOnFocusChangeListener(GeneralUtils.editTextOnFocus(getString(R.string.confirm_pwd_hint)));
	}

	private void updatePassword() {
		// Read user form field input.
		String oldPwd = oldPwdInput.getText().toString();
		String newPwd = newPwdInput.getText().toString();
		String confirmPwd = confrimPwdInput.getText().toString();

		// Validate user input
		if (TextUtils.isEmpty(oldPwd) || TextUtils.isEmpty(newPwd) || TextUtils.isEmpty(confirmPwd)) {
			// Checks run in order and only the first failure is shown. For example, if all fields
			// are filled but the confirmation differs, the mismatch message appears even if the
			// new password also fails isMaxPassword.
			showAlertDialog(self.getString(R.string.input_pwd));
			
		} else if (!confirmPwd.equals(newPwd)) {
			showAlertDialog(self.getString(R.string.not_match_pwd));
			
		} else if (!GeneralUtils.isMaxPassword(newPwd)) {
			showAlertDialog(self.getString(R.string.invaild_max_pwd));
			
		} else {
			// Perform api call to change the user password
			String token = ApiManager.sharedInstance().token;
			// With an empty token nothing is sent and no message is shown. The listener is added
			// before changePass so that even a quick response reaches apiCallback.
			if (!TextUtils.isEmpty(token)) {
				ApiManager.sharedInstance().addApiCallListener(ApiNotification.ApiChangePwdResponse, apiCallback);
				ApiManager.sharedInstance().changePass(self, token, oldPwd, newPwd);
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Removes the listener from the singleton so it cannot call back into a destroyed activity
		// when the request is still pending.
		ApiManager.sharedInstance().removeApiCallListener(ApiNotification.ApiChangePwdResponse, apiCallback);
		super.onDestroy();
	}

	/**
	 * Dismiss this activity after PWD update successfully.
	 */

	ApiManager.Callback apiCallback = new ApiManager.Callback(self) {

		@Override
		public void onApiCallSuccess(final ApiNotification type, Object object, Map<String, Object> apiParams) {
			// Posted through the handler so that finishActivity runs on the main thread, whatever
			// thread reports the result.
			handler.post(new Runnable() {

				@Override
				public void run() {
					switch (type) {
					case ApiChangePwdResponse:
						// Remove listener after callback.
						ApiManager.sharedInstance().removeApiCallListener(ApiNotification.ApiChangePwdResponse,
								apiCallback);
						finishActivity();
						break;
					default:
						break;
					}
				}
			});
		}

		@Override
		public void onApiCallStart(ApiNotification type, Map<String, Object> apiParams) {
		}

		@Override
		public void onApiCallFail(final ApiNotification type, ApiStatus status, Map<String, Object> apiParams) {
			// On failure only the listener is removed and no message is shown here. The screen
			// stays open, so pressing done again registers the listener and retries.
			handler.post(new Runnable() {

				@Override
				public void run() {
					switch (type) {
					case ApiChangePwdResponse:
						// Remove listener after callback.
						ApiManager.sharedInstance().removeApiCallListener(ApiNotification.ApiChangePwdResponse,
								apiCallback);
						break;
					default:
						break;
					}
				}
			});
		}

		@Override
		public boolean doPrepareProgressDialog() {
			return true;
		}
	};
}
