/*
 * Plays a looping background video behind three sign-in buttons and, after the app configuration
 * is downloaded, goes straight to the login screen when both an email and a password are stored.
 * onCreate starts that download, inflates the layout, stores this activity and the display density
 * in GeneralUtils, wires the buttons and creates the player. The video is loaded only once
 * surfaceCreated reports a valid surface, and onPrepared then sizes the frame and starts playback.
 * The lifecycle methods pause, resume and release the one player held in a field.
 */
package com.weldevan.tickalook;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.weldevan.tickalook.data.AppSession;
import com.weldevan.tickalook.utils.GeneralUtils;

public class MainActivity extends BaseFragmentActivity implements View.OnClickListener, SurfaceHolder.Callback {

	/**
	 * Message code 10 shows an alert with the text of msg.obj, so a sender must set obj for that
	 * code; any other code is ignored.
	 */
	Handler fragmentCallBackHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
	        case 10:
	        	showAlertDialog(msg.obj.toString());
	        	break;
	        
	        default:
	            break;
			}

			super.handleMessage(msg);
		}
	};
	
	private MediaPlayer player;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Both success callbacks do the same check, so a stored email and password lead to the
		// login flow whether or not the config changed.
		downloadAppConfFile(new OnAppConfChangeListener() {
			
			@Override
			public void refreshAPI() {
				if (TextUtils.isEmpty(AppSession.getAccountEmail(self)) == false &&
						TextUtils.isEmpty(AppSession.getAccountPassword(self)) == false) {
					loginAndSignup(ViewMode.LOGIN);
				}
			}
			
			@Override
			public void retryDownload() {
				// Passing this reuses the same listener, so a retried download reports back to the
				// same three callbacks.
				downloadAppConfFile(this);
			}

			@Override
			public void isLatestVersion() {
				if (TextUtils.isEmpty(AppSession.getAccountEmail(self)) == false &&
						TextUtils.isEmpty(AppSession.getAccountPassword(self)) == false) {
					loginAndSignup(ViewMode.LOGIN);
				}
			}
		});
		
		setContentView(R.layout.activity_main);
		
		GeneralUtils.applicationContext = this;
		GeneralUtils.density = getResources().getDisplayMetrics().density;
		
		((RelativeLayout)findViewById(R.id.login_fb_btn)).setOnClickListener(this);
		((RelativeLayout)findViewById(R.id.login_mail_btn)).setOnClickListener(this);
		((RelativeLayout)findViewById(R.id.sign_up_btn)).setOnClickListener(this);
		
		initPlayer();
	}
	
	private void initPlayer() {
		SurfaceView videoFrame = (SurfaceView)findViewById(R.id.video_frame);
		SurfaceHolder holder = videoFrame.getHolder();
		holder.addCallback(this);
		// Older platform versions needed the push-buffer type to show MediaPlayer output; newer
		// ones set it themselves and ignore this call.
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);	
		
		// The player gets no data source here; prepareVideo sets it once the surface exists.
		player = new MediaPlayer();
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			
			@Override
			public void onPrepared(MediaPlayer mp) {
				int[] screenSize = GeneralUtils.getScreenSize();
				int videoWidth = screenSize[0];
				// The larger of the two heights is used so the frame fills the tallest measure;
				// with a real height of 1920 and a reported 1794, the frame is 1920 pixels tall.
				int videoHeight = (int) Math.max(GeneralUtils.getRealScreenHeight(self), screenSize[1]);
			    
				ViewGroup.LayoutParams lp = videoFrame.getLayoutParams();
				lp.width = videoWidth;
				lp.height = videoHeight;
				videoFrame.setLayoutParams(lp);
				
				// This check keeps an already running player from being started a second time.
				if (player.isPlaying() == false) {
					player.start();
				}
			}
		});
	}
	
	private void loginAndSignup(ViewMode i_viewMode) {
		Intent startActivityIntent = new Intent(this, StartActivity.class);
	    // The mode is sent as a serializable extra under this key, and the next activity must read
	    // the same key. This screen is closed once that activity starts.
	    startActivityIntent.putExtra("VIEW_MODE_KEY", i_viewMode);
	    startActFromRight(startActivityIntent);
	    finishActivity();
	}
	
	private void prepareVideo() {
		// The video is addressed as an app resource URI built from the package name and a numeric
		// resource id.
		Uri uri = Uri.parse("android.resource://" + getPackageName() +
				"/2131099649");
		// A failure here is only printed, which leaves the frame without video.
		try {
			player.setDataSource(this, uri);
			player.prepare();
			player.setLooping(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login_fb_btn:
			loginFacebook();
			break;
			
		case R.id.login_mail_btn:
			loginAndSignup(ViewMode.LOGIN);
			break;
			
		case R.id.sign_up_btn:
			loginAndSignup(ViewMode.SIGNUP);
			break;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// start resumes from the position where onPause stopped the video.
		if (player != null) {
			player.start();
		} else {
			initPlayer();
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		if (player != null) {
			player.pause();
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// The player is stopped and released here.
		if (player != null) {
			player.stop();
			player.release();
			// Clearing the field makes the null checks in onResume and onPause skip a released
			// player.
			player = null;
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Surface surface = holder.getSurface();
		// setDisplay needs a usable surface, so loading waits until one exists and is valid.
		if (surface == null) { return; }
		if (surface.isValid() == false) return;
		player.setDisplay(holder);
		prepareVideo();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}
}
