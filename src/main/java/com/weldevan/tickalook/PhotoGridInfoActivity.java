package com.weldevan.tickalook;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.weldevan.tickalook.SelectGridFragment.GridMode;
import com.weldevan.tickalook.api.ApiConfig.ApiNotification;
import com.weldevan.tickalook.api.ApiManager;
import com.weldevan.tickalook.api.ApiManager.ApiStatus;
import com.weldevan.tickalook.data.GATrackerData;
import com.weldevan.tickalook.data.TagItem;
import com.weldevan.tickalook.utils.AppConfig;
import com.weldevan.tickalook.utils.GeneralUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

/**
 * Turns a taken picture into a look in four steps, each a fragment on the back stack: grid, tags,
 * description, then upload. Each fragment reports through the handler when it shows (99, 97, 94,
 * 93), and the top bar follows.
 */
public class PhotoGridInfoActivity extends BaseFragmentActivity implements View.OnClickListener,
		ApiManager.UploadStatusCallBack {
	public static final String EXTRA_INTENT_IMAGE_URI = "EXTRA_INTENT_IMAGE_URI";
	public static final String EXTRA_INTENT_ROTATION = "EXTRA_INTENT_ROTATION";

	/**
	 * Real screen height and navigation bar height in px; TaggingFragment sizes its edit panel
	 * from them.
	 */
	public static int layoutHeight, navBarHeight;

	private SelectGridFragment selectGridFragment;
	private TaggingFragment taggingFragment;
	private InfoFragment infoFragment;
	private ImageView lookImageView;
	private TextView nextBtn;
	private int step, gridHeight;
	private Bitmap lookImage;
	private byte[] lookJpeg;
	private ArrayList<TagItem> tagItems;
	private String description, gender;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo_grid_info);
		layoutHeight = (int) GeneralUtils.getRealScreenHeight(self);
		navBarHeight = layoutHeight - GeneralUtils.getScreenSize()[1];
		// The look is as wide as the screen with the 625 x 875 shape of uploaded looks.
		gridHeight = (int) (GeneralUtils.getScreenSize()[0] * AppConfig.HEIGHT_TO_WIDTH_RATIO);

		lookImageView = (ImageView) findViewById(R.id.look_image);
		lookImageView.getLayoutParams().height = gridHeight;
		nextBtn = (TextView) findViewById(R.id.done_btn);
		nextBtn.setOnClickListener(this);
		for (int id : new int[] { R.id.grid_one, R.id.grid_two, R.id.grid_left_two, R.id.grid_right_two, R.id.grid_four }) {
			findViewById(id).setOnClickListener(this);
		}
		setBackBtn();
		// Back pops to the previous step; the step itself is tracked through the handler.
		setOnUIChangeListener(new OnUIChangeListener() {
			@Override
			public void onBackStackChanged(int backStackCount) {
			}
		});

		selectGridFragment = SelectGridFragment.newInstance(fragmentCallBackHandler,
				(Uri) getIntent().getParcelableExtra(EXTRA_INTENT_IMAGE_URI), getIntent().getIntExtra(EXTRA_INTENT_ROTATION, 0), true);
		addFragment(selectGridFragment);
	}

	Handler fragmentCallBackHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 92: // no picture to start from
					finishActivity();
					break;
				case 99: // grid shown; its first layout needs the real height
					selectGridFragment.genGridView(selectGridFragment.getCurrentMode() != null ? selectGridFragment.getCurrentMode()
							: GridMode.ONE_IMG, gridHeight);
					showStep(99, R.string.select_grid, R.string.next);
					break;
				case 97: // tagging shown, or its tags changed
					showStep(97, R.string.add_tags, R.string.next);
					break;
				case 94: // description shown
					showStep(94, R.string.info, R.string.next);
					break;
				case 93: // preview shown
					showStep(93, R.string.upload, R.string.upload);
					break;
				case 96: // tag edit panel shown
				case 95: // and hidden again
					findViewById(R.id.top_view).setVisibility(msg.what == 95 ? View.VISIBLE : View.INVISIBLE);
					break;
			}
		}
	};

	private void showStep(int step, int title, int next) {
		this.step = step;
		changeTitle(getString(title));
		nextBtn.setText(next);
		findViewById(R.id.bottom_layout).setVisibility(step == 99 ? View.VISIBLE : View.GONE);
		// The tagging and preview fragments hold only the tags; the look is drawn beneath them.
		lookImageView.setVisibility(step == 97 || step == 93 ? View.VISIBLE : View.GONE);
		findViewById(R.id.share_layout).setVisibility(step == 93 ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.grid_one:
				selectGrid(GridMode.ONE_IMG, GATrackerData.Action_Selected_Grid_1);
				break;
			case R.id.grid_two:
				selectGrid(GridMode.TWO_IMG, GATrackerData.Action_Selected_Grid_2);
				break;
			case R.id.grid_left_two:
				selectGrid(GridMode.LEFT_TWO_IMG, GATrackerData.Action_Selected_Grid_L2R1);
				break;
			case R.id.grid_right_two:
				selectGrid(GridMode.RIGHT_TWO_IMG, GATrackerData.Action_Selected_Grid_L1R2);
				break;
			case R.id.grid_four:
				selectGrid(GridMode.FOUR_IMG, GATrackerData.Action_Selected_Grid_4);
				break;
			case R.id.done_btn:
				next();
				break;
		}
	}

	private void selectGrid(GridMode mode, String action) {
		getTracker().send(new HitBuilders.EventBuilder().setCategory(GATrackerData.Category_Selected_Grid).setAction(action).build());
		selectGridFragment.genGridView(mode, -1);
	}

	private void next() {
		switch (step) {
			case 99:
				if (selectGridFragment.notTakeAllPhoto()) {
					showAlertDialog(getString(R.string.take_all_photo));
				} else {
					lookImage = selectGridFragment.getGridImage();
					lookImageView.setImageBitmap(lookImage);
					taggingFragment = TaggingFragment.newInstance(fragmentCallBackHandler, gridHeight);
					replaceFragmentFromRight(taggingFragment, true);
				}
				break;
			case 97:
				tagItems = taggingFragment.getTagItemArr();
				infoFragment = InfoFragment.newInstance(fragmentCallBackHandler);
				replaceFragmentFromRight(infoFragment, true);
				break;
			case 94:
				description = infoFragment.replaceDescMemberData();
				gender = infoFragment.getGender();
				replaceFragmentFromRight(UploadPhotoFragment.newInstance(fragmentCallBackHandler, tagItems), true);
				break;
			case 93:
				upload();
				break;
		}
	}

	private void upload() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Bitmap.createScaledBitmap(lookImage, AppConfig.FULL_LOOK_IMAGE_WIDTH, AppConfig.FULL_LOOK_IMAGE_HEIGHT, true)
				.compress(Bitmap.CompressFormat.JPEG, AppConfig.UPLOAD_IMAGE_COMPRESS, out);
		lookJpeg = out.toByteArray();
		// Tags were placed in screen px over the look; the scale takes them to its 625 px width.
		float scale = GeneralUtils.getScreenSize()[0] / (float) AppConfig.FULL_LOOK_IMAGE_WIDTH;
		ApiManager.sharedInstance().addApiCallListener(ApiNotification.ApiUploadLookResponse, uploadCallback);
		ApiManager.sharedInstance().uploadLook(self, ApiManager.sharedInstance().token, lookJpeg, description,
				ApiManager.sharedInstance().getTagsArrString(self, AppConfig.FULL_LOOK_IMAGE_WIDTH, AppConfig.FULL_LOOK_IMAGE_HEIGHT, tagItems, scale),
				gender, this);
	}

	/**
	 * Leaves the uploaded picture, saved to a file, the description as typed and the services
	 * chosen on the upload step to Home, which shares the look when it resumes.
	 */
	private void shareLook() {
		for (int id : new int[] { R.id.fb_share_btn, R.id.twitter_share_btn, R.id.pin_share_btn, R.id.weibo_share_btn }) {
			if (((CheckBox) findViewById(id)).isChecked()) {
				HomeActivity.SHARE_LOOK_TO.add(id);
			}
		}
		if (!HomeActivity.SHARE_LOOK_TO.isEmpty()) {
			HomeActivity.SHARE_LOOK_DESC = infoFragment.getDesc();
			HomeActivity.SHARE_LOOK_PICTURE = Uri.fromFile(CameraActivity.saveTempImage(self, lookJpeg));
		}
	}

	/**
	 * Called every 30 seconds from the upload's own thread while it still runs.
	 */
	@Override
	public void showToast() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(self, R.string.unstable_network_connection, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * The grid's gallery pick: SelectGridFragment starts it from this activity with code 2.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 2 && resultCode == RESULT_OK && data != null) {
			try {
				File file = CameraActivity.copyPickedImage(self, data.getData());
				SelectGridFragment.setImage(Uri.fromFile(file), CameraActivity.getRotation(file));
			} catch (IOException e) {
				showAlertDialog(getString(R.string.try_again));
			}
		}
	}

	ApiManager.Callback uploadCallback = new ApiManager.Callback(self) {

		@Override
		public void onApiCallSuccess(ApiNotification type, Object object, Map<String, Object> apiParams) {
			ApiManager.sharedInstance().removeApiCallListener(type, this);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					getTracker().send(new HitBuilders.EventBuilder().setCategory(GATrackerData.Category_Upload)
							.setAction(GATrackerData.Action_Upload).build());
					// Home and the profile reload their looks when they resume.
					PostViewFragment.toRefresh = true;
					ProfileFragment.toRefresh = true;
					shareLook();
					finishActivity();
				}
			});
		}

		@Override
		public void onApiCallFail(ApiNotification type, ApiStatus status, Map<String, Object> apiParams) {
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
