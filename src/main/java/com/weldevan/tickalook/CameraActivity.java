/*
 * Takes a photo through CameraPreview, straight away, after a countdown or after a blinking-torch
 * countdown, or takes a gallery pick, and saves it to a cache file along with its EXIF rotation. A
 * camera shot is cropped to the frame PhotoCaptureView draws, scaled from preview size to picture
 * size, and rewritten upright in the same file. onImageReady then branches on the intent's camera
 * type. isCountingDown and cropFragment together decide what a tap on the take-photo button does:
 * upload the crop, cancel the countdown, or shoot.
 */
package com.weldevan.tickalook;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.weldevan.tickalook.api.ApiConfig.ApiNotification;
import com.weldevan.tickalook.api.ApiManager;
import com.weldevan.tickalook.api.ApiManager.ApiStatus;
import com.weldevan.tickalook.camera.CameraPreview;
import com.weldevan.tickalook.camera.FlashLight;
import com.weldevan.tickalook.data.AppSession;
import com.weldevan.tickalook.data.GATrackerData;
import com.weldevan.tickalook.utils.AppConfig;
import com.weldevan.tickalook.utils.FileAccessHelper;
import com.weldevan.tickalook.utils.GeneralUtils;
import com.weldevan.tickalook.utils.ImageUtils;
import com.weldevan.tickalook.view.CameraControl;
import com.weldevan.tickalook.view.PhotoCaptureView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * Takes or picks a picture for one of three callers, none of which waits for a result, so the
 * picture is handed on from here: a look goes to PhotoGridInfoActivity, a grid cell to
 * SelectGridFragment.setImage, and a profile picture is cropped and uploaded.
 */
public class CameraActivity extends BaseFragmentActivity implements View.OnClickListener,
		CameraControl.CallBack, CameraControl.CountDownCallBack, FlashLight.Listener,
		Camera.PictureCallback {
	/**
	 * Extra naming the caller; a missing or unknown value is handled as a look picture in both
	 * onCreate and onImageReady.
	 */
	public static final String EXTRA_INTENT_CAMERA_TYPE = "EXTRA_INTENT_CAMERA_TYPE";
	private static final String CAMERA_TYPE_PROFILE_IMAGE = "CAMERA_TYPE_PROFILE_IMAGE";
	private static final String CAMERA_TYPE_GRID_LOOK_IMAGE = "CAMERA_TYPE_GRID_LOOK_IMAGE";
	/**
	 * Request code of the gallery pick; onActivityResult acts only on this code with RESULT_OK and
	 * non-null data.
	 */
	private static final int PICK_PHOTO = 2;

	private String cameraType;
	private CameraPreview cameraPreview;
	private PhotoCaptureView photoCaptureView;
	private CameraControl cameraControl;
	private FlashLight flashLight;
	private TextView takePhotoBtn;
	/**
	 * Set from takePhoto when a timer is on, with or without flash, and cleared by onCancel, so a
	 * tap in between cancels instead of shooting again.
	 */
	private boolean isCountingDown;
	/**
	 * Non-null once a profile picture reaches the crop step; from then on the take-photo button
	 * uploads the crop.
	 */
	private CropProfilePhotoFragment cropFragment;
	/**
	 * Cache file handed to the crop step, removed when the activity is destroyed.
	 */
	private Uri profileImageUri;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_camera);
		cameraType = getIntent().getStringExtra(EXTRA_INTENT_CAMERA_TYPE);

		flashLight = new FlashLight(self, this);
		// Only records the stored mode; CameraPreview applies it when it opens the camera.
		flashLight.setFlashLightMode(AppSession.getFlashLightMode(self), null);
		cameraPreview = (CameraPreview) findViewById(R.id.CameraPreview);
		cameraPreview.setFlashLight(flashLight);

		photoCaptureView = (PhotoCaptureView) findViewById(R.id.dim_view);
		// Calling equals on the constants lets a null camera type fall through to LookImage.
		photoCaptureView.setCaptureType(CAMERA_TYPE_PROFILE_IMAGE.equals(cameraType) ? PhotoCaptureView.CaptureType.ProfileThumbnail
				: CAMERA_TYPE_GRID_LOOK_IMAGE.equals(cameraType) ? PhotoCaptureView.CaptureType.GridLookImage
				: PhotoCaptureView.CaptureType.LookImage);

		// Camera switching is offered only with more than one camera, and the flash control only
		// when the config enables it and the device reports a flash.
		cameraControl = new CameraControl(self, GeneralUtils.convertDipToPixels(60), Camera.getNumberOfCameras() > 1,
				AppConfig.IS_ENABLE_FLASH_LIGHT && getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH), this);
		cameraControl.setFlashTxt(flashLight.getFlashLightMode().toString());
		((ViewGroup) findViewById(R.id.top_view)).addView(cameraControl);

		takePhotoBtn = (TextView) findViewById(R.id.take_photo_btn);
		takePhotoBtn.setOnClickListener(this);
		findViewById(R.id.pick_photo_btn).setOnClickListener(this);
		findViewById(R.id.close_btn).setOnClickListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The crop step does not delete the picture it was given.
		if (profileImageUri != null) {
			GeneralUtils.deleteTempImage(profileImageUri);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.take_photo_btn:
				if (cropFragment != null) {
					uploadProfilePicture();
				} else if (isCountingDown) {
					// A tap during the countdown cancels it.
					cameraControl.stopCountDown();
					flashLight.stopCapture();
					onCancel();
				} else {
					takePhoto();
				}
				break;
			case R.id.pick_photo_btn:
				Intent intent = new Intent(Intent.ACTION_PICK);
				intent.setType("image/*");
				startActivityForResult(intent, PICK_PHOTO);
				break;
			case R.id.close_btn:
				finishActivity();
				break;
		}
	}

	private void takePhoto() {
		// Flash counts only for the back camera, matching toggleFlash, which never hands the front
		// camera to FlashLight.
		boolean flash = flashLight.haveFlash() && cameraPreview.isBackCamera();
		boolean timer = cameraControl.haveTimer();
		// Four analytics actions: timer and flash gives TF, timer only T, flash only F, neither D.
		getTracker().send(new HitBuilders.EventBuilder().setCategory(GATrackerData.Category_Shooting)
				.setAction(timer ? (flash ? GATrackerData.Action_Shooting_TF : GATrackerData.Action_Shooting_T)
						: (flash ? GATrackerData.Action_Shooting_F : GATrackerData.Action_Shooting_D)).build());
		isCountingDown = timer;
		if (timer && flash) {
			// The torch blinks through FlashLight's own countdown before the flash shot.
			flashLight.startFlashTimerCapture(cameraPreview.getCamera());
		} else {
			// Without a timer this calls onFinish at once.
			cameraControl.toCountdown(this);
		}
	}

	private void capture() {
		// Puts the button back from the countdown.
		onCancel();
		// The picture arrives in onPictureTaken on this activity.
		cameraPreview.takePicture(AppConfig.FULL_LOOK_IMAGE_WIDTH, AppConfig.FULL_LOOK_IMAGE_HEIGHT, null, null, this);
	}

	@Override
	public void onPictureTaken(byte[] data, Camera camera) {
		File file = saveTempImage(self, data);
		Uri uri = Uri.fromFile(file);
		int rotation = getRotation(file);
		// The frame is drawn over the whole preview, so it is scaled from the view to the picture.
		Rect frame = photoCaptureView.getCaptureRect();
		Bitmap picture = ImageUtils.decodeUri(self, uri, Math.max(AppConfig.FULL_LOOK_IMAGE_WIDTH, AppConfig.FULL_LOOK_IMAGE_HEIGHT),
				Bitmap.Config.RGB_565, rotation);
		// If decoding fails or no frame is drawn, the uncropped file goes on with its EXIF
		// rotation.
		if (picture != null && frame != null) {
			// Preview-to-picture scale; for example a 1250 px wide picture over a 625 px wide
			// preview gives sx = 2, so a frame left edge at 100 becomes 200 in the picture.
			float sx = picture.getWidth() / (float) cameraPreview.getWidth();
			float sy = picture.getHeight() / (float) cameraPreview.getHeight();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Bitmap.createBitmap(picture, (int) (frame.left * sx), (int) (frame.top * sy), (int) (frame.width() * sx),
					(int) (frame.height() * sy)).compress(Bitmap.CompressFormat.JPEG, AppConfig.TAKE_PHOTO_IMAGE_COMPRESS, out);
			// Overwrites the same file, so the uri passed on already points at the cropped JPEG.
			FileAccessHelper.writeBytesToFile(out.toByteArray(), file);
			// The saved crop is already upright.
			rotation = 0;
		}
		onImageReady(uri, rotation);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == PICK_PHOTO && resultCode == RESULT_OK && data != null) {
			try {
				File file = copyPickedImage(self, data.getData());
				onImageReady(Uri.fromFile(file), getRotation(file));
			} catch (IOException e) {
				// The pick is dropped and the camera stays open for another try.
				showAlertDialog(getString(R.string.try_again));
			}
		}
	}

	private void onImageReady(Uri uri, int rotation) {
		// Grid cells are handed over statically and the activity closes; a profile picture stays
		// here for cropping; anything else opens PhotoGridInfoActivity and closes.
		if (CAMERA_TYPE_GRID_LOOK_IMAGE.equals(cameraType)) {
			SelectGridFragment.setImage(uri, rotation);
			finishActivity();
		} else if (CAMERA_TYPE_PROFILE_IMAGE.equals(cameraType)) {
			profileImageUri = uri;
			cropFragment = CropProfilePhotoFragment.newInstance(fragmentCallBackHandler, uri, rotation);
			addFragment(cropFragment);
		} else {
			Intent intent = new Intent(self, PhotoGridInfoActivity.class);
			intent.putExtra(PhotoGridInfoActivity.EXTRA_INTENT_IMAGE_URI, uri);
			intent.putExtra(PhotoGridInfoActivity.EXTRA_INTENT_ROTATION, rotation);
			startActFromRight(intent);
			finish();
		}
	}

	private void uploadProfilePicture() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Scaled to the configured upload size whatever the crop's shape, then compressed at
		// upload quality.
		Bitmap.createScaledBitmap(cropFragment.getCropPhoto(), AppConfig.PROFILE_IMAGE_UPLOAD_SIZE[0],
				AppConfig.PROFILE_IMAGE_UPLOAD_SIZE[1], true).compress(Bitmap.CompressFormat.JPEG, AppConfig.UPLOAD_IMAGE_COMPRESS, out);
		// The listener is added before the request so the response cannot arrive unheard; the
		// callback removes it on success and on failure.
		ApiManager.sharedInstance().addApiCallListener(ApiNotification.ApiUploadProfilePictResponse, uploadCallback);
		ApiManager.sharedInstance().updateProfilePicture(self, ApiManager.sharedInstance().token, out.toByteArray());
	}

	/**
	 * Saves picture bytes to a new file in the cache directory; the next steps delete it.
	 */
	static File saveTempImage(Context context, byte[] data) {
		// The millisecond timestamp keeps successive shots from sharing a file name.
		File file = new File(context.getCacheDir(), "photo_" + System.currentTimeMillis() + ".jpg");
		FileAccessHelper.writeBytesToFile(data, file);
		return file;
	}

	/**
	 * Copies a gallery pick, because the next steps delete the file they are given.
	 */
	static File copyPickedImage(Context context, Uri uri) throws IOException {
		InputStream in = context.getContentResolver().openInputStream(uri);
		byte[] data = FileAccessHelper.convertInputStreamToByteArray(in);
		// The stream is closed only after a full read; if the read throws, the IOException passes
		// to the caller.
		in.close();
		return saveTempImage(context, data);
	}

	/**
	 * The clockwise turn, in degrees, that the picture's EXIF orientation asks for.
	 */
	static int getRotation(File file) {
		try {
			// The default 0 matches no rotate case, so a missing tag, a flip or a normal
			// orientation all give 0.
			switch (new ExifInterface(file.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0)) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					return 90;
				case ExifInterface.ORIENTATION_ROTATE_180:
					return 180;
				case ExifInterface.ORIENTATION_ROTATE_270:
					return 270;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return 0;
	}

	Handler fragmentCallBackHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 98) { // crop step shown
				// Hiding the preview destroys its surface, which releases the camera.
				cameraPreview.setVisibility(View.GONE);
				photoCaptureView.setVisibility(View.GONE);
				findViewById(R.id.top_view).setVisibility(View.GONE);
				findViewById(R.id.pick_photo_btn).setVisibility(View.GONE);
				takePhotoBtn.setText(R.string.done);
			}
		}
	};

	// CameraControl.CallBack

	@Override
	public void switchCamera() {
		cameraPreview.switchCamera();
	}

	@Override
	public void toggleFlash() {
		// Steps to the next mode in declaration order, and the last wraps to the first: with three
		// modes, ordinal 2 gives (2 + 1) % 3 = 0.
		FlashLight.FlashMode mode = FlashLight.FlashMode.values()[(flashLight.getFlashLightMode().ordinal() + 1)
				% FlashLight.FlashMode.values().length];
		// The front camera keeps its flash off, as in CameraPreview.
		flashLight.setFlashLightMode(mode, cameraPreview.isBackCamera() ? cameraPreview.getCamera() : null);
		// Stored so the next onCreate starts in the same mode.
		AppSession.setFlashLightMode(self, mode);
		cameraControl.setFlashTxt(mode.toString());
	}

	// CameraControl.CountDownCallBack and FlashLight.Listener: the seconds left show on the button.

	@Override
	public void onTick(int seconds) {
		// Both countdowns show their seconds on the take-photo button; either end calls capture.
		takePhotoBtn.setText(String.valueOf(seconds));
	}

	@Override
	public void onFlashLightCountDown(long second) {
		takePhotoBtn.setText(String.valueOf(second));
	}

	@Override
	public void onFinish() {
		capture();
	}

	@Override
	public void onFlashLightDidFinishFlash() {
		capture();
	}

	@Override
	public void onCancel() {
		// Clears the countdown flag and restores the button label; capture also calls this so a
		// finished countdown leaves the button ready.
		isCountingDown = false;
		takePhotoBtn.setText(R.string.camera);
	}

	ApiManager.Callback uploadCallback = new ApiManager.Callback(self) {

		@Override
		public void onApiCallSuccess(ApiNotification type, final Object object, Map<String, Object> apiParams) {
			// Removing the listener first means a later upload registers it afresh and each
			// response is handled once.
			ApiManager.sharedInstance().removeApiCallListener(type, this);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// ProfileSettingActivity shows the new picture from AppSession when it resumes.
					AppSession.setUploadedProfilePict((String) object);
					ProfileFragment.toRefresh = true;
					// Setting the refresh flag before closing makes the profile reload its picture
					// when shown again.
					finishActivity();
				}
			});
		}

		@Override
		public void onApiCallFail(ApiNotification type, ApiStatus status, Map<String, Object> apiParams) {
			// Only the listener is removed; cropFragment stays set, so the next tap on done
			// retries the upload.
			ApiManager.sharedInstance().removeApiCallListener(type, this);
		}

		@Override
		public void onApiCallStart(ApiNotification type, Map<String, Object> apiParams) {
		}

		@Override
		public boolean doPrepareProgressDialog() {
			return true;
		}
	};
}
