/*
 * Lets a user link a Facebook sign-in to an email-and-password account, or carry on without
 * linking. onCreate reads the Facebook email, id and name, plus an optional existing email, from
 * the launching intent. A non-empty existing email prefills the email field and turns the second
 * button from "register with Facebook data" into opening StartActivity in sign-up mode. Link-up
 * and register results both arrive through the shared apiCallback, which removes its listener and
 * then continues on the main thread via handler. The link-up listener is added in onCreate and
 * removed again in onDestroy.
 */
package com.weldevan.tickalook;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.weldevan.tickalook.api.ApiConfig;
import com.weldevan.tickalook.api.ApiManager;
import com.weldevan.tickalook.data.AppSession;
import com.weldevan.tickalook.data.GATrackerData;
import com.weldevan.tickalook.utils.GeneralUtils;

import java.util.Map;

public class LinkUpActivity extends BaseFragmentActivity {

	/**
	 * True only when the intent carried a non-empty existing email; it picks the message text, the
	 * button title and which branch the second button takes.
	 */
	private boolean existingEmail = false;
	/**
	 * Created in onCreate, so it posts to the main thread's looper; API results are handed to the
	 * UI through it.
	 */
	private Handler handler;

	/**
	 * Intent extra keys that launching code must use to pass the values read in onCreate.
	 */
	public static final String EXISTING_EMAIL_KEY = "EXISTING_EMAIL_KEY";
	public static final String FB_EMAIL_KEY = "FB_EMAIL_KEY";
	public static final String FB_ID_KEY = "FB_ID_KEY";
	public static final String FB_NAME_KEY = "FB_NAME_KEY";

	private String fbEmail;
	private String fbID;
	private String fbName;

	private EditText emailInput, pwdInput;
	
	private RelativeLayout skipOrCreateBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_link_up);
		handler = new Handler();
		setBackBtn();

		String email = getIntent().getStringExtra(EXISTING_EMAIL_KEY);
		fbEmail = getIntent().getStringExtra(FB_EMAIL_KEY);
		fbID = getIntent().getStringExtra(FB_ID_KEY);
		fbName = getIntent().getStringExtra(FB_NAME_KEY);

		emailInput = (EditText) findViewById(R.id.email_input_view);
		// TextUtils.isEmpty treats null and "" alike, so a missing extra counts as no existing
		// email.
		existingEmail = !TextUtils.isEmpty(email);
		emailInput.setText(existingEmail ? email : "");
		emailInput.setOnFocusChangeListener(GeneralUtils.editTextOnFocus(getString(R.string.password)));

		pwdInput = (EditText) findViewById(R.id.pwd_input_view);
		pwdInput.setOnFocusChangeListener(GeneralUtils.editTextOnFocus(getString(R.string.password)));

		((TextView) findViewById(R.id.link_up_msg)).setText(getString(existingEmail ? R.string.link_up_signup_txt : R.string.link_up_txt));

		((TextView) findViewById(R.id.skip_create_title)).setText(getString(existingEmail ? R.string.sign_up : R.string.skip));

		findViewById(R.id.link_up_btn).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				linkUp();
			}
		});

		skipOrCreateBtn = (RelativeLayout) findViewById(R.id.skip_create_btn);
		skipOrCreateBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!existingEmail) {
					// Registers with the Facebook email, name and id and an empty password; the
					// result is handled by the ApiRegisterResponse case in apiCallback.
					register(fbEmail, "", fbName, "", fbID, apiCallback);
				}
				else {
					Intent intent = new Intent(self, StartActivity.class);
					intent.putExtra("VIEW_MODE_KEY", ViewMode.SIGNUP);
					startActFromRight(intent);
				}
			}
		});
		
		// Paired with the removal in onDestroy, so the callback stops hearing link-up responses
		// once the activity is gone.
		ApiManager.sharedInstance().addApiCallListener(ApiConfig.ApiNotification.ApiFbLinkUpResponse, apiCallback);
	}

	@Override
	protected void onDestroy() {
		ApiManager.sharedInstance().removeApiCallListener(ApiConfig.ApiNotification.ApiFbLinkUpResponse, apiCallback);
		super.onDestroy();
	}

	private void linkUp() {
		String email = emailInput.getText().toString();
		String pwd = pwdInput.getText().toString();

		if (TextUtils.isEmpty(email)) {
			showErrorAlert(getString(R.string.input_email));
		}
		else if (TextUtils.isEmpty(pwd)) {
			showErrorAlert(getString(R.string.input_pwd));
		}
		else if (!GeneralUtils.isVaildEmailAddress(email)) {
			showErrorAlert(getString(R.string.invaild_email));
		}
		else {
			// Each success or failure removes this listener, so it is added again before every
			// request; otherwise a retry after a failure would get no response.
			ApiManager.sharedInstance().addApiCallListener(ApiConfig.ApiNotification.ApiFbLinkUpResponse, apiCallback);
			// The Facebook id comes from AppSession, not from the fbID extra read in onCreate.
			ApiManager.sharedInstance().fbLinkUp(self, AppSession.getFacebookId(self), email, pwd);
		}
	}
	
	private void showErrorAlert(String msg) {
		showAlertDialog(msg);
	}

	/**
	 * Shared by the register and link-up requests; each result case removes the listener for its
	 * own type.
	 */
	ApiManager.Callback apiCallback = new ApiManager.Callback(self) {

		@Override
		public void onApiCallStart(ApiConfig.ApiNotification type, Map<String, Object> apiParams) {
		}

		@Override
		public void onApiCallSuccess(final ApiConfig.ApiNotification type, Object object, Map<String, Object> apiParams) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					switch (type) {
						case ApiRegisterResponse:
							ApiManager.sharedInstance().removeApiCallListener(ApiConfig.ApiNotification.ApiRegisterResponse, apiCallback);
							// The account is saved with the Facebook email and an empty password,
							// matching what was sent to register.
							setAccountInfo(fbEmail, "");
							getTracker().send(new HitBuilders.EventBuilder().setCategory(GATrackerData.Category_Registration).setAction(GATrackerData.Action_Registration_Email).setLabel(null).build());
							toSuggestActivity();
							break;
						case ApiFbLinkUpResponse:
							ApiManager.sharedInstance().removeApiCallListener(ApiConfig.ApiNotification.ApiFbLinkUpResponse, apiCallback);
							// The fields are read again when the response arrives, so what gets
							// saved is whatever they hold at that moment.
							setAccountInfo(emailInput.getText().toString(), pwdInput.getText().toString());
							goToHomePage();
							break;
						default:
							break;
					}
				}
			});
		}

		@Override
		public void onApiCallFail(final ApiConfig.ApiNotification type, ApiManager.ApiStatus status, Map<String, Object> apiParams) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					// On failure the listener is only removed; nothing here tells the user about
					// the error.
					switch (type) {
						case ApiRegisterResponse:
							ApiManager.sharedInstance().removeApiCallListener(ApiConfig.ApiNotification.ApiRegisterResponse, apiCallback);
							break;
						case ApiFbLinkUpResponse:
							ApiManager.sharedInstance().removeApiCallListener(ApiConfig.ApiNotification.ApiFbLinkUpResponse, apiCallback);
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
