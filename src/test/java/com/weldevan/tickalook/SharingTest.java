/*
 * Checks each share button of a look's share panel against what the service classes record:
 * Facebook's Session, a Twitter server on port 8766, Weibo's sent requests and PinIt's pins. The
 * @Before method clears that recorded state, signs up a unique member and opens the first feed
 * look in PostDetailPagerActivity. It then keeps the description shown and taps the more layout so
 * the share panel is present. Each test taps one button through share() and waits for that
 * service's outcome.
 */
package com.weldevan.tickalook;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.StrictMode;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.facebook.Session;
import com.pinterest.pinit.PinIt;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.weldevan.tickalook.adapter.PostDetailPagerAdapter;
import com.weldevan.tickalook.data.AppSession;
import com.weldevan.tickalook.data.PostItem;
import com.weldevan.tickalook.stub.TwitterStandIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;

/** Each sharing handler, reached from a look's share panel, gets to its service stand-in. */
public class SharingTest extends AppTest {

	private PostDetailPagerActivity detail;
	private PostItem look;
	private String desc;

	@Before
	public void openLookAndItsSharePanel() throws Exception {
		// These fields are static and outlive a test, so they are cleared first; otherwise a
		// sign-in, request or pin from an earlier test would be counted.
		Session.signedInUser = null;
		WeiboShareSDK.sentRequests.clear();
		PinIt.pins.clear();
		// System.nanoTime makes the address differ on every run of this method, so sign-up never
		// meets an address already taken.
		Units.signUp("share" + System.nanoTime() + "@example.com");
		look = Units.feed().get(0);
		detail = Units.openDetail(look);
		ViewPager pager = (ViewPager) detail.findViewById(R.id.viewpager);
		PostDetailPagerAdapter adapter = (PostDetailPagerAdapter) pager.getAdapter();
		// The current page's fragment is read only once the pager's adapter reports two pages.
		waitFor(() -> adapter.getCount() == 2);
		View page = adapter.getFragmentByPosition(pager.getCurrentItem()).getView();
		// Kept as the text every service must receive.
		desc = ((TextView) page.findViewById(R.id.post_msg)).getText().toString();
		// Tapping the more layout makes the share panel present, where share() finds its buttons.
		page.findViewById(R.id.post_more_layout).performClick();
	}

	@After
	public void signOutOfFacebook() {
		// Cleared after each test too, so the user set by the Facebook test does not stay behind
		// for other test classes.
		Session.signedInUser = null;
	}

	private void share(int button) {
		detail.findViewById(R.id.share_panel).findViewById(button).performClick();
	}

	@Test
	public void facebookSignsInThenTheShareDialogReportsCompletion() throws Exception {
		// With a user already signed in, the test expects the handler to store that user's id and
		// a session in AppSession.
		Session.signedInUser = new JSONObject().put("id", "10042").put("name", "Ann Lee")
				.put("email", "ann@example.com").put("gender", "female");
		share(R.id.fb_share_btn);
		waitFor(() -> ShadowLog.getLogsForTag("FacebookHandler").stream()
				.anyMatch(log -> log.msg.equals("Share dialog completed")));
		assertEquals("10042", AppSession.getFacebookId(detail));
		assertNotNull(AppSession.getFBSession(detail));
	}

	@Test
	public void twitterSignsInOnTheWebPageAndTweetsTheLook() throws Exception {
		// The server records the tweets it receives; stop() in the finally block frees port 8766
		// even when an assertion fails.
		TwitterStandIn twitter = new TwitterStandIn(8766);
		try {
			share(R.id.twitter_share_btn);
			waitFor(() -> ShadowDialog.getLatestDialog() != null && webView(ShadowDialog.getLatestDialog().getWindow().getDecorView()) != null);
			WebView web = webView(ShadowDialog.getLatestDialog().getWindow().getDecorView());
			waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
			// The sign-in page answers with a redirect to the app's callback, which a browser follows.
			HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
			// Redirects are not followed, so the Location header can be read and handed to the web
			// view's client as the browser would.
			page.setInstanceFollowRedirects(false);
			assertEquals(302, page.getResponseCode());
			// true means the client handles the callback address itself instead of letting the web
			// view load it.
			assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, page.getHeaderField("Location")));

			waitFor(() -> "Status tweeted successfully.".equals(ShadowToast.getTextOfLatestToast()));
			assertEquals(1, twitter.tweets.size());
			assertEquals(desc, twitter.tweets.get(0).text);
			assertTrue("with the look's picture", twitter.tweets.get(0).media.length > 0);
		} finally {
			twitter.stop();
		}
	}

	/**
	 * Searches the dialog's view tree depth first and returns null when no WebView is found, which
	 * the wait above takes as not ready yet.
	 */
	private static WebView webView(View view) {
		if (view instanceof WebView) {
			return (WebView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				WebView found = webView(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void weiboSignsInAndSendsTextWithTheLooksPicture() throws Exception {
		// detectNetwork on the main thread's policy flags any network call made on that thread
		// while sharing.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().detectNetwork().build();
		StrictMode.setThreadPolicy(policy);
		share(R.id.weibo_share_btn);
		// With no stored token, one tap sends one request, after the sign-in.
		assertEquals(0, WeiboShareSDK.sentRequests.size());
		waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("WEIBO AUTH SUCCESS"));
		waitFor(() -> WeiboShareSDK.sentRequests.size() == 1);
		// The picture is fetched off the main thread, whose policy stays as it was.
		String kept = StrictMode.getThreadPolicy().toString();
		// LAX is set after the policy is read, so later code on this thread runs without the
		// detection.
		StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.LAX);
		// The policies are compared through toString, since the code checks only that the same
		// rules are still in force.
		assertEquals(policy.toString(), kept);
		SendMultiMessageToWeiboRequest sent = (SendMultiMessageToWeiboRequest) WeiboShareSDK.sentRequests.get(0);
		assertEquals(desc, sent.multiMessage.textObject.text);
		assertNotNull("the look's picture", sent.multiMessage.imageObject.image);
	}

	@Test
	public void pinterestPinsTheLooksPicture() {
		share(R.id.pin_share_btn);
		assertEquals(1, PinIt.pins.size());
		// The pin must carry the thumbnail path twice and then the description, in that order.
		assertArrayEquals(new String[]{look.getPostThumbnailPath(), look.getPostThumbnailPath(), desc}, PinIt.pins.get(0));
	}
}
