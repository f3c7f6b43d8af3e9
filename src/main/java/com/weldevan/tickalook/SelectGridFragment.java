/*
 * Builds a photo collage screen: a fragment splits a fixed-height area into one to four picture
 * slots with thin dividers and can render the whole area to a bitmap. newInstance resets the
 * static slot bitmaps and the list of filled slots. onCreate decodes the starting image into slot
 * 0. genGridView lays out the slots for a GridMode, and it can run only after onCreateView has set
 * gridLayout. Tapping any slot except slot 0 records it as selected and opens a camera, gallery
 * and cancel dialog, and the static setImage later fills that slot. Slot state is static, so every
 * instance shares it and newInstance must reset it.
 */
package com.weldevan.tickalook;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.weldevan.tickalook.utils.GeneralUtils;
import com.weldevan.tickalook.utils.ImageUtils;

import java.util.ArrayList;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class SelectGridFragment extends BaseFragment implements View.OnClickListener {
	public enum GridMode {
		ONE_IMG, TWO_IMG, LEFT_TWO_IMG, RIGHT_TWO_IMG, FOUR_IMG
	}

	private GridMode selectedGridMode;
	/**
	 * These fields are static so that the static setImage can reach them. A slot tap sets
	 * selectedImageView and selectedIndex, setImage reads them, and a selectedIndex of -1 means no
	 * slot is chosen.
	 */
	private static PhotoView selectedImageView;
	private static ArrayList<Integer> selectedIndexArr = new ArrayList<Integer>();
	private static ArrayList<Bitmap> photoArr = new ArrayList<Bitmap>();
	private static int selectedIndex = -1;
	/**
	 * Number of slots in the current layout, set by genGridView and read by notTakeAllPhoto and
	 * totalPhotoNum.
	 */
	private static int selectedIndexMax = 1;
	private RelativeLayout gridLayout;
	private int layoutHeight = 0;
	private AlertDialog popupDialog;

	/**
	 * Divider types for getDivider: DIVIDER draws a horizontal line and H_DIVIDER draws a vertical
	 * one.
	 */
	private static final int DIVIDER = 0, H_DIVIDER = 1;

	private Uri imageUri;
	private int rotation;
	private boolean haveTempImage;
	private Handler callbackHandler;

	/**
	 * Counts filled slots that fall inside the current layout and returns true while some are
	 * still empty. For FOUR_IMG with slots 0 and 2 filled, taken is 2, which is below 4, so the
	 * result is true. After switching to TWO_IMG the same list counts only slot 0, and 1 is below
	 * 2.
	 */
	public boolean notTakeAllPhoto() {
		int taken = 0;
		for (int i : selectedIndexArr)
			if (i < selectedIndexMax)
				taken++;
		return taken < selectedIndexMax;
	}

	public int totalPhotoNum() {
		return selectedIndexMax;
	}

	/**
	 * Recycles every bitmap left from the previous collage and clears the filled-slot list,
	 * because both are static and would otherwise carry over into the new fragment.
	 */
	public static SelectGridFragment newInstance(Handler handler, Uri imageUri, int rotation,
			boolean haveTempImage) {
		SelectGridFragment f = new SelectGridFragment();
		f.callbackHandler = handler;
		f.imageUri = imageUri;
		f.haveTempImage = haveTempImage;
		f.rotation = rotation;
		for (int i = 0; i < photoArr.size(); i++) {
			photoArr.get(i).recycle();
		}
		photoArr.clear();
		photoArr = new ArrayList<Bitmap>();
		selectedIndexArr.clear();
		return f;
	}

	private void finish() {
		// Sent from onCreate when there is no starting image, when a handler is set.
		if (callbackHandler != null)
			callbackHandler.sendEmptyMessage(92);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (imageUri != null) {
			// Decodes the starting picture into slot 0 and marks slot 0 as filled. When
			// haveTempImage is set, the temporary file is removed only after decoding has read it.
			Bitmap b = ImageUtils.decodeUri(self, imageUri, Math.max(
					625, 875),
					Bitmap.Config.RGB_565, rotation);
			photoArr.add(0, b);
			if (haveTempImage)
				GeneralUtils.deleteTempImage(imageUri);
			selectedIndexArr.add(0);
		} else {
			finish();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = LayoutInflater.from(getActivity()).inflate(
				R.layout.fragment_select_grid, null);
		gridLayout = (RelativeLayout) v.findViewById(R.id.grid_layout);
		// Sends message 99 once gridLayout is set, because genGridView needs gridLayout and cannot
		// run before this point.
		if (callbackHandler != null)
			callbackHandler.sendEmptyMessage(99);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	public GridMode getCurrentMode() {
		return selectedGridMode;
	}

	/**
	 * Passing h as -1 keeps the height from an earlier call, and any other value resizes
	 * gridLayout first. Bitmaps stay in photoArr, so a mode switch shows the existing pictures and
	 * pads new slots with blanks. With a 1080-pixel screen and height 1200, halfW is 540 and halfH
	 * is 600, so in FOUR_IMG slot 3 is 540x600 at top 600, left 540.
	 */
	public void genGridView(GridMode selectedGridMode, int h) {
		if (h != -1) {
			layoutHeight = h;
			RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) gridLayout.getLayoutParams();
			p.height = layoutHeight;
			gridLayout.requestLayout();
		}
		this.selectedGridMode = selectedGridMode;
		int w = GeneralUtils.getScreenSize()[0];
		int height = layoutHeight;
		
		
		float halfW = w / 2f;
		float halfH = height / 2f;
		// Drops the old slot views and dividers before the new layout is added.
		gridLayout.removeAllViews();
		switch (selectedGridMode) {
		case ONE_IMG:
			selectedIndexMax = 1;
			gridLayout.addView(createImageView(0, w, height, 0, 0));
			break;
		case TWO_IMG:
			selectedIndexMax = 2;
			gridLayout.addView(createImageView(0, (int) halfW, height, 0, 0));
			gridLayout.addView(createImageView(1, (int) halfW, height, 0,
					(int) halfW));
			gridLayout.addView(getDivider(H_DIVIDER, (int) halfW, 0, height));
			break;
		// Slots 0 and 1 stack on the left half, and slot 2 fills the right half.
		case LEFT_TWO_IMG:
			selectedIndexMax = 3;
			gridLayout
					.addView(createImageView(0, (int) halfW, (int) halfH, 0, 0));
			gridLayout.addView(createImageView(1, (int) halfW, (int) halfH,
					(int) halfH, 0));
			gridLayout.addView(createImageView(2, (int) halfW, height, 0,
					(int) halfW));
			gridLayout.addView(getDivider(DIVIDER, 0, (int) halfH, (int) halfW)); // left
			gridLayout.addView(getDivider(H_DIVIDER, (int) halfW, 0, height)); // left-right
			break;
		// Slot 0 fills the left half, and slots 1 and 2 stack on the right half.
		case RIGHT_TWO_IMG:
			selectedIndexMax = 3;
			gridLayout.addView(createImageView(0, (int) halfW, height, 0, 0));
			gridLayout.addView(createImageView(1, (int) halfW, (int) halfH, 0,
					(int) halfW));
			gridLayout.addView(createImageView(2, (int) halfW, (int) halfH,
					(int) halfH, (int) halfW));
			gridLayout.addView(getDivider(DIVIDER, (int) halfW, (int) halfH,
					(int) halfW)); // right
			gridLayout.addView(getDivider(H_DIVIDER, (int) halfW, 0, height)); // left-right
			break;
		// Slots 0 and 1 fill the left column from top to bottom, and slots 2 and 3 fill the right
		// column.
		case FOUR_IMG:
			selectedIndexMax = 4;
			gridLayout
					.addView(createImageView(0, (int) halfW, (int) halfH, 0, 0));
			gridLayout.addView(createImageView(1, (int) halfW, (int) halfH,
					(int) halfH, 0));
			gridLayout.addView(createImageView(2, (int) halfW, (int) halfH, 0,
					(int) halfW));
			gridLayout.addView(createImageView(3, (int) halfW, (int) halfH,
					(int) halfH, (int) halfW));
			gridLayout.addView(getDivider(DIVIDER, 0, (int) halfH, w)); // up-down
			gridLayout.addView(getDivider(H_DIVIDER, (int) halfW, 0, height)); // left-right
			break;
		}
	}

	/**
	 * RelativeLayout.LayoutParams takes width then height. For DIVIDER the line is width wide and
	 * 1dp tall, and for H_DIVIDER it is 1dp wide and width tall, placed by its left and top
	 * margins.
	 */
	private View getDivider(int type, int left, int top, int width) {
		int h = GeneralUtils.convertDipToPixels(1);
		int w = GeneralUtils.convertDipToPixels(1);
		int id = 0;
		View divider = new View(self);
		switch (type) {
		case 0:
			h = width;
			id = R.drawable.black_divider;
			break;
		case 1:
			w = width;
			id = R.drawable.black_divider_horizontal;
			break;
		}
		RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(h, w);
		p.setMargins(left, top, 0, 0);
		divider.setLayoutParams(p);
		divider.setBackground(self.getResources().getDrawable(id));
		return divider;
	}

	/**
	 * Wraps a zoomable PhotoView for one slot in a FrameLayout positioned by margins. genGridView
	 * builds slots in ascending index order, so a missing slot is the next position and the blank
	 * 625x875 placeholder is appended there.
	 */
	private FrameLayout createImageView(final int index, int w, int h, int top,
			int left) {
		RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(w, h);
		p.leftMargin = left;
		p.topMargin = top;
		FrameLayout fl = new FrameLayout(self);
		fl.setLayoutParams(p);
		FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		if (index > photoArr.size() - 1)
			photoArr.add(
					index,
					Bitmap.createBitmap(625,
							875,
							Bitmap.Config.ARGB_8888));
		final PhotoView image = new PhotoView(self);
		Bitmap b = photoArr.get(index);
		if (b != null) {
			// A tap records this slot for setImage. Slot 0 holds the starting image and never
			// opens the menu.
			image.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
				@Override
				public void onViewTap(View view, float x, float y) {
					selectedImageView = image;
					selectedIndex = index;
					if (selectedIndex != 0)
						showPopupMenu();
				}
			});
			image.setImageBitmap(b);
		}
		flp.gravity = Gravity.CENTER;
		image.setLayoutParams(flp);
		fl.addView(image);
		return fl;
	}

	/**
	 * Fills the last tapped slot with the decoded picture, records that slot as filled only once,
	 * and deletes the file at uri. It then clears selectedImageView, so a repeat call without a
	 * new tap does nothing; selectedIndex is left unchanged.
	 */
	public static void setImage(Uri uri, int rotation) {
		if (selectedImageView != null && selectedIndex >= 0) {
			Bitmap b = ImageUtils.decodeUri(self, uri, Math.max(
					625, 875),
					Bitmap.Config.RGB_565, rotation);
			photoArr.set(selectedIndex, b);
			if (!selectedIndexArr.contains(selectedIndex))
				selectedIndexArr.add(selectedIndex);
			selectedImageView.setImageBitmap(b);
			selectedImageView = null;
			GeneralUtils.deleteTempImage(uri);
		}
	}

	// return complete grid view which may contain not same photo size
	public Bitmap getGridImage() {
		return GeneralUtils.getBitmapFromView(gridLayout);
	}

	/**
	 * Handles the popup's buttons. The gallery pick starts from the activity with request code 2,
	 * so its result goes to the activity. Camera and gallery keep the selection for setImage,
	 * while cancel clears it so a later setImage does nothing.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.camera_btn:
			final Intent cameraIntent = new Intent(self, CameraActivity.class);
			cameraIntent.putExtra("EXTRA_INTENT_CAMERA_TYPE",
					"CAMERA_TYPE_GRID_LOOK_IMAGE");
			callStartActFromBottom(cameraIntent);
			hidePopupMenu();
			break;
		case R.id.camera_roll_btn:
			Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
			photoPickerIntent.setType("image/*");
			self.startActivityForResult(photoPickerIntent,
					2);
			hidePopupMenu();
			break;
		case R.id.cancel_btn:
			selectedImageView = null;
			selectedIndex = -1;
			hidePopupMenu();
			break;
		}
	}

	private void hidePopupMenu() {
		if (popupDialog != null)
			popupDialog.dismiss();
	}

	private void showPopupMenu() {
		// Skips when the activity is finishing or a menu is already showing, so repeated taps
		// don't stack dialogs.
		if (!self.isFinishing() && (popupDialog == null || !popupDialog.isShowing())) {
			AlertDialog.Builder builder = new AlertDialog.Builder(self);
			View v = self.getLayoutInflater().inflate(
					R.layout.view_popup_menu, null);
			builder.setView(v);
			builder.setTitle(getString(R.string.please_select));
			v.findViewById(R.id.camera_btn).setOnClickListener(this);
			v.findViewById(R.id.camera_roll_btn).setOnClickListener(this);
			v.findViewById(R.id.cancel_btn).setOnClickListener(this);
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					dialog.dismiss();
				}
			});
			popupDialog = builder.create();
			popupDialog.show();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}
}
