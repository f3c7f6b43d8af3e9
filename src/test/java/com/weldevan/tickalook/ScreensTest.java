/*
 * Walks the app through every activity the manifest declares and every fragment. It reaches each
 * screen by tapping buttons, by calling the navigation methods of StartActivity and HomeActivity,
 * or by building intents with the extras their callers pass. build() launches an activity, idles
 * half a second and records its class and its attached fragments in two sorted sets; open() also
 * requires the screen to stay up with a layout or dialog shown. The one test ends by comparing the
 * recorded activities with the manifest and the fragments with a fixed list, so any screen left
 * unvisited fails it.
 */
package com.weldevan.tickalook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;

import com.weldevan.tickalook.LooksGalleryActivity.LookMode;
import com.weldevan.tickalook.SearchActivity.SearchMode;
import com.weldevan.tickalook.UserListActivity.ListMode;
import com.weldevan.tickalook.api.ApiManager;
import com.weldevan.tickalook.data.AppSession;
import com.weldevan.tickalook.data.DFPBannerData;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/** Every activity of the manifest, with the extras its callers give, and every fragment in its host. */
public class ScreensTest extends AppTest {

	/**
	 * Set equality with the manifest ignores order, but the fragment set's toString must come out
	 * alphabetical to match the expected string at the end.
	 */
	final Set<String> activities = new TreeSet<String>(), fragments = new TreeSet<String>();

	/** Idles the main looper a while: the screen's API calls and images come back. */
	static void settle() throws Exception {
		// The deadline is fixed once, before the lambda captures it; the condition turns true only
		// after 500 ms of wall-clock time, so waitFor keeps polling until then.
		long end = System.currentTimeMillis() + 500;
		waitFor(() -> System.currentTimeMillis() > end);
	}

	/** Starts the activity of the intent as the system would and lets it load. */
	<T extends Activity> T build(Intent intent) throws Exception {
		// The class comes from the intent's component, so any intent taken from
		// getNextStartedActivity can be built without the caller naming its type; T is fixed only
		// by the caller's assignment, hence the unchecked cast.
		@SuppressWarnings("unchecked")
		Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
		T a = Robolectric.buildActivity(cls, intent).setup().get();
		// Settling before shown() lets fragments that appear after the screen's first load be
		// recorded too.
		settle();
		activities.add(cls.getName());
		shown(a);
		return a;
	}

	/** build, then the screen must stay with its layout (or its dialog) shown. */
	<T extends Activity> T open(Intent intent) throws Exception {
		T a = build(intent);
		// A screen passes if it is not finishing and either its content view has children or the
		// latest dialog is showing.
		assertTrue(a.getClass().getSimpleName(), !a.isFinishing() && (((ViewGroup) a.findViewById(android.R.id.content))
				.getChildCount() > 0 || ShadowDialog.getLatestDialog().isShowing()));
		return a;
	}

	/** Notes the fragments whose views are in the activity's window. */
	void shown(Activity a) {
		if (a instanceof FragmentActivity) {
			for (Fragment f : ((FragmentActivity) a).getSupportFragmentManager().getFragments()) {
				// Only fragments whose view is attached to a parent count, so fragments the
				// manager holds without showing them are left out.
				if (f.getView() != null && f.getView().getParent() != null) fragments.add(f.getClass().getSimpleName());
			}
		}
	}

	static Intent next(Activity a) {
		// getNextStartedActivity removes the intent it returns, so each call yields the following
		// started activity, and the call fails once none is left.
		Intent i = shadowOf(a).getNextStartedActivity();
		assertNotNull("nothing started from " + a.getClass().getSimpleName(), i);
		return i;
	}

	<T extends Activity> T click(Activity a, int id) throws Exception {
		a.findViewById(id).performClick();
		// No settling happens between the click and next(), so the click must start its activity
		// at once.
		return open(next(a));
	}

	void clickHere(Activity a, int id) throws Exception {
		// Used for controls that change the screen in place, such as tabs: no new activity is
		// expected, and only the fragments attached after the wait are recorded.
		a.findViewById(id).performClick();
		settle();
		shown(a);
	}

	/** Picks a picture from the gallery on the camera screen, as its pick button asks for. */
	static void pick(CameraActivity camera) throws Exception {
		// The image bytes come from BackendApiTest.jpeg and go into the app's cache directory,
		// where a file Uri can point to them.
		File f = new File(camera.getCacheDir(), "pick.jpg");
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(BackendApiTest.jpeg());
		}
		camera.findViewById(R.id.pick_photo_btn).performClick();
		// Answers the intent the pick button started with RESULT_OK and the file's Uri, as a
		// gallery would return a chosen picture.
		shadowOf(camera).receiveResult(next(camera), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
		settle();
	}

	@Test
	@SuppressWarnings("unchecked")
	public void everyScreenAndFragmentInflates() throws Exception {
		// landing() runs twice: this first MainActivity serves sign-up and the resource and
		// manifest checks, and a second, fresh one serves the mail login.
		MainActivity main = BackendApiTest.landing();
		Resources res = main.getResources();
		assertEquals("raw/tal", res.getResourceTypeName(2131099649) + "/" + res.getResourceEntryName(2131099649));
		// MainActivity is added by hand because landing() builds it without going through build().
		activities.add(MainActivity.class.getName());
		click(main, R.id.sign_up_btn);
		StartActivity login = click(BackendApiTest.landing(), R.id.login_mail_btn);
		BackendApiTest.session(login);
		String me = AppSession.sharedInstance().userInfo().memberId;
		open(new Intent(login, AlertDialogActivity.class).putExtra("EXTRA_INTENT_MESSAGE", "Hello"));
		// Each navigation call on login starts one activity, and open(next(login)) builds it
		// before the next call, so intents are consumed in the order they were started.
		login.toLinkUp("ann@example.com", "fb-1", "ann@example.com", "Ann");
		open(next(login));
		login.toSuggestActivity();
		clickHere(open(next(login)), R.id.skip_btn);

		login.goToHomePage();
		HomeActivity home = open(next(login));
		// Tabs swap fragments inside Home, so clickHere records them without expecting a new
		// activity.
		for (int tab : new int[] { R.id.highlight_tab_btn, R.id.notifications_tab_btn, R.id.home_tab_btn, R.id.profile_tab_btn }) {
			clickHere(home, tab);
		}
		click(click(home, R.id.right_btn_txt), R.id.change_pwd_btn);
		open(new Intent(home, LeaderBoardActivity.class));
		open(new Intent(home, PopularPartiesListActivity.class));
		open(new Intent(home, ArticlesListActivity.class));
		open(new Intent(home, CommentViewActivity.class).putExtra(CommentViewActivity.EXTRA_INTENT_LOOK_ID_KEY, "1"));
		open(new Intent(home, SearchBrandActivity.class).putExtra(SearchBrandActivity.EXTRA_INTENT_TITLE_KEY, "Acme")
				.putExtra(SearchBrandActivity.EXTRA_INTENT_BRAND_ID, 1).putExtra(SearchBrandActivity.EXTRA_INTENT_ITEM_ID, 1));
		// These calls only start activities; the loop below drains and opens all of them in the
		// order they were started.
		home.toProfile("1");
		home.toUserListView("Brands", null, ListMode.ALL_BRAND);
		home.toGalleryView("Looks", me, "", LookMode.USER_LOOK, "self_look");
		home.toHashTagGalleryActivity("summer");
		home.toUserPartiesListView("1");
		home.showPartiesDetail("-1", "#denim");
		home.showTopPartiesDetail("1");
		home.toArticleDetail("http://localhost:8765/files/article1.html");
		home.toInAppBrowser("http://localhost:8765/files/article2.html");
		// One start for each SearchMode value, so the fragment of every search tab gets recorded.
		for (SearchMode mode : SearchMode.values()) home.toSearchView("e", mode);
		for (Intent i = shadowOf(home).getNextStartedActivity(); i != null; i = shadowOf(home).getNextStartedActivity()) open(i);

		// A look link loads the look, opens its detail (PostDetailFragment in the pager) and closes.
		SchemeActivity scheme = build(new Intent(Intent.ACTION_VIEW, Uri.parse("tickalook://look?TheLookId=1"))
				.setClass(home, SchemeActivity.class));
		// The detail is started only after the look has loaded, so the test waits for that start
		// before taking it with next().
		waitFor(() -> shadowOf(scheme).peekNextStartedActivity() != null);
		open(next(scheme));

		// Home opens this one only with a "full" banner cached; the ad stand-in then fails and it closes.
		DFPBannerData full = new DFPBannerData();
		full.setBannerType("full");
		full.setBannerWidth(320);
		full.setBannerHeight(480);
		// bannerList is a private field of ApiManager, so reflection is used to put a "full"
		// banner into it.
		Field banners = ApiManager.class.getDeclaredField("bannerList");
		banners.setAccessible(true);
		((List<DFPBannerData>) banners.get(ApiManager.sharedInstance())).add(full);
		// build rather than open, since open rejects a finishing screen; a close button that can
		// be found shows the layout was inflated.
		assertNotNull(build(new Intent(home, FullPageBannerActivity.class)).findViewById(R.id.close_btn));
		ApiManager.sharedInstance().clearCache();

		home.showCameraView("CAMERA_TYPE_PROFILE_IMAGE");
		CameraActivity profilePhoto = open(next(home));
		pick(profilePhoto);
		// shown runs again because the fragments the pick brings up are attached after the build
		// that first recorded this screen.
		shown(profilePhoto);
		home.showCameraView("CAMERA_TYPE_LOOK_IMAGE");
		CameraActivity camera = open(next(home));
		pick(camera);
		// After a pick, the look camera, unlike the profile camera, goes on to
		// PhotoGridInfoActivity.
		PhotoGridInfoActivity grid = open(next(camera));
		// Each press of done moves the grid screen on in place, and clickHere records the fragment
		// shown after each of the three steps.
		for (int step = 0; step < 3; step++) clickHere(grid, R.id.done_btn);

		Set<String> manifest = new TreeSet<String>();
		// GET_ACTIVITIES lists each declared activity by its fully qualified name, the same form
		// build() records.
		for (ActivityInfo info : main.getPackageManager().getPackageInfo(main.getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
			manifest.add(info.name);
		}
		assertEquals(manifest, activities);
		assertEquals("[CropProfilePhotoFragment, HighlightFragment, InfoFragment, LoginSignupFragment, NotificationFragment, "
				+ "PostDetailFragment, PostViewFragment, ProfileFragment, SearchArticlesFragment, SearchLooksFragment, "
				+ "SearchPartiesFragment, SearchUsersFragment, SelectGridFragment, SuggestedBrandsFragment, "
				+ "SuggestedUsersFragment, TaggingFragment, UploadPhotoFragment]", fragments.toString());
	}
}
