/*
 * Runs the email login and signup screen, then the suggested users and brands steps that follow a
 * signup. Fragments report user actions by sending message codes to fragmentCallBackHandler, which
 * switches titles, pushes the next fragment or starts a login or register call. Login and register
 * results reach apiCallback, which posts its work onto the main-thread handler, stores the account
 * on success and moves to the home page or to suggested users. onCreate starts a login at once
 * when an email and password are already stored.
 */
package com.weldevan.tickalook;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.google.android.gms.analytics.HitBuilders;
import com.weldevan.tickalook.api.ApiConfig.ApiNotification;
import com.weldevan.tickalook.api.ApiManager;
import com.weldevan.tickalook.api.ApiManager.ApiStatus;
import com.weldevan.tickalook.data.AppSession;
import com.weldevan.tickalook.data.GATrackerData;

import java.util.Map;

public class StartActivity extends BaseFragmentActivity {
	/**
	 * Values for Message.what handled by fragmentCallBackHandler; the bare codes 1, 2, 4, 6 and 10
	 * in its switch use the same space, so a new code must avoid all of them.
	 */
	public static final int TO_SUGGEST_USERS = 7;
	public static final int FINISH_LOGIN_BY_FB = 8;
	public static final int SHOW_LOGIN_SIGNUP_VIEW = 3;
	public static final int FINISH_SIGNUP = 5;
	public static final int FINISH_LOGIN = 9;
	/**
	 * Bundle keys read through getData when a fragment sends FINISH_SIGNUP or FINISH_LOGIN.
	 */
	public static final String EMAIL_KEY = "EMAIL_KEY";
	public static final String PWD_KEY = "PWD_KEY";
	public static final String GENDER_KEY = "GENDER_KEY";
	public static final String NAME_KEY = "NAME_KEY";

	private String emailStr, pwdStr, genderStr;
	private LoginSignupFragment loginSignupFragment;

	/**
	 * Replaced in onCreate by the intent extra, which is null when the extra is absent;
	 * isSignupFlow is then false.
	 */
	private ViewMode currentViewMode = ViewMode.LOGIN;

	private Handler handler;
	/**
	 * Set on a failed login and cleared on a successful one; onBackPressed reads it to decide
	 * whether to empty the account info.
	 */
	private boolean loginFail;
	/**
	 * True while the fragment back stack has at least one entry.
	 */
	private boolean haveFragment;

	private boolean isSignupFlow = false;
	private String nameStr = "";

	@Override
	public void onBackPressed() {
		// With an empty back stack, back leaves for MainActivity, clearing activities above it;
		// otherwise the top fragment is popped.
		if (!haveFragment) {
			if (loginFail) {
				setAccountInfo("", "");
			}
			Intent intent = new Intent(self, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActFromLeft(intent);
			finishActivity();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_start);

		handler = new Handler();
		
		// The == comparison below stays valid when this cast gives null.
		currentViewMode = (ViewMode) getIntent().getSerializableExtra(
				"VIEW_MODE_KEY");
		isSignupFlow = currentViewMode == ViewMode.SIGNUP;

		setBackBtn();
		setOnUIChangeListener(new OnUIChangeListener() {

			@Override
			public void onBackStackChanged(int backStackCount) {
				haveFragment = backStackCount > 0;
			}
		});
		Bundle initBundle = new Bundle();
		initBundle.putBoolean("IS_SIGN_UP_KEY", isSignupFlow);

		emailStr = AppSession.getAccountEmail(self);
		pwdStr = AppSession.getAccountPassword(self);

		// After a recreate the system brings back the form it kept, so a form is added only on a
		// first start.
		if (savedInstanceState == null) {
			// Only set on a first start, so after a recreate this field stays null; the success
			// callback checks for that before calling cleanInputData.
			loginSignupFragment = new LoginSignupFragment(fragmentCallBackHandler, emailStr, pwdStr);
			loginSignupFragment.setArguments(initBundle);
			addFragment(loginSignupFragment);
		}
		// Auto-login needs both stored values to be non-empty; one empty value leaves the form for
		// manual entry.
		if (!TextUtils.isEmpty(emailStr) && !TextUtils.isEmpty(pwdStr)) {
			login();
		}
	}

	/**
	 * Created with the activity on the main thread, so its handleMessage runs there and may touch
	 * views and fragments.
	 */
	Handler fragmentCallBackHandler = new Handler() {
		public void handleMessage(Message msg) {
			Bundle data = msg.getData();

			switch (msg.what) {
			case SHOW_LOGIN_SIGNUP_VIEW:
				changeTitle(self
						.getString(isSignupFlow ? R.string.sign_up : R.string.login));
				break;
			case FINISH_LOGIN_BY_FB:
				loginFacebook();
				break;
			case TO_SUGGEST_USERS:
				replaceFragmentFromRight(SuggestedUsersFragment.newInstance(this), true);
				break;
			case 1: // suggested brands shown
				changeTitle(self.getString(R.string.suggested_brands));
				break;
			case 2: // suggested users shown
				changeTitle(self.getString(R.string.suggested_users));
				break;
			case FINISH_SIGNUP:
				// A missing key makes getData return null, and that null is passed on to register.
				emailStr = getData(data, EMAIL_KEY);
				pwdStr = getData(data, PWD_KEY);
				genderStr = getData(data, GENDER_KEY);
				nameStr = getData(data, NAME_KEY);

				register(emailStr, pwdStr, nameStr, genderStr, "", apiCallback);
				break;
			case 4: // suggested users finished
				goToHomePage();
				break;
			case 6: // suggested brands finished
				replaceFragmentFromRight(SuggestedBrandsFragment.newInstance(this), true);
				break;
			case FINISH_LOGIN:
				emailStr = getData(data, EMAIL_KEY);
				pwdStr = getData(data, PWD_KEY);
				login();
				break;
			case 10: // alert message in msg.obj
				showAlertDialog(msg.obj.toString());
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * A null bundle or an absent key gives null; a key mapped to null gives "", because getString
	 * returns the default in that case.
	 */
	private String getData(Bundle data, String key) {
		return data != null && data.containsKey(key) ? data.getString(key, "")
				: null;
	}

	ApiManager.Callback apiCallback = new ApiManager.Callback(self) {
		@Override
		public boolean doPrepareProgressDialog() {
			return true;
		};

		@Override
		public void onApiCallStart(ApiNotification type,
				Map<String, Object> apiParams) {
		}

		@Override
		public void onApiCallSuccess(final ApiNotification type,
				final Object object, final Map<String, Object> apiParams) {
			// Posting to handler runs the result handling on the main thread, whatever thread
			// delivers the callback.
			handler.post(new Runnable() {

				@Override
				public void run() {
					switch (type) {
					case ApiLoginResponse:
						loginFail = false;
						// The listener is removed after one response so later login notifications
						// do not repeat this work; login() adds it again for each attempt.
						ApiManager.sharedInstance().removeApiCallListener(
								ApiNotification.ApiLoginResponse, apiCallback);
						setAccountInfo(emailStr, pwdStr);
						getTracker()
								.send(new HitBuilders.EventBuilder()
										.setCategory(GATrackerData.Category_Login)
										.setAction(GATrackerData.Action_Login_Email)
										.setLabel(null).build());
						goToHomePage();
						break;
					case ApiRegisterResponse:
						ApiManager.sharedInstance().removeApiCallListener(
								ApiNotification.ApiRegisterResponse, apiCallback);

						setAccountInfo(emailStr, pwdStr);

						getTracker()
								.send(new HitBuilders.EventBuilder()
										.setCategory(GATrackerData.Category_Registration)
										.setAction(GATrackerData.Action_Registration_Email)
										.setLabel(null).build());
						if (loginSignupFragment != null) {
							loginSignupFragment.cleanInputData();
						}
						// Goes through the message handler so the suggested users fragment is
						// pushed the same way as in other steps.
						fragmentCallBackHandler.sendEmptyMessage(TO_SUGGEST_USERS);
						break;
					default:
						break;
					}
				}
			});
		}

		@Override
		public void onApiCallFail(final ApiNotification type,
				final ApiStatus status, Map<String, Object> apiParams) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					switch (type) {
					case ApiLoginResponse:
						// Makes a later back press empty the stored account info.
						loginFail = true;
						ApiManager.sharedInstance().removeApiCallListener(
								ApiNotification.ApiLoginResponse, apiCallback);
						break;
					case ApiRegisterResponse:
						ApiManager.sharedInstance().removeApiCallListener(
								ApiNotification.ApiRegisterResponse, apiCallback);
						break;
					default:
						break;
					}
				}
			});
		}
	};
	/**
	 * The listener is added before the request so the response cannot arrive unheard.
	 */
	private void login() {
		ApiManager.sharedInstance().addApiCallListener(ApiNotification.ApiLoginResponse, apiCallback);
		ApiManager.sharedInstance().login(self, emailStr, pwdStr);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Both removals run because the activity may close while a login or register call is still
		// pending.
		ApiManager.sharedInstance().removeApiCallListener(ApiNotification.ApiLoginResponse, apiCallback);
		ApiManager.sharedInstance().removeApiCallListener(ApiNotification.ApiRegisterResponse, apiCallback);
	}
}
