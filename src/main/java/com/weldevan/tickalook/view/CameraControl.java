/*
 * Builds a horizontal camera toolbar with optional switch-camera and flash buttons and a
 * countdown-mode button, and runs the pre-photo countdown. Switch and flash clicks go straight to
 * the CallBack. Countdown clicks cycle the mode, save it through AppSession and relabel the
 * button. The caller later calls toCountdown, which either finishes at once or starts a
 * TakePhotoCountDownTimer. That timer reports each second and the finish to the CountDownCallBack,
 * while stopCountDown cancels it. The isCountingDown and countdownSec fields are shared between
 * this view and the timer.
 */
package com.weldevan.tickalook.view;

import android.content.Context;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.weldevan.tickalook.R;
import com.weldevan.tickalook.data.AppSession;
import com.weldevan.tickalook.utils.GeneralUtils;

public class CameraControl extends LinearLayout {
	// flash light
	private IconTextView flashLightBtn;
	private IconTextView countDownBtn;
	private IconTextView switchCameraBtn;
	/**
	 * True only from a timer start in toCountdown until the timer's onFinish or stopCountDown
	 * clears it.
	 */
	private boolean isCountingDown;
	private TakePhotoCountDownTimer countDownTimer;
	/**
	 * Seconds still to be reported; set from the mode in toCountdown and decremented by each timer
	 * tick.
	 */
	private long countdownSec;
	private int height;
	/**
	 * Loaded from AppSession in the full constructor and written back on every toggleCountdown.
	 */
	private CountdownMode currCountdownMode;
	/**
	 * Stored by toCountdown; stopCountDown and the timer callbacks call it, so toCountdown must
	 * have run first.
	 */
	private CountDownCallBack countdownListener;
	
	private CallBack listenr;
	
	public interface CallBack
	{
		public void switchCamera();
		public void toggleFlash();
	}

	public interface CountDownCallBack {
		void onTick(int seconds);

		void onFinish();
		
		void onCancel();
	}
	
	public enum CountdownMode
	{
		CountdownOff,
		CountdownFiveSec,
		CountdownTenSec;
		
		/**
		 * Returns the icon text shown on the countdown button, read through
		 * GeneralUtils.applicationContext, which must already be set.
		 */
		public String toString() {
			String string = "";
			switch (this) {
			case CountdownOff:
				string = GeneralUtils.applicationContext.getString(R.string.countdown_off_icon);
				break;
			case CountdownFiveSec:
				string =  GeneralUtils.applicationContext.getString(R.string.countdown_five_icon);
				break;
			case CountdownTenSec:
				string = GeneralUtils.applicationContext.getString(R.string.countdown_ten_icon);
				break;
			default:
				break;
			}
			return string;
		}
	}

	/**
	 * Only this constructor builds the buttons; height sizes both the bar and every button slot.
	 */
	public CameraControl(Context context, int height, boolean canSwitchCam,boolean haveFlash, CallBack listener) {
		super(context);
		this.listenr = listener;
		this.height = height;
		setOrientation(HORIZONTAL);
		setBackgroundColor(context.getResources().getColor(R.color.transparent_black));
		setGravity(Gravity.CENTER);
		setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, height));
		currCountdownMode = AppSession.getCountdownMode(context);
		init(canSwitchCam,haveFlash);
	}

	/**
	 * The AttributeSet constructors skip init, so no buttons exist and no countdown mode is
	 * loaded.
	 */
	public CameraControl(Context context, AttributeSet attr) {
		super(context, attr);
	}

	public CameraControl(Context context, AttributeSet attr, int i) {
		super(context, attr, i);
	}

	/**
	 * Adds up to three slots in order: switch camera, countdown, flash. Each slot has weight 1, so
	 * the slots present share the width equally.
	 */
	private void init(boolean canSwitchCam,boolean haveFlash) {
		if (canSwitchCam) {
			switchCameraBtn = new IconTextView (getContext());
			switchCameraBtn.setText(getContext().getString(R.string.switch_camera_icon));
			switchCameraBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP,48);
			switchCameraBtn.setTextColor(Color.WHITE);
			switchCameraBtn.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			switchCameraBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					listenr.switchCamera();
				}
			});
			LayoutParams p = new LayoutParams(LayoutParams.MATCH_PARENT,height, 1);
			addView(switchCameraBtn, p);
		}
		
		countDownBtn = new IconTextView  (getContext());
		countDownBtn.setText(getCountdownText());
		countDownBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP,42);
		countDownBtn.setTextColor(Color.WHITE);
		countDownBtn.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		countDownBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleCountdown();
			}
		});
		// The countdown button sits in a RelativeLayout, fixed at 43dp wide and centred within its
		// slot.
		RelativeLayout layout = new RelativeLayout(getContext()); 
		RelativeLayout.LayoutParams pp = new RelativeLayout.LayoutParams(GeneralUtils.convertDipToPixels(43), LayoutParams.WRAP_CONTENT);
		pp.addRule(RelativeLayout.CENTER_IN_PARENT,-1);
		layout.addView(countDownBtn,pp);
		
		LayoutParams param = new LayoutParams(LayoutParams.MATCH_PARENT,height, 1);
		param.gravity = Gravity.CENTER;
		addView(layout, param);
		
		if (haveFlash) {
			// Initializing flash icon
			flashLightBtn = new IconTextView (getContext());
			flashLightBtn.setText(getContext().getString(R.string.flashlight_off_icon));
			flashLightBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP,42);
			flashLightBtn.setTextColor(Color.WHITE);
			flashLightBtn.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			flashLightBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					listenr.toggleFlash();
				}
			});
			RelativeLayout flashLayout = new RelativeLayout(getContext()); 
			RelativeLayout.LayoutParams flashLayoutParam = new RelativeLayout.LayoutParams(GeneralUtils.convertDipToPixels(43), LayoutParams.WRAP_CONTENT);
			// The flash button is pinned to the right edge of its slot and centred vertically.
			flashLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,-1);
			flashLayoutParam.addRule(RelativeLayout.CENTER_VERTICAL,-1);
			flashLayout.addView(flashLightBtn,flashLayoutParam);
			LayoutParams p = new LayoutParams(LayoutParams.MATCH_PARENT,height, 1);
			p.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
			addView(flashLayout, p);
		}
		
		
	}
	
	/**
	 * Does nothing when the bar was built without a flash button.
	 */
	public void setFlashTxt(String text)
	{
		if(flashLightBtn != null)
		{
			flashLightBtn.setText(text);
		}
	}
	
	public boolean isCountingDown() {
		return isCountingDown;
	}
	
	/**
	 * Acts only while a timer is running. It then clears the flag, cancels the timer and reports
	 * onCancel; after a finish it does nothing.
	 */
	public void stopCountDown() {
		if (countDownTimer != null && isCountingDown) {
			isCountingDown = false;
			countDownTimer.cancel();
			countdownListener.onCancel();
		}
	}

	/**
	 * Maps the mode to 0, 5 or 10 seconds. Off calls onFinish synchronously with no timer;
	 * otherwise a timer of seconds × 1000 ms starts, e.g. 5000 ms for the five-second mode.
	 */
	public void toCountdown(CountDownCallBack listener) {
		this.countdownListener = listener;
		final int SECOND = 1000;
		countdownSec = 0l;
		switch (currCountdownMode) {
		case CountdownOff:
			countdownSec = 0l; 
			break;
		case CountdownFiveSec:
			countdownSec = 5l; 
			break;
		case CountdownTenSec:
			countdownSec = 10l; 
			break;
		default:
			break;
		}
		
		if (countdownSec > 0l) {
			// The tick interval is one millisecond short of a second (999 ms).
			countDownTimer = new TakePhotoCountDownTimer(countdownSec
					* SECOND, SECOND - 1);
			countDownTimer.start();
			isCountingDown = true;
		} else {
			isCountingDown = false;
			listener.onFinish();
		}
	}

	/**
	 * Inner timer that reads and updates the enclosing view's countdownSec, isCountingDown and
	 * countdownListener.
	 */
	public class TakePhotoCountDownTimer extends CountDownTimer {

		public TakePhotoCountDownTimer(long startTime, long interval) {
			super(startTime, interval);

		}

		@Override
		public void onFinish() {
			isCountingDown = false;
			countdownListener.onFinish();
		}

		@Override
		public void onTick(long millisUntilFinished) {
			countdownListener.onTick((int)countdownSec);
			countdownSec--;
		}
	}
	
	private String getCountdownText()
	{
		return currCountdownMode.toString();
	}
	
	/**
	 * True for either timed mode; false for CountdownOff.
	 */
	public boolean haveTimer()
	{
		return  currCountdownMode == CountdownMode.CountdownFiveSec
				|| currCountdownMode == CountdownMode.CountdownTenSec;
	}
	
	/**
	 * Cycles Off → five seconds → ten seconds → Off, then saves the new mode and relabels the
	 * button.
	 */
	private void toggleCountdown() {
		switch (currCountdownMode) {
		case CountdownOff:
			currCountdownMode = CountdownMode.CountdownFiveSec;
			break;
		case CountdownFiveSec:
			currCountdownMode = CountdownMode.CountdownTenSec;
			break;
		case CountdownTenSec:
			currCountdownMode = CountdownMode.CountdownOff;
			break;
		default:
			break;
		}
		AppSession.setCountdownMode(getContext(), currCountdownMode);
		countDownBtn.setText(getCountdownText());
	}
}
