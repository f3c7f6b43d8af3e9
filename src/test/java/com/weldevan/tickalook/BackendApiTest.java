/*
 * Drives the app's ApiManager singleton directly against the BackendServer on port 8765 and checks
 * the objects its parser hands to listeners. The call helper registers a Callback for one
 * notification type, runs the request, pumps the main looper through waitFor until a success or
 * failure arrives, and then removes the listener. landing, session and upload build on call in
 * that order: requests need the API domain that the landing screen downloads, and session sets the
 * login token that later calls pass in. The two tests cover the path from register and login
 * through upload, detail, tick and comment, and the sign-up branch that opens the link-up screen.
 */
package com.weldevan.tickalook;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;

import com.weldevan.tickalook.api.ApiConfig.ApiNotification;
import com.weldevan.tickalook.api.ApiManager;
import com.weldevan.tickalook.data.AppSession;
import com.weldevan.tickalook.data.CommentItem;
import com.weldevan.tickalook.data.CommentListItem;
import com.weldevan.tickalook.data.PostItem;
import com.weldevan.tickalook.data.TagItem;
import com.weldevan.tickalook.utils.Point;
import com.weldevan.tickalook.view.TagView.Orientation;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/** The app's own ApiManager calls against the backend stand-in, with the answers its parser reads. */
public class BackendApiTest extends AppTest {

	/**
	 * Sentinel that call returns when onApiCallFail fires. Callers compare it by identity, so no
	 * parsed answer can be taken for it.
	 */
	static final Object FAILED = new Object();
	/**
	 * Static counter for fresh e-mails and names. It is never reset, so it keeps counting across
	 * both tests in a run.
	 */
	static final AtomicInteger seq = new AtomicInteger();

	/** Runs one ApiManager call with a listener registered as the screens do; its object, or FAILED. */
	static Object call(BaseFragmentActivity host, ApiNotification type, Runnable request) throws Exception {
		// A one-element array lets the anonymous callback hand back its result. Null here means no
		// answer yet, which is what waitFor polls on.
		final Object[] out = new Object[1];
		// The callback is built with host, the same way the screens construct theirs.
		ApiManager.Callback cb = new ApiManager.Callback(host) {
			public void onApiCallStart(ApiNotification t, Map<String, Object> p) {
			}

			public void onApiCallSuccess(ApiNotification t, Object o, Map<String, Object> p) {
				// Success with a null payload is stored as "" so that waitFor still sees a
				// non-null value. Register and upload succeed this way, and the assertEquals("",
				// ...) checks in this class rely on it.
				out[0] = o == null ? "" : o;
			}

			public void onApiCallFail(ApiNotification t, ApiManager.ApiStatus s, Map<String, Object> p) {
				out[0] = FAILED;
			}
		};
		// The listener is registered before the request runs. An answer delivered on the looper
		// before registration would otherwise be missed.
		ApiManager.sharedInstance().addApiCallListener(type, cb);
		request.run();
		try {
			waitFor(() -> out[0] != null);
		} finally {
			// Removed in finally, so a timeout does not leave this listener attached to the shared
			// singleton for later calls.
			ApiManager.sharedInstance().removeApiCallListener(type, cb);
		}
		return out[0];
	}

	/** The landing screen once it has the API domain from the config file. */
	static MainActivity landing() throws Exception {
		// setup() creates, starts and resumes the activity. The config download it starts finishes
		// off the main thread, so waitFor polls until AppSession holds the domain.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(() -> AppSession.haveApiDomain(main));
		return main;
	}

	/** A registered, logged-in member (fresh e-mail); returns the e-mail. */
	static String session(BaseFragmentActivity host) throws Exception {
		// With seq at 2 this yields m3x followed by the nanoTime digits and @example.com. The
		// nanoTime part keeps the address distinct even if the counter repeats.
		String email = "m" + seq.incrementAndGet() + "x" + System.nanoTime() + "@example.com";
		ApiManager api = ApiManager.sharedInstance();
		// The empty last argument is the Facebook id: a plain e-mail sign-up leaves it blank, and
		// the link-up test below passes one.
		assertEquals("", call(host, ApiNotification.ApiRegisterResponse,
				() -> api.registerAccount(host, email, "secret1", "Mia " + seq.get(), "female", "")));
		Object token = call(host, ApiNotification.ApiLoginResponse, () -> api.login(host, email, "secret1"));
		// Login's success object is the token, and ApiManager also keeps it in its token field,
		// which later calls here read.
		assertEquals(api.token, token);
		// Login fills the shared AppSession user info. The test below compares the uploaded look's
		// member id against this one.
		assertNotNull(AppSession.sharedInstance().userInfo().memberId);
		return email;
	}

	static byte[] jpeg() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A blank 625 by 875 bitmap encoded as JPEG at quality 90. The same width and height go to
		// getTagsArrString with the tag below.
		Bitmap.createBitmap(625, 875, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	/** Uploads a look with one shirt tag as the member in session; returns it as the feed lists it. */
	static PostItem upload(BaseFragmentActivity host, String desc) throws Exception {
		ApiManager api = ApiManager.sharedInstance();
		// Item id 1 is the tag the detail check later reads back with item name Shirt.
		TagItem tag = new TagItem();
		tag.setTagPoint(new Point(100, 200));
		tag.setTagOrientation(Orientation.Left_To_Right);
		tag.setItemId(1);
		tag.setBrandName("Acme");
		tag.setColorCode("#c62828");
		tag.setItemLink("");
		ArrayList<TagItem> tags = new ArrayList<TagItem>();
		tags.add(tag);
		// The tag point 100,200 and scale 1f are what the detail test reads back as an x of 100.
		String tagStr = api.getTagsArrString(host, 625, 875, tags, 1f);
		byte[] image = jpeg();
		assertEquals("", call(host, ApiNotification.ApiUploadLookResponse,
				() -> api.uploadLook(host, api.token, image, desc, tagStr, "", () -> { })));
		@SuppressWarnings("unchecked")
		HashMap<String, Object> feed = (HashMap<String, Object>) call(host, ApiNotification.ApiGetLookIndexResponse,
				() -> api.getLookIndex(host, ApiNotification.ApiGetLookIndexResponse, "all", "1", "12"));
		@SuppressWarnings("unchecked")
		PostItem first = ((ArrayList<PostItem>) feed.get("list")).get(0);
		assertEquals(desc, first.getPostDetail().getDescription());
		// Fetches the thumbnail URL the feed reports and compares it byte for byte with the
		// uploaded JPEG.
		try (InputStream in = new URL(first.getPostThumbnailPath()).openStream()) {
			assertArrayEquals(image, in.readAllBytes());
		}
		return first;
	}

	@Test
	public void registerLoginUploadBrowseTickComment() throws Exception {
		MainActivity host = landing();
		ApiManager api = ApiManager.sharedInstance();
		session(host);
		String me = AppSession.sharedInstance().userInfo().memberId;
		PostItem look = upload(host, "Sunday best #linen");
		assertEquals(me, look.getMemberId());
		// The member who uploaded the look is allowed to delete it.
		assertTrue(look.isAllowDelete());

		PostItem detail = (PostItem) call(host, ApiNotification.ApiGetLookDetailResponse,
				() -> api.getLookDetail(ApiNotification.ApiGetLookDetailResponse, host, look.getLookId(), "all"));
		assertEquals(look.getLookId(), detail.getLookId());
		TagItem tag = detail.getPostDetail().getTagsList().get(0);
		assertEquals("Acme", tag.getBrandName());
		assertEquals("Shirt", tag.getItemName());
		assertEquals(Orientation.Left_To_Right, tag.getTagOrientation());
		assertEquals(100f, tag.getTagPoint().x, 0.01f);

		// A tick succeeds with Boolean true. The action text is taken from the app's own string
		// resource.
		assertEquals(true, call(host, ApiNotification.ApiTickLookResponse,
				() -> api.tickLook(host, api.token, look.getLookId(), host.getString(R.string.action_tick))));
		CommentItem sent = (CommentItem) call(host, ApiNotification.ApiAddCommentResponse,
				() -> api.addComment(host, look.getLookId(), api.token, "Lovely"));
		assertEquals("Lovely", sent.getMessage());
		assertTrue(sent.isAllowDelete());
		CommentListItem all = (CommentListItem) call(host, ApiNotification.ApiGetLookCommentResponse,
				() -> api.getLookComment(host, look.getLookId(), "1", "20"));
		// A fresh look with one comment reports a total of 1.
		assertEquals(1, all.getTotalComment());

		detail = (PostItem) call(host, ApiNotification.ApiGetLookDetailResponse,
				() -> api.getLookDetail(ApiNotification.ApiGetLookDetailResponse, host, look.getLookId(), "all"));
		// A second detail read shows the server counted the tick and the comment, one each on this
		// fresh look.
		assertTrue(detail.getPostDetail().isTicked());
		assertEquals(1, detail.getTickCount());
		assertEquals(1, detail.getCommentCount());
	}

	static String alertText() {
		// Message text of the most recent alert dialog, which ConfigDownloadTest also reads.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/**
	 * registerAccount's own 3001 branch: a Facebook sign-up with the e-mail of a member who has no
	 * Facebook link opens the link-up screen for that e-mail. (Wrong password, fbConnect's 3001,
	 * 3003 and 9999 are driven through the screens in AccountJobsTest.)
	 */
	@Test
	public void facebookRegisterWithATakenEmailGoesToTheLinkUp() throws Exception {
		MainActivity host = landing();
		String email = session(host);
		// The same e-mail with an empty password and a Facebook id: registerAccount reports
		// failure and starts LinkUpActivity rather than signing up.
		assertEquals(FAILED, call(host, ApiNotification.ApiRegisterResponse,
				() -> ApiManager.sharedInstance().registerAccount(host, email, "", "Mia", "", "fb-77")));
		// The started Intent carries the taken e-mail and the Facebook id under these two extra
		// keys.
		Intent link = shadowOf(host).getNextStartedActivity();
		assertEquals(LinkUpActivity.class.getName(), link.getComponent().getClassName());
		assertEquals(email, link.getStringExtra("EXISTING_EMAIL_KEY"));
		assertEquals("fb-77", link.getStringExtra("FB_ID_KEY"));
	}
}
