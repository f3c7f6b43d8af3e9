/*
 * Runs one email form for both login and sign-up, chosen by the IS_SIGN_UP_KEY argument; sign-up
 * adds a display-name field and a guy/girl selector. On submit, toLoginSignup checks the input and
 * either posts an error text to the host handler or posts one message carrying the form values.
 * The host then does the actual login or sign-up. The handler comes from the constructor, or from
 * StartActivity after a recreate.
 */
package com.weldevan.tickalook;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weldevan.tickalook.utils.GeneralUtils;

public class LoginSignupFragment extends BaseFragment implements View.OnClickListener{
	/**
	 * Boolean argument read in onCreateView. The arguments bundle must be set before the view is
	 * created, since it is read without a null check.
	 */
	public static final String IS_SIGN_UP_KEY = "IS_SIGN_UP_KEY";
	
	private Handler callback;
	private String email;
	private String pwd;
	private EditText emailInput;
	private EditText pwdInput;
	private EditText nameInput;
	private TextView guyBtn;
	private TextView girlBtn;
	/**
	 * Starts as GUY and is reset to it by cleanInputData; it is sent only in sign-up.
	 */
	private GenderMode selectedGenderMode = GenderMode.GUY;
	private boolean isSignupFlow = false;
	
	/**
	 * email and pwd prefill the two inputs when the view is built.
	 */
	public LoginSignupFragment(Handler callback, String email, String pwd) {
		this.callback = callback;
		this.email = email;
		this.pwd = pwd;
	}

	// The system restores the fragment through this constructor after a recreate, and onAttach
	// then takes the start screen's handler.
	public LoginSignupFragment() {
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Works only when the host is a StartActivity; a handler passed in the constructor is
		// kept.
		if (callback == null)
			callback = ((StartActivity) activity).fragmentCallBackHandler;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Message 3 is posted on every resume, not just the first.
		callback.sendEmptyMessage(3);
	}
	
	public void cleanInputData() {
		if (emailInput != null) {
			emailInput.setText("");
		}
		
		if (pwdInput != null) {
			pwdInput.setText("");
		}
		
		if (nameInput != null) {
			nameInput.setText("");
		}
		
		// In the login flow the gender buttons do not exist, so this call does nothing.
		toogleGender(true);
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		Bundle bundle = this.getArguments();
		isSignupFlow = bundle.getBoolean(IS_SIGN_UP_KEY);
		
		View v = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_signup_login, null);
		
		emailInput = (EditText)v.findViewById(R.id.email_input_view);
		emailInput.setText(email);
		emailInput.setOnFocusChangeListener(GeneralUtils.editTextOnFocus(getString(R.string.email)));
		
		pwdInput = (EditText)v.findViewById(R.id.pwd_input_view);
		pwdInput.setText(pwd);
		pwdInput.setOnFocusChangeListener(GeneralUtils.editTextOnFocus(getString(R.string.password)));
		
		// nameInput is set only here, which is how toLoginSignup tells the sign-up form from the
		// login form.
		if (isSignupFlow) {
			v.findViewById(R.id.name_input_layout).setVisibility(View.VISIBLE);
			
			nameInput = (EditText)v.findViewById(R.id.name_input_view);
			nameInput.setOnFocusChangeListener(GeneralUtils.editTextOnFocus(getString(R.string.display_name)));
			
			LinearLayout infoLayout = (LinearLayout)v.findViewById(R.id.info_view);
			infoLayout.addView(initGuyGirlView(true));
			
		}
		
		TextView signupLoginTitle = (TextView)v.findViewById(R.id.signup_login_title);
		signupLoginTitle.setText(isSignupFlow ? getString(R.string.sign_up) : getString(R.string.login));
		
		TextView signupLoginIcon = (TextView)v.findViewById(R.id.signup_login_icon);
		signupLoginIcon.setText(isSignupFlow ? getString(R.string.edit_icon) : getString(R.string.email_icon));
		
		RelativeLayout signUpBtn = (RelativeLayout )v.findViewById(R.id.sign_up_login_btn);
		signUpBtn.setOnClickListener(this);
		
		RelativeLayout fbBtn = (RelativeLayout )v.findViewById(R.id.login_fb_btn);
		fbBtn.setOnClickListener(this);
		
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	private View initGuyGirlView(boolean isGuy) {
		View v = ((LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.view_guy_girl_selector,
						null);
		guyBtn = (TextView)v.findViewById(R.id.guy_btn);
		girlBtn = (TextView)v.findViewById(R.id.girl_btn);
		
		toogleGender(isGuy);
		
		guyBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				toogleGender(true);
			}
		});
		
		girlBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				toogleGender(false);
			}
		});
		
		return v;
	}
	
	private void toogleGender(boolean isGuy) {
		// Guards the login flow, where initGuyGirlView never runs and both buttons stay null.
		if (guyBtn == null || girlBtn == null) {
			return;
		}
		
		if (isGuy) {
			selectedGenderMode = GenderMode.GUY;
			guyBtn.setSelected(true);
			girlBtn.setSelected(false);
		} else {
			selectedGenderMode = GenderMode.GAL;
			girlBtn.setSelected(true);
			guyBtn.setSelected(false);
		}
	}
	
	private void toLoginSignup(int action) {
		String email = emailInput.getText().toString();
		String pwd = pwdInput.getText().toString();
		String name = "";
		
		// The display name is checked first, so a blank name shows only that error even when the
		// email is empty too.
		if (nameInput != null) {
			name = nameInput.getText().toString();
			if (TextUtils.isEmpty(name)) {
				showErrorAlert(getString(R.string.input_display_name));
				return;
			}
			
		}
		
		// Each later check runs only if the earlier ones pass: empty email, empty password, email
		// format, then, in sign-up only, GeneralUtils.isMaxPassword. Exactly one alert is shown
		// per submit.
		if (TextUtils.isEmpty(email)) {
			showErrorAlert(getString(R.string.input_email));
		} else if (TextUtils.isEmpty(pwd)) {
			showErrorAlert(getString(R.string.input_pwd));
		} else if (!GeneralUtils.isVaildEmailAddress(email)) {
			showErrorAlert(getString(R.string.invaild_email));
		} else if (isSignupFlow && !GeneralUtils.isMaxPassword(pwd)) {
			showErrorAlert(getString(R.string.invaild_max_pwd));
		} else {
			Message msg = new Message();
			Bundle data = new Bundle();
			data.putString("EMAIL_KEY", email);
			data.putString("PWD_KEY", pwd);
			
			if (isSignupFlow) {
				String gender = "";
				// The gender is sent as a string taken from resources, not as the enum name.
				switch (selectedGenderMode) {
				case GUY:
					gender = getString(R.string.male_str);
					break;
				case GAL:
					gender = getString(R.string.female_str);
					break;
				}
				data.putString("GENDER_KEY", gender);
				data.putString("NAME_KEY", name);
			}
			
			msg.setData(data);
			// action is 5 for sign-up and 9 for login, passed in from onClick. The host reads
			// EMAIL_KEY and PWD_KEY, plus GENDER_KEY and NAME_KEY in sign-up.
			msg.what = action;
			callback.sendMessage(msg);
		}
	}
	
	private void showErrorAlert(String msg) {
		// Errors go out as message 10, with the text as the message object, for the host to show.
		Message msgAlert = callback.obtainMessage(10, msg);
		callback.sendMessage(msgAlert);
	}

	public enum GenderMode {
		GUY, GAL
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login_fb_btn:
			// A tap on login_fb_btn posts message 8 with no data and skips the form checks.
			callback.sendEmptyMessage(8);
			break;
		case R.id.sign_up_login_btn:
			toLoginSignup(isSignupFlow ? 5 : 9);
			break;
		}
	}
}
