/*
 * Drives the photo and look-upload flows end to end under Robolectric. Each test first registers a
 * member through the API and opens Home. It then walks the camera, grid, tagging, description and
 * upload screens by clicking views, and checks both what the screens show and what the local
 * backend on port 8765 returns afterwards. The shadow camera feeds the picture callback a solid
 * red JPEG, and pick() answers gallery requests with solid-colour JPEGs, so photo checks compare a
 * centre pixel against a known colour. Screens are chained by building the activity named in the
 * shadow's next started intent. The main looper is idled or polled between steps so posted and
 * background work can finish.
 */
package com.weldevan.tickalook;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.Session;
import com.facebook.widget.FacebookDialog;
import com.pinterest.pinit.PinIt;
import com.weldevan.tickalook.api.ApiManager;
import com.weldevan.tickalook.camera.CameraPreview;
import com.weldevan.tickalook.data.AppSession;
import com.weldevan.tickalook.data.TagItem;
import com.weldevan.tickalook.stub.TwitterStandIn;
import com.weldevan.tickalook.view.PhotoCaptureView;
import com.weldevan.tickalook.view.TagView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

/** The camera and look-upload jobs, driven through the app's screens. */
@Config(shadows = UploadJobsTest.JpegCamera.class)
public class UploadJobsTest extends AppTest {

	/** A device camera hands the picture callback JPEG bytes; Robolectric's hands an empty array. */
	@Implements(Camera.class)
	public static class JpegCamera extends ShadowCamera {
		/**
		 * The jpeg callback is invoked synchronously inside takePicture with a 480×640 red JPEG,
		 * and the shutter and raw callbacks are never called; the size check at the end of
		 * takeLookPhoto relies on those 480 and 640 figures.
		 */
		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
			jpeg.onPictureTaken(jpeg(Color.RED), null);
		}
	}

	/**
	 * Shared by tests and helpers and never reset. Each increment gives a member name or a picked
	 * picture's content URI a value not yet used in the run.
	 */
	static int seq;

	/** The device: a back camera with flash and a front camera. */
	@Before
	public void device() {
		// Camera id 0 is back-facing and mounted at 90 degrees; id 1 is front-facing at 270.
		Camera.CameraInfo back = new Camera.CameraInfo(), front = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		back.orientation = 90;
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		front.orientation = 270;
		// Clearing first keeps camera entries from an earlier test from adding extra cameras, so
		// ids 0 and 1 are the only ones.
		ShadowCamera.clearCameraInfo();
		ShadowCamera.addCameraInfo(0, back);
		ShadowCamera.addCameraInfo(1, front);
		// Reports flash support on the shadow package manager; takeLookPhoto expects a flash
		// control to be present on the camera bar.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
	}

	// ---------------------------------------------------------------- jobs

	/** The camera tab's preview, camera switch, flash and countdown (kept), and the shot. */
	@Test
	public void takeLookPhoto() throws Exception {
		member("Taker");
		ActivityController<HomeActivity> home = home();
		CameraActivity camera = openCamera(home);
		CameraPreview preview = camera.findViewById(R.id.CameraPreview);
		// The first child of top_view is the control bar, and the bar's first child is the camera
		// switch, clicked twice here to go to the front camera and back.
		ViewGroup bar = (ViewGroup) ((ViewGroup) camera.findViewById(R.id.top_view)).getChildAt(0);
		bar.getChildAt(0).performClick();
		assertTrue(preview.isFrontCamera());
		// Id 1 is the front camera registered in device().
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		bar.getChildAt(0).performClick();
		assertTrue(preview.isBackCamera());
		// Each control is found by the icon text it shows now. One click each moves it off its
		// "off" state, and the reopened screen must then show the auto-flash and five-countdown
		// icons.
		click(bar, camera.getString(R.string.flashlight_off_icon));
		click(bar, camera.getString(R.string.countdown_off_icon));
		// Flash auto is read from the live camera parameters, not just from the icon.
		assertEquals(Camera.Parameters.FLASH_MODE_AUTO, preview.getCamera().getParameters().getFlashMode());
		camera.findViewById(R.id.close_btn).performClick();
		assertTrue(camera.isFinishing());

		// Restarting Home returns from the closed camera screen. Opening the camera again checks
		// that the flash and countdown settings outlived the screen.
		home.restart().resume();
		camera = openCamera(home);
		bar = (ViewGroup) ((ViewGroup) camera.findViewById(R.id.top_view)).getChildAt(0);
		assertNotNull(find(bar, camera.getString(R.string.flashlight_auto_icon)));
		assertNotNull(find(bar, camera.getString(R.string.countdown_five_icon)));
		TextView shoot = camera.findViewById(R.id.take_photo_btn);
		// With the countdown on, the shot is delayed: after 3 s of main-looper time the button
		// shows a number and no next screen has started. After 10 more seconds the grid screen
		// must have been started.
		shoot.performClick();
		idle(3000);
		assertTrue(shoot.getText().toString().matches("\\d+"));
		assertNull(shadowOf(camera).peekNextStartedActivity());
		idle(10000);
		// The capture rect is in preview pixels, and the output must be that rect scaled to the
		// 480×640 JPEG. For example, a 300 px-wide rect on a 600 px-wide preview gives 240 px,
		// with 1 px allowed for rounding.
		Rect frame = ((PhotoCaptureView) camera.findViewById(R.id.dim_view)).getCaptureRect();
		Bitmap look = cell(next(camera), 0);
		assertTrue(near(look.getPixel(look.getWidth() / 2, look.getHeight() / 2), Color.RED));
		assertEquals(frame.width() * 480 / preview.getWidth(), look.getWidth(), 1);
		assertEquals(frame.height() * 640 / preview.getHeight(), look.getHeight(), 1);
	}

	/** The gallery instead of the camera. */
	@Test
	public void pickLookFromGallery() throws Exception {
		member("Picker");
		CameraActivity camera = openCamera(home());
		// The pick button starts an ACTION_PICK request, which pick() answers with a blue JPEG;
		// the grid screen started next must show it in its first cell.
		camera.findViewById(R.id.pick_photo_btn).performClick();
		Bitmap look = cell(next(pick(camera, Color.BLUE)), 0);
		assertTrue(near(look.getPixel(look.getWidth() / 2, look.getHeight() / 2), Color.BLUE));
	}

	/** A four-photo grid filled from the camera and the gallery; next refuses until all are in. */
	@Test
	public void composeGrid() throws Exception {
		member("Composer");
		PhotoGridInfoActivity grid = lookGrid(home());
		grid.findViewById(R.id.grid_four).performClick();
		// Done on a four-cell grid with only cell 0 filled raises the take_all_photo alert. The
		// alert is dismissed so that a later getLatestAlertDialog refers to a new one.
		grid.findViewById(R.id.done_btn).performClick();
		assertEquals(grid.getString(R.string.take_all_photo), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		ViewGroup cells = grid.findViewById(R.id.grid_layout);
		// Tapping a cell's image opens a chooser dialog. Its camera button starts a camera screen
		// whose shot finishes it and hands the red photo back to cell 1.
		tap(((ViewGroup) cells.getChildAt(1)).getChildAt(0));
		ShadowDialog.getLatestDialog().findViewById(R.id.camera_btn).performClick();
		CameraActivity camera = show(next(grid));
		camera.findViewById(R.id.take_photo_btn).performClick();
		assertTrue(camera.isFinishing());
		// Cells 2 and 3 are filled from the gallery in blue, so the check below expects red in
		// cells 0–1 and blue in cells 2–3.
		for (int c = 2; c < 4; c++) {
			tap(((ViewGroup) cells.getChildAt(c)).getChildAt(0));
			ShadowDialog.getLatestDialog().findViewById(R.id.camera_roll_btn).performClick();
			pick(grid, Color.BLUE);
		}
		for (int c = 0; c < 4; c++) {
			Bitmap photo = cell(grid, c);
			assertTrue(near(photo.getPixel(photo.getWidth() / 2, photo.getHeight() / 2), c < 2 ? Color.RED : Color.BLUE));
		}
		grid.findViewById(R.id.done_btn).performClick();
		// The condition is already true, so this call serves only to let pending work run before
		// the title is read.
		waitFor(() -> true);
		assertEquals(grid.getString(R.string.add_tags), title(grid));
		// The look to tag is the grid as composed on screen (its pixels need Robolectric's native graphics).
		Bitmap look = ((BitmapDrawable) ((ImageView) grid.findViewById(R.id.look_image)).getDrawable()).getBitmap();
		// The composed look must be exactly the size of the grid layout as laid out on screen.
		assertEquals(cells.getWidth(), look.getWidth());
		assertEquals(cells.getHeight(), look.getHeight());
	}

	/** Photos chosen in the four-photo grid for cells the two-photo grid lacks; next still asks for its blank cell. */
	@Test
	public void smallerGridStillAsksForItsBlankCell() throws Exception {
		member("Switcher");
		PhotoGridInfoActivity grid = lookGrid(home());
		grid.findViewById(R.id.grid_four).performClick();
		ViewGroup cells = grid.findViewById(R.id.grid_layout);
		// Cell 3 exists only in the four-photo grid. After filling it and switching to two cells,
		// cell 1 is still blank, so done must show the alert and stay on the select_grid step.
		tap(((ViewGroup) cells.getChildAt(3)).getChildAt(0));
		ShadowDialog.getLatestDialog().findViewById(R.id.camera_roll_btn).performClick();
		pick(grid, Color.BLUE);
		grid.findViewById(R.id.grid_two).performClick();
		grid.findViewById(R.id.done_btn).performClick();
		waitFor(() -> true);
		assertEquals(grid.getString(R.string.take_all_photo), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals(grid.getString(R.string.select_grid), title(grid));
	}

	/** A tag with type, brand from suggestions, colour and link; then moved and flipped. */
	@Test
	public void tagItems() throws Exception {
		member("Tagger");
		PhotoGridInfoActivity grid = lookGrid(home());
		grid.findViewById(R.id.done_btn).performClick();
		waitFor(() -> true);
		// "Ac" is typed into the brand field, and "Acme" is then picked from the suggestions.
		TagView tag = addTag(grid, "Ac", "Acme");
		assertEquals("Acme", tag.getTextView().getText().toString());
		TagItem item = tag.getTagItem();
		assertEquals("Jacket", item.getItemName());
		assertEquals("http://shop.example/jacket", item.getItemLink());
		// The colour chosen in addTag must differ from black.
		assertNotEquals("#000000", item.getColorCode());

		// A drag from (5,5) to (45,65) is an offset of 40 by 60. The tag point's x must move by
		// 40, and the top margin by the old y plus 60, truncated to int.
		long t = SystemClock.uptimeMillis();
		float x = item.getTagPoint().x, y = item.getTagPoint().y;
		tag.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		tag.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 45, 65, 0));
		tag.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 45, 65, 0));
		idle(1000);
		assertEquals(x + 40, item.getTagPoint().x, 0.1);
		assertEquals((int) (y + 60), ((RelativeLayout.LayoutParams) tag.getLayoutParams()).topMargin);

		// Two 30 ms taps 100 ms apart at the same spot must leave the orientation Right_To_Left.
		t = SystemClock.uptimeMillis();
		tag.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		tag.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 5, 5, 0));
		tag.dispatchTouchEvent(MotionEvent.obtain(t + 100, t + 100, MotionEvent.ACTION_DOWN, 5, 5, 0));
		tag.dispatchTouchEvent(MotionEvent.obtain(t + 100, t + 130, MotionEvent.ACTION_UP, 5, 5, 0));
		// The idle lets any delayed tap handling run out before the orientation is read.
		idle(1500);
		assertEquals(TagView.Orientation.Right_To_Left, item.getTagOrientation());
	}

	/** A tap at the tagging area's bottom edge puts the new tag's bottom on that edge. */
	@Test
	public void tagTappedAtTheBottomEdgeEndsOnIt() throws Exception {
		member("Edger");
		PhotoGridInfoActivity grid = lookGrid(home());
		grid.findViewById(R.id.done_btn).performClick();
		waitFor(() -> true);
		ViewGroup tags = grid.findViewById(R.id.tag_layout);
		// The tagging area's height is the look image's layout height. Tapping its last pixel row,
		// the new tag's top margin must be that height minus the tag's height, so the tag's bottom
		// sits on the edge and not past it.
		int taggingHeight = grid.findViewById(R.id.look_image).getLayoutParams().height;
		tap(tags, 100, taggingHeight - 1);
		RelativeLayout.LayoutParams tag = (RelativeLayout.LayoutParams) tags.getChildAt(tags.getChildCount() - 1).getLayoutParams();
		assertEquals(taggingHeight - tag.height, tag.topMargin);
	}

	/** A brand's description with an @member and a suggested #party, and the gender it picks. */
	@Test
	public void describeLookAsBrand() throws Exception {
		// A unique friend name lets the @ suggestion search match a single member.
		String friend = "Friend " + (++seq);
		String friendId = member(friend);
		// Clearing the token lets the wait below see the token from this login rather than the
		// friend's sign-up token.
		ApiManager.sharedInstance().token = null;
		ApiManager.sharedInstance().login(RuntimeEnvironment.getApplication(), "studio@harbourblue.example", "harbour");
		waitFor(() -> ApiManager.sharedInstance().token != null);
		PhotoGridInfoActivity grid = lookGrid(home());
		// The first done goes from the grid to the tags step, and the second from tags to info,
		// where the #summer suggestion must appear.
		grid.findViewById(R.id.done_btn).performClick();
		waitFor(() -> true);
		grid.findViewById(R.id.done_btn).performClick();
		View screen = grid.getWindow().getDecorView();
		waitFor(() -> find(screen, "#summer") != null);
		assertEquals(grid.getString(R.string.info), title(grid));
		EditText desc = grid.findViewById(R.id.info_desc_input);
		// The text is appended in three pieces, so the field sees "@" and then a three-letter
		// prefix of the friend's name before the friend shows among the suggestions.
		desc.getText().append("Worn by ");
		desc.getText().append("@");
		desc.getText().append(friend.substring(0, 3));
		waitFor(() -> find(screen, friend) != null);
		click(screen, friend);
		// Choosing the friend and then #summer must give the friend's name directly followed by
		// "#summer", with no space between them.
		click(screen, "#summer");
		assertEquals("Worn by @" + friend + "#summer", desc.getText().toString());
		// The gender is set to female. The next done goes to the upload step, and the last one
		// uploads and finishes the grid screen.
		grid.findViewById(R.id.girl_btn).performClick();
		grid.findViewById(R.id.done_btn).performClick();
		waitFor(() -> true);
		grid.findViewById(R.id.done_btn).performClick();
		waitFor(() -> grid.isFinishing());

		// The backend stores the mention as @[memberId:name], while the field showed @name; the
		// gender is stored as the female string resource.
		JSONObject look = api("getUserLook", "memberId=" + AppSession.sharedInstance().userInfo().memberId + "&page=1&offset=1")
				.getJSONArray("items").getJSONObject(0);
		assertEquals(grid.getString(R.string.female_str), look.getString("Sex"));
		assertEquals("Worn by @[" + friendId + ":" + friend + "]#summer", look.getString("Description"));
	}

	/** Preview and upload, shared to three services from Home; the look then shows in the feed, on the profile and under its hashtag. */
	@Test
	public void uploadLook() throws Exception {
		String name = "Poster " + (++seq);
		member(name);
		ActivityController<HomeActivity> home = home();
		PhotoGridInfoActivity grid = lookGrid(home);
		grid.findViewById(R.id.done_btn).performClick();
		waitFor(() -> true);
		// addTag taps at (100,100); the stored x of that point is checked at the end of the test.
		addTag(grid, "Harb", "Harbour Blue");
		grid.findViewById(R.id.done_btn).performClick();
		waitFor(() -> true);
		((EditText) grid.findViewById(R.id.info_desc_input)).setText("Rain coat for the #weekend");
		grid.findViewById(R.id.done_btn).performClick();
		waitFor(() -> true);
		assertEquals(grid.getString(R.string.upload), title(grid));
		// The upload step must list the tag's brand.
		assertNotNull(find(grid.getWindow().getDecorView(), "Harbour Blue"));
		Session.signedInUser = new JSONObject().put("id", "4712").put("name", name);
		FacebookDialog.shares.clear();
		PinIt.pins.clear();
		TwitterStandIn twitter = new TwitterStandIn(8766);
		String picture;
		try {
			// Each share option is switched on by its label before done is pressed.
			for (int service : new int[] { R.string.fb_share, R.string.twitter_share, R.string.pin_share }) {
				find(grid.getWindow().getDecorView(), grid.getString(service)).performClick();
			}
			grid.findViewById(R.id.done_btn).performClick();
			waitFor(grid::isFinishing);
			// The shares run on Home, which the upload returns to and which stays open.
			home.restart().resume();
			// Waits for one Facebook share and for a dialog holding a WebView, which is the
			// Twitter sign-in.
			waitFor(() -> FacebookDialog.shares.size() == 1 && ShadowDialog.getLatestDialog() != null
					&& webView(ShadowDialog.getLatestDialog()) != null);
			Context owner = ShadowDialog.getLatestDialog().getContext();
			while (!(owner instanceof Activity)) owner = ((ContextWrapper) owner).getBaseContext();
			assertSame(home.get(), owner);
			assertFalse(home.get().isFinishing());
			// Twitter's sign-in page sends the browser back to the app's callback.
			WebView web = webView(ShadowDialog.getLatestDialog());
			waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
			// Fetches the sign-in page without following redirects, so its Location header is the
			// app's callback URL. The WebView client must claim that URL by returning true, after
			// which exactly one tweet must arrive.
			HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
			page.setInstanceFollowRedirects(false);
			assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, page.getHeaderField("Location")));
			waitFor(() -> twitter.tweets.size() == 1);
			// All get the uploaded picture as one file; Twitter and Pinterest also the description.
			picture = FacebookDialog.shares.get(0)[0];
			assertEquals("Rain coat for the #weekend", twitter.tweets.get(0).text);
			assertArrayEquals(Files.readAllBytes(new File(picture).toPath()), twitter.tweets.get(0).media);
			assertEquals(1, PinIt.pins.size());
			assertArrayEquals(new String[]{Uri.fromFile(new File(picture)).toString(), null, "Rain coat for the #weekend"}, PinIt.pins.get(0));
		} finally {
			Session.signedInUser = null;
			twitter.stop();
		}

		View screen = home.get().getWindow().getDecorView();
		waitFor(() -> find(screen, "Rain coat for the #weekend") != null);
		TextView desc = find(screen, "Rain coat for the #weekend");
		// Clicking every clickable span in the shown description, including #weekend, must start
		// the hashtag gallery, which must report one match.
		for (ClickableSpan span : ((Spanned) desc.getText()).getSpans(0, desc.length(), ClickableSpan.class)) span.onClick(desc);
		HashTagGalleryActivity tagged = next(home.get());
		waitFor(() -> find(tagged.getWindow().getDecorView(), tagged.getString(R.string.matches)) != null);
		assertEquals("1", ((TextView) tagged.findViewById(R.id.total_txt)).getText().toString());

		// The profile tab must show the "my looks" list.
		home.get().findViewById(R.id.profile_tab_btn).performClick();
		waitFor(() -> find(screen, home.get().getString(R.string.my_looks)) != null);
		// The member's newest look must keep the description, and the image served at its
		// ImagePath must equal the uploaded picture byte for byte.
		JSONObject look = api("getUserLook", "memberId=" + AppSession.sharedInstance().userInfo().memberId + "&page=1&offset=5")
				.getJSONArray("items").getJSONObject(0);
		assertEquals("Rain coat for the #weekend", look.getString("Description"));
		try (java.io.InputStream in = new URL(look.getString("ImagePath")).openStream()) {
			assertArrayEquals(in.readAllBytes(), Files.readAllBytes(new File(picture).toPath()));
		}
		// The first tag keeps its brand and item. PosX is scaled from screen to look width: 100 ×
		// 625 / 320 ≈ 195.3, checked to within 1.
		JSONObject tag = api("getLookDetail", "theLookId=" + look.getInt("TheLookId")).getJSONObject("items").getJSONArray("tags").getJSONObject(0);
		assertEquals("Harbour Blue", tag.getString("BrandName"));
		assertEquals("Jacket", tag.getString("ItemName"));
		// Placed at x 100 on the 320 px screen: x 195 on the 625 px look.
		assertEquals(100 * 625 / 320f, Float.parseFloat(tag.getString("PosX")), 1);
	}

	/** A new profile picture from the camera, cropped and uploaded, shows in the settings and profile. */
	@Test
	public void changeProfilePicture() throws Exception {
		String name = "Portrait " + (++seq);
		member(name);
		ActivityController<HomeActivity> home = home();
		View screen = home.get().getWindow().getDecorView();
		home.get().findViewById(R.id.profile_tab_btn).performClick();
		waitFor(() -> find(screen, name) != null);
		click(screen, home.get().getString(R.string.setting));
		// Home is paused and stopped by hand, as if covered, and the settings screen is built from
		// Home's next started intent.
		home.pause().stop();
		ActivityController<ProfileSettingActivity> settings = Robolectric.buildActivity(ProfileSettingActivity.class,
				shadowOf(home.get()).getNextStartedActivity()).setup();
		ImageView pic = settings.get().findViewById(R.id.profile_pic);
		pic.performClick();
		settings.pause().stop();
		CameraActivity camera = show(next(settings.get()));
		TextView shoot = camera.findViewById(R.id.take_photo_btn);
		// The first click takes the red picture and relabels the button to done; the second click
		// confirms it and finishes the camera.
		shoot.performClick();
		waitFor(() -> true);
		assertEquals(camera.getString(R.string.done), shoot.getText().toString());
		shoot.performClick();
		waitFor(() -> camera.isFinishing());

		settings.restart().resume();
		// Back on settings, the profile picture must be red at its centre.
		waitFor(() -> pic.getDrawable() != null && red(((BitmapDrawable) pic.getDrawable()).getBitmap()));
		settings.get().onBackPressed();
		home.restart().resume();
		// Home's profile must show at least one visible image view whose bitmap is red at its
		// centre.
		waitFor(() -> {
			for (View v : views(screen, new java.util.ArrayList<>())) {
				if (v instanceof ImageView && v.isShown() && ((ImageView) v).getDrawable() instanceof BitmapDrawable
						&& red(((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap())) return true;
			}
			return false;
		});
	}

	// ---------------------------------------------------------------- helpers

	/** Registers a member through the API, as sign-up does; returns the member id. */
	static String member(String name) throws Exception {
		// MainActivity is built first, and the test waits until it holds an API domain, so the
		// registration goes to the backend.
		final Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(() -> AppSession.haveApiDomain(main));
		// Clearing the token lets the wait detect the new member's token. nanoTime in the address
		// keeps each registration's email distinct.
		ApiManager.sharedInstance().token = null;
		ApiManager.sharedInstance().registerAccount(main, "m" + System.nanoTime() + "@x.com", "pw", name, "female", "");
		waitFor(() -> ApiManager.sharedInstance().token != null);
		return AppSession.sharedInstance().userInfo().memberId;
	}

	/** Home, as log-in or sign-up opens it, for the member signed in last. */
	static ActivityController<HomeActivity> home() {
		// Built with an explicit intent and set up through resume.
		return Robolectric.buildActivity(HomeActivity.class, new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class)).setup();
	}

	/** The camera tab, over Home, with its preview shown. */
	static CameraActivity openCamera(ActivityController<HomeActivity> home) throws Exception {
		// Home is paused and stopped as if covered, then the camera screen it started is built and
		// given its first frame.
		home.get().findViewById(R.id.camera_tab_btn).performClick();
		home.pause().stop();
		return show(next(home.get()));
	}

	/** A shot from the camera tab, on the grid step. */
	static PhotoGridInfoActivity lookGrid(ActivityController<HomeActivity> home) throws Exception {
		// Takes a shot and returns the activity the camera screen starts next; next() fails if
		// none was started.
		CameraActivity camera = openCamera(home);
		camera.findViewById(R.id.take_photo_btn).performClick();
		return next(camera);
	}

	/** Taps the photo, then fills the tag panel: type Jacket, brand from suggestions, second colour, link. */
	static TagView addTag(PhotoGridInfoActivity grid, String typed, String brand) throws Exception {
		ViewGroup tags = grid.findViewById(R.id.tag_layout);
		// The tap at (100,100) opens the tag editor as a popup window, read back as the
		// application's latest one.
		tap(tags, 100, 100);
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		View panel = popup.getContentView();
		panel.findViewById(R.id.tag_type_input_view).performClick();
		waitFor(() -> find(panel, "Jacket") != null);
		click(panel, "Jacket");
		((EditText) panel.findViewById(R.id.tag_brand_input_view)).setText(typed);
		waitFor(() -> find(panel.findViewById(R.id.brand_ac_text_view), brand) != null);
		click(panel, brand);
		panel.findViewById(R.id.tag_color_input_view).performClick();
		waitFor(() -> find(panel, grid.getString(R.string.no_color)) != null);
		// The colour list is the grandparent of the row showing no_color. Its child 2 is clicked
		// at position 2 with id 2.
		ListView colours = (ListView) find(panel, grid.getString(R.string.no_color)).getParent().getParent();
		colours.performItemClick(colours.getChildAt(2), 2, 2);
		((EditText) panel.findViewById(R.id.tag_url_input_view)).setText("http://shop.example/jacket");
		click(panel, grid.getString(R.string.done));
		// Done must close the panel. The tag layout's last child is the tag just added.
		assertFalse(popup.isShowing());
		return (TagView) tags.getChildAt(tags.getChildCount() - 1);
	}

	/** The window's first frame: views draw, and the camera preview's surface is created. */
	static <T extends Activity> T show(T a) throws Exception {
		// Draws the decor view into a bitmap of its own size to run a first draw pass.
		View d = a.getWindow().getDecorView();
		d.draw(new Canvas(Bitmap.createBitmap(d.getWidth(), d.getHeight(), Bitmap.Config.ARGB_8888)));
		CameraPreview preview = a.findViewById(R.id.CameraPreview);
		if (preview != null) {
			// The fake surface holder's callbacks are fired by hand, created and then changed to
			// the preview's size, and the test waits until a camera is open and previewing.
			ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(preview)).getFakeSurfaceHolder();
			for (SurfaceHolder.Callback c : holder.getCallbacks()) c.surfaceCreated(holder);
			holder.emitSurfaceChanged(0, preview.getWidth(), preview.getHeight());
			waitFor(() -> preview.getCamera() != null && ((ShadowCamera) Shadow.extract(preview.getCamera())).isPreviewing());
		}
		return a;
	}

	/** The gallery answers the pick the activity started with a picture of one colour. */
	static <T extends Activity> T pick(T a, int color) {
		// Takes the pending result request and checks that it is a pick. A content URI made unique
		// by seq serves a JPEG of the given colour and is returned with RESULT_OK.
		ShadowActivity.IntentForResult request = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, request.intent.getAction());
		Uri uri = Uri.parse("content://media/external/images/media/" + (++seq));
		shadowOf(a.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(jpeg(color)));
		shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(uri));
		return a;
	}

	@SuppressWarnings("unchecked")
	static <T extends Activity> T next(Activity from) throws Exception {
		// The started intent's component class is loaded by name and built with that same intent.
		// The caller's inferred T decides the cast, so a wrong type fails at the caller.
		Intent i = shadowOf(from).getNextStartedActivity();
		assertNotNull(i);
		return (T) Robolectric.buildActivity((Class<T>) Class.forName(i.getComponent().getClassName()), i).setup().get();
	}

	/** The photo a grid cell shows. */
	static Bitmap cell(PhotoGridInfoActivity grid, int index) {
		// Takes the first child of the cell at index and expects its drawable to be a
		// BitmapDrawable.
		ViewGroup cells = grid.findViewById(R.id.grid_layout);
		return ((BitmapDrawable) ((ImageView) ((ViewGroup) cells.getChildAt(index)).getChildAt(0)).getDrawable()).getBitmap();
	}

	static String title(Activity a) {
		return ((TextView) a.findViewById(R.id.title_view)).getText().toString();
	}

	/** Within JPEG's error of the colour. */
	static boolean near(int pixel, int color) {
		// Sums the absolute red, green and blue differences and ignores alpha. For example, a
		// decoded pixel of (250,4,2) against red gives 5+4+2 = 11 < 24 and passes.
		return Math.abs(Color.red(pixel) - Color.red(color)) + Math.abs(Color.green(pixel) - Color.green(color))
				+ Math.abs(Color.blue(pixel) - Color.blue(color)) < 24;
	}

	static boolean red(Bitmap b) {
		// A null bitmap counts as not red.
		return b != null && near(b.getPixel(b.getWidth() / 2, b.getHeight() / 2), Color.RED);
	}

	static void idle(long ms) {
		// Advances the main looper's clock by ms and runs whatever falls due, so delayed posts
		// fire without real waiting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	static void tap(View v) {
		tap(v, 10, 10);
	}

	static void tap(View v, float x, float y) {
		// Down and up share the same down time and are 50 ms apart. The 500 ms idle afterwards
		// lets delayed click handling run.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		idle(500);
	}

	static WebView webView(Dialog dialog) {
		// Returns the first WebView in depth-first order, or null if there is none.
		for (View v : views(dialog.getWindow().getDecorView(), new java.util.ArrayList<>())) {
			if (v instanceof WebView) return (WebView) v;
		}
		return null;
	}

	static java.util.List<View> views(View v, java.util.List<View> out) {
		// Pre-order depth-first walk that appends each view to out and returns the same list.
		out.add(v);
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), out);
		return out;
	}

	static TextView find(View root, String text) {
		// Matches only shown TextViews whose whole text equals text, first in pre-order; buttons
		// match too, since they are TextViews.
		for (View v : views(root, new java.util.ArrayList<>())) {
			if (v instanceof TextView && v.isShown() && text.equals(((TextView) v).getText().toString())) return (TextView) v;
		}
		return null;
	}

	/** Clicks the shown text, or the nearest clickable view holding it. */
	static void click(View root, String text) {
		// Climbs the parents until one has a click listener or the parent is no longer a View,
		// then clicks and idles the main looper.
		View v = find(root, text);
		assertNotNull(text, v);
		while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
		v.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static byte[] jpeg(int color) {
		// A 480×640 bitmap filled with one colour, compressed to JPEG at quality 90.
		Bitmap b = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	/** What the backend now holds, read as any client would. */
	static JSONObject api(String call, String query) throws Exception {
		// Plain GET against the same local backend; the caller must encode the query, and the body
		// is parsed as UTF-8 JSON.
		try (java.io.InputStream in = new URL("http://localhost:8765/api/" + call + "?" + query).openStream()) {
			return new JSONObject(new String(in.readAllBytes(), "UTF-8"));
		}
	}
}
