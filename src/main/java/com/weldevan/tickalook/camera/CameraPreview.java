/*
 * Shows a live camera preview in a SurfaceView and lets callers switch cameras and take pictures.
 * The surface lifecycle drives the camera: surfaceCreated opens the current camera through the
 * inner CameraLoader, surfaceChanged records the size and queues a preview start, and
 * surfaceDestroyed releases the camera. Preview starts run on one background thread and lock the
 * CameraLoader. Its open and release methods hold the same lock, so a queued start never runs
 * while the camera is being swapped. When a camera opens, the stored FlashLight mode is reapplied
 * to it unless it faces front.
 */
package com.weldevan.tickalook.camera;

import android.content.Context;
import android.hardware.Camera;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.weldevan.tickalook.utils.DebugLogger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CameraPreview extends SurfaceView implements
		SurfaceHolder.Callback {

	/*
	 * Preview worker & surface size
	 */
	private ExecutorService executorService;
	/**
	 * Both are zero until the first surfaceChanged, and takePicture does nothing while either is
	 * zero.
	 */
	private int lastReportedWidth, lastReportedHeight;

	/*
	 * Flash
	 */
	private FlashLight flashLight;

	/*
	 * Camera
	 */
	private CameraLoader camera;

	/*
	 * Holder
	 */
	SurfaceHolder holder = this.getHolder();
	private CameraHelper mCameraHelper;

	/*
	 * Init
	 */
	public CameraPreview(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.holder.addCallback(this);
		// Camera preview on older Android versions needs a push-buffer surface; newer versions set
		// the type themselves.
		this.holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		mCameraHelper = new CameraHelper(this.getContext());
		this.camera = new CameraLoader();
		// One worker thread, so queued preview starts run one at a time in the order they were
		// submitted.
		executorService = Executors.newSingleThreadExecutor();
	}

	/*
	 * Getters & Setters
	 */

	public boolean isFrontCamera() {
		// Returns false whenever no camera is open, because releasing the camera clears
		// cameraInfo.
		return (this.camera.cameraInfo != null && this.camera.cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT);
	}

	public boolean isBackCamera() {
		return (this.camera.cameraInfo != null && this.camera.cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK);
	}

	public void switchCamera() {
		// Opens the next camera synchronously on the calling thread, then queues its preview with
		// the last reported surface size.
		this.camera.switchCamera();
		this.startPreview();
	}

	public Camera getCamera() {
		return this.camera.mCameraInstance;
	}

	public void setFlashLight(FlashLight flashLight) {
		this.flashLight = flashLight;
	}

	/*
	 * Camera
	 */
	public void takePicture(int targetPictureWidth, int targetPictureHeight,
			Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {

		// Skipped silently when no camera is open or the surface has not reported a size yet, so
		// none of the callbacks fire in that case.
		if ((this.camera.mCameraInstance != null)
				&& (this.lastReportedWidth != 0)
				&& (this.lastReportedHeight != 0)) {

			// Pre-work
			Camera.Parameters pictureParams = this.camera.mCameraInstance
					.getParameters();

			// Set picture parameters
			Camera.Size optimalPictureSize = CameraHelper.getBestPictureSize(
					targetPictureHeight, targetPictureWidth, pictureParams);
			pictureParams.setPictureSize(optimalPictureSize.width,
					optimalPictureSize.height);
			// Asks the camera to rotate or tag the captured JPEG by 90 degrees, separately from
			// the preview orientation.
			pictureParams.setRotation(90);
			this.camera.mCameraInstance.setParameters(pictureParams);

			// A failure is only printed, so the shutter and picture callbacks are not called.
			try {
				this.camera.mCameraInstance.takePicture(shutter, raw, jpeg);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/*
	 * SurfaceHolder.Callback
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		DebugLogger.d("SurfaceCreated");
		this.camera.onResume();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		DebugLogger.d("SurfaceDestroyed");
		this.camera.onPause();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		DebugLogger.d("SurfaceChanged");
		this.lastReportedWidth = w;
		this.lastReportedHeight = h;
		// Each size change, including the first one after creation, restarts the preview with the
		// new dimensions.
		this.startPreview();
	}

	private void startPreview() {

		if (this.camera.mCameraInstance != null) {
			// Runs off the UI thread, and the display is looked up inside the task.
			this.executorService.submit(new Runnable() {
				public void run() {
					// Pre-work
					final Display display = ((WindowManager) getContext()
							.getSystemService(Context.WINDOW_SERVICE))
							.getDefaultDisplay();

					// Camera Helper
					synchronized (camera) {
						// The camera may have been released since this task was queued.
						if (camera.mCameraInstance != null) {
							mCameraHelper.startPreview(camera.mCameraInstance,
									camera.mCurrentCameraId, lastReportedWidth,
									lastReportedHeight, display);
						}
					}
				}
			});
		}
	}

	/**
	 * Owns the open Camera and the current camera id. Its synchronized methods lock this object,
	 * which the queued preview task also locks.
	 */
	private class CameraLoader {
		private Camera mCameraInstance;
		/**
		 * Kept across pause and resume, so recreating the surface reopens the camera that was last
		 * chosen.
		 */
		private int mCurrentCameraId = 0;
		private CameraHelper.CameraInfo2 cameraInfo;

		public void onResume() {
			this.setUpCamera(this.mCurrentCameraId);
		}

		public void onPause() {
			this.releaseCamera();
		}

		public void switchCamera() {
			this.releaseCamera();
			// Cycles through the camera ids: with two cameras, 0 becomes 1 and 1 wraps back to 0.
			this.mCurrentCameraId = (this.mCurrentCameraId + 1)
					% mCameraHelper.getNumberOfCameras();
			this.setUpCamera(this.mCurrentCameraId);
		}

		/**
		 * A safe way to get an instance of the Camera object.
		 */
		private synchronized void setUpCamera(int id) {
			try {
				this.mCameraInstance = mCameraHelper.openCamera(id);
				// If opening or binding to this view's surface throws, the camera is released and
				// left null, so the later preview and picture calls find no camera.
				this.mCameraInstance.setPreviewDisplay(holder);

			} catch (Exception e) {
				e.printStackTrace();
				if (this.mCameraInstance != null) {
					this.mCameraInstance.release();
				}
				this.mCameraInstance = null;
				return;
			}

			Camera.Parameters parameters = this.mCameraInstance.getParameters();

			// Continuous-picture focus needs API 14 or later, and it is set only if this camera
			// lists it as supported.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				// Enable AutoFocus on Cameras with FocusModes
				// (Android 4.0+)
				if (parameters.getSupportedFocusModes().contains(
						Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
					parameters
							.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
				}
			}

			this.mCameraInstance.setParameters(parameters);

			this.cameraInfo = new CameraHelper.CameraInfo2();
			mCameraHelper.getCameraInfo(id, this.cameraInfo);

			// cameraInfo was just filled for this id, so the front check refers to the new camera.
			// The stored mode is then applied to the newly opened instance.
			if (!isFrontCamera() && CameraPreview.this.flashLight != null) {
				CameraPreview.this.flashLight
						.setFlashLightMode(CameraPreview.this.flashLight
								.getFlashLightMode(), this.mCameraInstance);
			}
		}

		private synchronized void releaseCamera() {
			if (this.mCameraInstance != null) {
				// Clears the preview callback and stops the preview before releasing. Nulling both
				// fields makes the front and back checks return false, and a second call does
				// nothing.
				this.mCameraInstance.setPreviewCallback(null);
				this.mCameraInstance.stopPreview();
				this.mCameraInstance.release(); // release the camera for other
												// applications
				this.mCameraInstance = null;
				this.cameraInfo = null;
			}
		}
	}

}
