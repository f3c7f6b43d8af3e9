package com.weldevan.tickalook.camera;

import android.content.Context;
import android.hardware.Camera;
import android.view.Display;

import java.util.List;

/**
 * The calls CameraPreview makes on android.hardware.Camera: counting, opening and describing the
 * cameras, choosing sizes and starting the preview upright.
 */
public class CameraHelper {

	public static class CameraInfo2 {
		public int facing;
		public int orientation;
	}

	public CameraHelper(Context context) {
	}

	/**
	 * Sizes are in sensor orientation, so for the portrait picture CameraPreview passes its height
	 * as the first, wide side.
	 */
	public static Camera.Size getBestPictureSize(int width, int height, Camera.Parameters params) {
		return getClosestSize(params.getSupportedPictureSizes(), width, height);
	}

	// The supported size whose area is nearest to width x height.
	private static Camera.Size getClosestSize(List<Camera.Size> sizes, int width, int height) {
		Camera.Size best = null;
		for (Camera.Size size : sizes) {
			if (best == null || Math.abs(size.width * size.height - width * height)
					< Math.abs(best.width * best.height - width * height)) {
				best = size;
			}
		}
		return best;
	}

	public int getNumberOfCameras() {
		return Camera.getNumberOfCameras();
	}

	public Camera openCamera(int id) {
		return Camera.open(id);
	}

	public void getCameraInfo(int cameraId, CameraInfo2 cameraInfo) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		cameraInfo.facing = info.facing;
		cameraInfo.orientation = info.orientation;
	}

	public void startPreview(Camera camera, int cameraId, int width, int height, Display display) {
		CameraInfo2 info = new CameraInfo2();
		getCameraInfo(cameraId, info);
		// Turns the sensor image upright on the display; the front camera's image is mirrored.
		int degrees = display.getRotation() * 90;
		int orientation = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
				? (360 - (info.orientation + degrees) % 360) % 360
				: (info.orientation - degrees + 360) % 360;

		// The preview size can only change while the preview is stopped.
		camera.stopPreview();
		camera.setDisplayOrientation(orientation);
		Camera.Parameters params = camera.getParameters();
		// A turned image swaps the surface's sides in sensor terms.
		Camera.Size size = orientation % 180 == 0
				? getClosestSize(params.getSupportedPreviewSizes(), width, height)
				: getClosestSize(params.getSupportedPreviewSizes(), height, width);
		params.setPreviewSize(size.width, size.height);
		camera.setParameters(params);
		camera.startPreview();
	}
}
