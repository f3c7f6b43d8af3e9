/*
 * Lets the user place a profile photo in a square frame and cut it out. newInstance hands in the
 * image URI, the rotation and a handler, and onCreate decodes the image. Once the layout has been
 * measured, a listener sizes the masking rectangles, fixes the crop square to the layout width and
 * adds a zoomable PhotoView. getCropPhoto then takes a bitmap of the photo layout and copies out
 * that square.
 */
package com.weldevan.tickalook;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.weldevan.tickalook.utils.GeneralUtils;
import com.weldevan.tickalook.utils.ImageUtils;

import uk.co.senab.photoview.PhotoView;

public class CropProfilePhotoFragment extends BaseFragment{
	private Handler callbackHandler;
	private Uri imageUri;
	private Bitmap photo;
	private RelativeLayout cropPhotoLayout;
	
	private RelativeLayout photoLayout;
	
	private View topRect;
	private View bottomRect;
	
	private int cropX;
	private int cropY;
	private int cropWidth;
	/**
	 * Starting at -1 makes getCropPhoto return null until the layout pass has set the crop square.
	 */
	private int cropHeight = -1;
	
	private int rotation;
	
	/**
	 * The only place that sets callbackHandler, imageUri and rotation; onResume posts to the
	 * handler, so the fragment has to be made here.
	 */
	public static CropProfilePhotoFragment newInstance(Handler callbackHandler, Uri imageUri, int rotation) {
		CropProfilePhotoFragment f = new CropProfilePhotoFragment();

		f.callbackHandler = callbackHandler;
		f.imageUri = imageUri;
		f.rotation = rotation;
		
		return f;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without an image the host is closed rather than showing an empty cropper.
		if (imageUri == null) {
			self.finish();
		} else {
			// Evaluates to 875, the target size handed to decodeUri together with RGB_565 and the
			// rotation.
			int targetSize = Math.max(625, 875);
			photo = ImageUtils.decodeUri(self, imageUri, targetSize, Bitmap.Config.RGB_565, rotation);
		}
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_crop_profile_photo, null);
		
		cropPhotoLayout = (RelativeLayout) v.findViewById(R.id.crop_photo_layout);
		photoLayout = (RelativeLayout) v.findViewById(R.id.photo_layout);
		
		topRect = v.findViewById(R.id.top_rect);
		bottomRect = v.findViewById(R.id.bottom_rect);
		
		cropPhotoLayout.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						// Removed on its first call, so the sizes are worked out once, from the
						// first measured width.
						cropPhotoLayout.getViewTreeObserver()
								.removeGlobalOnLayoutListener(this);
						
						int cropPhotoLayoutWidth = cropPhotoLayout.getWidth();
						float minHeight = Math.max(GeneralUtils.getRealScreenHeight(self), GeneralUtils.getScreenSize()[1]);
						// E.g. a 1920 px tall screen and a 1080 px wide layout give (1920 - 1080)
						// / 2 = 420 px for the bottom mask, while the top mask is set to 0.
						float rectHeight = (float) (minHeight - cropPhotoLayoutWidth) / 2;
						
						RelativeLayout.LayoutParams params = (android.widget.RelativeLayout.LayoutParams) topRect
								.getLayoutParams();
						params.height = 0 ;
						topRect.setLayoutParams(params);
						
						params = (android.widget.RelativeLayout.LayoutParams) bottomRect
								.getLayoutParams();
						params.height = (int)rectHeight ;
						bottomRect.setLayoutParams(params);
						
						// The crop square is the top-left region of the photo layout, width by
						// width: in the example, 0,0 and 1080 by 1080.
						cropX = 0;
						cropY = 0;
						cropWidth = cropPhotoLayoutWidth;
						cropHeight = cropPhotoLayoutWidth;
						photoLayout.addView(createImageView(cropPhotoLayoutWidth, (int)minHeight));
					}
				});
		
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	private FrameLayout createImageView(int layoutWidth, int layoutHeight) {
		RelativeLayout.LayoutParams rlParam = new RelativeLayout.LayoutParams(layoutWidth, layoutHeight);
		FrameLayout layout = new FrameLayout(self);
		layout.setLayoutParams(rlParam);
		
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		
		PhotoView photoView = new PhotoView(self);
		// A failed decode leaves photo null, and the view stays empty.
		if (photo != null) {
			photoView.setImageBitmap(photo);
		}
		
		params.gravity = Gravity.CENTER;
		photoView.setLayoutParams(params);
		
		layout.addView(photoView);
		return layout;
	}
	
	public Bitmap getCropPhoto() {
		Bitmap photo = null;
		
		// Any negative crop value, as before layout, yields null; otherwise the square is copied
		// out of a bitmap of the photo layout.
		if (cropX >= 0 && cropY >= 0 && cropWidth >= 0 && cropHeight >= 0) {
			Bitmap viewBitmap = GeneralUtils.getBitmapFromView(photoLayout);
			photo = Bitmap.createBitmap(viewBitmap, cropX, cropY, cropWidth,
					cropHeight);
		}
		
		return photo;
	}

	@Override
	public void onResume() {
		// Message 98 is sent on every resume, before super.onResume.
		callbackHandler.sendEmptyMessage(98);
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

}
