/*
 * Runs the Home feed, look detail, comments, mentions, banners and sharing through the real
 * activities, with BackendServer supplying the data. Each test signs in by registering a fresh
 * member through ApiManager, seeds looks or comments with the api helper, opens HomeActivity
 * through homeCtl, and drives the views with synthetic clicks, touches and layout passes, polling
 * with waitFor while API answers arrive. next builds whichever activity the app started last from
 * its own Intent, so navigation is followed screen by screen. startValues resets the static app
 * state these jobs change, both before and after each test.
 */
package com.weldevan.tickalook;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.Session;
import com.pinterest.pinit.PinIt;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.weldevan.tickalook.adapter.PostBucketListAdapter;
import com.weldevan.tickalook.adapter.PostDetailPagerAdapter;
import com.weldevan.tickalook.api.ApiConfig.ApiNotification;
import com.weldevan.tickalook.api.ApiManager;
import com.weldevan.tickalook.data.AppSession;
import com.weldevan.tickalook.data.PostItem;
import com.weldevan.tickalook.stub.BackendServer;
import com.weldevan.tickalook.utils.GeneralUtils;
import com.weldevan.tickalook.stub.TwitterStandIn;
import com.weldevan.tickalook.view.CustomAdView;
import com.weldevan.tickalook.view.LooksHorizontalScrollView;
import com.weldevan.tickalook.view.TagView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/** The Home feed and look jobs, from the app's start. */
public class FeedJobsTest extends AppTest {

	static int seq;
	/**
	 * The landing activity from the last signIn. It is the context for the API calls here and for
	 * Home's Intent.
	 */
	Activity main;
	/**
	 * Kept so a test can pause and stop Home while a detail screen covers it, then restart and
	 * resume it on return, as the system would.
	 */
	ActivityController<HomeActivity> homeCtl;

	/** The app's start, a member registered through the API (as sign-up does), then Home as login opens it. */
	HomeActivity home() throws Exception {
		signIn();
		return openHome();
	}

	HomeActivity openHome() {
		// Home is built from an Intent on main, so signIn must have run first.
		homeCtl = Robolectric.buildActivity(HomeActivity.class, new Intent(main, HomeActivity.class)).setup();
		return homeCtl.get();
	}

	String signIn() throws Exception {
		return signIn("Feeder " + (seq + 1));
	}

	String signIn(String name) throws Exception {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(() -> AppSession.haveApiDomain(main));
		// The token is cleared first, so the wait below can only end on this registration's token
		// and never on a previous member's.
		ApiManager.sharedInstance().token = null;
		// The wait below shows that a successful registration also sets the token, so no separate
		// login call is made.
		ApiManager.sharedInstance().registerAccount(main, "feed" + (++seq) + "@x.com", "pw", name, "female", "");
		waitFor(() -> ApiManager.sharedInstance().token != null);
		// The new member's id, read from the shared session that registration fills.
		return AppSession.sharedInstance().userInfo().memberId;
	}

	/** A look of the signed-in member, through the app's upload call (the upload screens are another job). */
	void upload(String desc) throws Exception {
		upload(desc, "");
	}

	void upload(String desc, String tags) throws Exception {
		byte[] png;
		// An image the backend serves at /files/seed1.png is fetched and reused as each look's
		// photo.
		try (InputStream in = new URL("http://localhost:8765/files/seed1.png").openStream()) {
			png = in.readAllBytes();
		}
		// An empty tags string uploads a look without tags. The trailing Runnable is an empty
		// callback.
		api(ApiNotification.ApiUploadLookResponse, () -> ApiManager.sharedInstance().uploadLook(main, ApiManager.sharedInstance().token, png, desc, tags, "", () -> {}));
	}

	/** Runs one app API call for state a job needs and returns its result. */
	static Object api(ApiNotification type, Runnable call) throws Exception {
		// Success stores a one-element array, even when the object is null; failure stores an
		// empty array. The length check below tells the two apart.
		AtomicReference<Object[]> res = new AtomicReference<>();
		ApiManager.Callback cb = new ApiManager.Callback() {
			public void onApiCallStart(ApiNotification t, Map<String, Object> p) {}
			public void onApiCallSuccess(ApiNotification t, Object o, Map<String, Object> p) { res.set(new Object[] { o }); }
			public void onApiCallFail(ApiNotification t, ApiManager.ApiStatus s, Map<String, Object> p) { res.set(new Object[0]); }
		};
		ApiManager.sharedInstance().addApiCallListener(type, cb);
		call.run();
		waitFor(() -> res.get() != null);
		ApiManager.sharedInstance().removeApiCallListener(type, cb);
		// Fails the test with the notification's name when the call reported failure.
		assertEquals(type + " failed", 1, res.get().length);
		return res.get()[0];
	}

	/** The activity the app started last, built from its Intent. */
	static <T extends Activity> T next(Class<T> cls) throws Exception {
		// Polls because a start can come from an API callback that arrives later.
		// getNextStartedActivity then consumes the Intent, so each start is read once.
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(cls.getName(), i.getComponent().getClassName());
		// Set up from the app's own Intent, so the new screen sees exactly the extras the app
		// sent.
		return Robolectric.buildActivity(cls, i).setup().get();
	}

	/** The page of the look on screen. */
	static View page(PostDetailPagerActivity d) {
		ViewPager pager = d.findViewById(R.id.viewpager);
		// The adapter keeps fragments by position. The current item's fragment view is the page on
		// screen.
		return ((PostDetailPagerAdapter) pager.getAdapter()).getFragmentByPosition(pager.getCurrentItem()).getView();
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/**
	 * A down and an up at 50,50, 50 ms apart, where at is the gesture's down time.
	 */
	static void tap(View v, long at) {
		v.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, 50, 50, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(at, at + 50, MotionEvent.ACTION_UP, 50, 50, 0));
	}

	static void doubleTap(View v) {
		// Two taps 150 ms apart on the same view, for the look image's double-tap handling.
		long t = SystemClock.uptimeMillis();
		tap(v, t);
		tap(v, t + 150);
	}

	static ListView list(Activity a) {
		return find(a.findViewById(R.id.realtabcontent), ListView.class);
	}

	@SuppressWarnings("unchecked")
	static <T extends View> T find(View v, Class<T> cls) {
		// Depth-first search for the first visible view of the class. Invisible or gone subtrees
		// are skipped, which is how the shown tab's list is found among hidden ones.
		if (v.getVisibility() != View.VISIBLE) return null;
		if (cls.isInstance(v)) return (T) v;
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
			T t = find(((ViewGroup) v).getChildAt(i), cls);
			if (t != null) return t;
		}
		return null;
	}

	static PostBucketListAdapter posts(ListView l) {
		// The feed list carries extra header or footer views, so its adapter is a
		// HeaderViewListAdapter wrapping PostBucketListAdapter.
		return (PostBucketListAdapter) ((HeaderViewListAdapter) l.getAdapter()).getWrappedAdapter();
	}

	/** The items a list holds, whatever its rows. */
	static int items(ListView l) {
		return ((HeaderViewListAdapter) l.getAdapter()).getWrappedAdapter().getCount();
	}

	/** The rows that show looks (the others are ads). */
	static int looks(ListView l) {
		int n = 0;
		// View type 0 marks a look row. The data file's ad row has type 1, as the banner test
		// waits for.
		for (int i = 0; i < posts(l).getCount(); i++) n += posts(l).getItemViewType(i) == 0 ? 1 : 0;
		return n;
	}

	/** The text of view id in row i of the feed, as the row shows it. */
	static String row(ListView l, int i, int id) {
		// Builds a fresh row from the adapter instead of reading the list's children, so rows that
		// are off screen can be read too.
		return ((TextView) posts(l).getView(i, null, l).findViewById(id)).getText().toString();
	}

	/** Lays v out again in its place, as the next frame would. */
	static void layout(View v) {
		// Measures at the view's current size and lays it out at its current bounds, so its
		// children reflect adapter changes without waiting for a frame.
		v.measure(View.MeasureSpec.makeMeasureSpec(v.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(v.getHeight(), View.MeasureSpec.EXACTLY));
		v.layout(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
	}

	/**
	 * Down at fromY, five even moves, then up at toY. From 50 to 350 the moves pass through 110,
	 * 170, 230, 290 and 350.
	 */
	static void drag(View v, float fromY, float toY) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
		for (int i = 1; i <= 5; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, 100, fromY + (toY - fromY) * i / 5, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 100, toY, 0));
	}

	@Test
	public void feedByCategoryRefreshedByPullLoadsMoreByScrolling() throws Exception {
		signIn();
		for (int i = 1; i <= 10; i++) upload("Look " + i);
		HomeActivity home = openHome();
		ListView feed = list(home);
		// Waits for a full first page of 12 looks, the page size the feed asks for.
		waitFor(() -> looks(feed) == 12);
		// Newest first: the last of the ten uploads tops the feed.
		assertEquals("Look 10", row(feed, 0, R.id.post_msg));

		upload("Look 11");
		// A downward drag starting near the top pulls the feed to refresh, which brings in the
		// look just uploaded.
		drag(feed, 50, 350); // pulled down at the top
		waitFor(() -> row(feed, 0, R.id.post_msg).equals("Look 11"));

		// Scrolled to the last row, then pushed on past the end.
		feed.setSelection(posts(feed).getCount() - 1);
		// setSelection applies only on the next layout, so the list is laid out before the upward
		// drags.
		layout(feed);
		drag(feed, 350, 0);
		drag(feed, 350, 0);
		// The wait passes once the next page has been added below the first 12 looks.
		waitFor(() -> looks(feed) > 12);
		// The last row then holds the oldest look the backend has.
		assertEquals("Light linen for the #summer party", row(feed, posts(feed).getCount() - 1, R.id.post_msg));

		home.findViewById(R.id.title_view).performClick();
		// Tapping the title opens the category menu, whose entries sit in its first child.
		ViewGroup menu = home.findViewById(R.id.menu);
		((ViewGroup) menu.getChildAt(0)).getChildAt(2).performClick(); // All, Following, Men, Women
		assertEquals("Men", ((TextView) home.findViewById(R.id.title_view_txt)).getText().toString());
		// The Men feed holds exactly one look in the backend data, which shows that the category
		// filter was applied.
		waitFor(() -> posts(feed).getCount() == 1);
		assertEquals("Raw #denim, straight cut", row(feed, 0, R.id.post_msg));
		home.findViewById(R.id.title_view).performClick();
		((ViewGroup) menu.getChildAt(0)).getChildAt(1).performClick();
		// The view after the list in its parent is the empty-state text.
		TextView none = (TextView) ((ViewGroup) feed.getParent()).getChildAt(1);
		waitFor(() -> posts(feed).getCount() == 0);
		// A new member follows nobody, so Following is empty and shows its message.
		assertEquals("No FOLLOWING looks yet", none.getText().toString());
	}

	@Test
	public void tickFromFeedAndDetailFeedRowFollows() throws Exception {
		HomeActivity home = home();
		ListView feed = list(home);
		waitFor(() -> looks(feed) > 0);
		View row = feed.getChildAt(0);
		// The tick count before ticking; the row must show one more once the server answers.
		int n = Integer.parseInt(text(row, R.id.post_tick_txt));
		row.findViewById(R.id.post_tick_btn).performClick();
		// Until the answer comes the feed takes no other tick, as it holds one pending row.
		assertFalse(feed.isEnabled());
		waitFor(() -> text(row, R.id.post_tick_txt).equals("" + (n + 1)));
		assertEquals("Ticked", text(row, R.id.post_tick_btn));

		row.findViewById(R.id.post_image).performClick();
		PostDetailPagerActivity detail = next(PostDetailPagerActivity.class);
		// Home is paused and stopped while the detail covers it, then restarted on return, as the
		// system would do.
		homeCtl.pause().stop();
		View look = page(detail);
		assertEquals((n + 1) + " ticks", text(look, R.id.post_tick_count));
		// The look is already ticked, so a double tap only brings up the already-ticked alert.
		doubleTap(look.findViewById(R.id.post_image));
		assertEquals(home.getString(R.string.already_ticked), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		// Untick with the button, re-tick by double tap, then untick again; each count change
		// waits for the server's answer.
		look.findViewById(R.id.post_tick_btn).performClick();
		waitFor(() -> text(look, R.id.post_tick_count).equals(n + " ticks"));
		doubleTap(look.findViewById(R.id.post_image));
		waitFor(() -> text(look, R.id.post_tick_count).equals((n + 1) + " ticks"));
		look.findViewById(R.id.post_tick_btn).performClick();
		waitFor(() -> text(look, R.id.post_tick_count).equals(n + " ticks"));
		assertEquals("Tick", text(look, R.id.post_tick_btn));

		detail.onBackPressed();
		homeCtl.restart().resume();
		layout(feed);
		// Back on Home, the same row shows the detail's final state: the count back at n and the
		// button reading Tick.
		assertEquals("" + n, text(feed.getChildAt(0), R.id.post_tick_txt));
		assertEquals("Tick", text(feed.getChildAt(0), R.id.post_tick_btn));
	}

	@Test
	@Config(qualifiers = "h1400dp")
	public void tickOnTheNextLookInTheDetailShowsOnItsFeedRow() throws Exception {
		// The tall screen qualifier makes the feed lay out at least two rows as children.
		HomeActivity home = home();
		ListView feed = list(home);
		waitFor(() -> looks(feed) > 1);
		View second = feed.getChildAt(1);
		int n = Integer.parseInt(text(second, R.id.post_tick_txt));
		feed.getChildAt(0).findViewById(R.id.post_image).performClick();
		PostDetailPagerActivity detail = next(PostDetailPagerActivity.class);
		homeCtl.pause().stop();
		ViewPager pager = detail.findViewById(R.id.viewpager);
		waitFor(() -> pager.getAdapter().getCount() > 1);
		// Paging to item 1 makes the pager fetch the look after it.
		pager.setCurrentItem(1);
		waitFor(() -> pager.getAdapter().getCount() > 2); // the look after it has come
		View look = page(detail);
		look.findViewById(R.id.post_tick_btn).performClick();
		waitFor(() -> text(look, R.id.post_tick_count).equals((n + 1) + " ticks"));

		detail.onBackPressed();
		homeCtl.restart().resume();
		layout(feed);
		// Home reuses the same row view after return, so its texts were updated in place from the
		// tick made in the detail.
		assertSame(second, feed.getChildAt(1));
		assertEquals((n + 1) + " Ticked", text(second, R.id.post_tick_txt) + " " + text(second, R.id.post_tick_btn));
	}

	@Test
	public void tickOnALookGoneMeanwhileTurnsBackWithTheServersMessage() throws Exception {
		signIn();
		upload("Soon gone");
		// The owner's token is saved before home() signs in another member, so the delete below
		// runs as the owner.
		String owner = ApiManager.sharedInstance().token;
		HomeActivity home = home();
		ListView feed = list(home);
		waitFor(() -> looks(feed) > 0);
		View row = feed.getChildAt(0);
		assertEquals("Soon gone", text(row, R.id.post_msg));
		// Its owner deletes it while the other member still has it on screen.
		api(ApiNotification.ApiDeleteLookResponse, () -> ApiManager.sharedInstance().deleteLook(main, owner, posts(feed).getItem(0).getLookId()));

		// The server refuses the tick. The row ends as before it, reading Tick with 0 ticks and
		// the button enabled again, and the alert shows the server's message.
		row.findViewById(R.id.post_tick_btn).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("Look not found.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals("Tick", text(row, R.id.post_tick_btn));
		assertEquals("0", text(row, R.id.post_tick_txt));
		assertTrue(row.findViewById(R.id.post_tick_btn).isEnabled());
	}

	@Test
	public void detailFromFeedSwipesTagsBrandSearchAndShopLink() throws Exception {
		signIn();
		// A raw tags string: point 100,200, direction left, item type 2, brand Linden, a colour,
		// and a shop link written without a scheme.
		upload("Tagged look", "[{\"x\":\"100\",\"y\":\"200\",\"dir\":\"left\",\"type\":2,\"brand\":\"Linden\",\"color\":\"#43a047\",\"url\":\"shop.example.com/jacket\"}]");
		upload("Newest look");
		ListView feed = list(openHome());
		waitFor(() -> looks(feed) > 2);
		String third = row(feed, 3, R.id.post_msg); // row 2 holds the data file's ad
		// After this selection and layout, the first child is feed row 1, the tagged look (row 0
		// is the newer look).
		feed.setSelection(1);
		layout(feed);
		feed.getChildAt(0).findViewById(R.id.post_image).performClick();
		PostDetailPagerActivity detail = next(PostDetailPagerActivity.class);
		ViewPager pager = detail.findViewById(R.id.viewpager);
		// The detail opens on the tapped look with its feed neighbours: the newest look, the
		// tagged look and the third.
		waitFor(() -> pager.getAdapter().getCount() == 3);
		assertEquals("Tagged look", text(page(detail), R.id.post_msg));
		// Swiping to the last page loads the look after it.
		pager.setCurrentItem(2);
		assertEquals(third, text(page(detail), R.id.post_msg));
		waitFor(() -> pager.getAdapter().getCount() == 4);
		pager.setCurrentItem(0);
		assertEquals("Newest look", text(page(detail), R.id.post_msg));
		pager.setCurrentItem(1);
		// Rebuilt by the system, as after a rotation, the screen pages from its look again.
		PostDetailPagerActivity rebuilt = Robolectric.buildActivity(PostDetailPagerActivity.class, detail.getIntent()).setup().recreate().get();
		waitFor(() -> ((ViewPager) rebuilt.findViewById(R.id.viewpager)).getAdapter().getCount() == 3);
		assertEquals("Tagged look", text(page(rebuilt), R.id.post_msg));

		// The tag rows sit in the first child of tag_detail_view; this one belongs to the look's
		// only tag.
		ViewGroup tagRow = (ViewGroup) ((ViewGroup) page(detail).findViewById(R.id.tag_detail_view)).getChildAt(0);
		assertEquals("Linden", text(tagRow, R.id.tag_brand));
		// The brand button opens a brand search. Only the tagged look matches, so the results list
		// has one item.
		tagRow.findViewById(R.id.to_brand_btn).performClick();
		SearchBrandActivity brand = next(SearchBrandActivity.class);
		ListView found = find(brand.findViewById(R.id.realtabcontent), ListView.class);
		waitFor(() -> items(found) == 1);
		find(found.getChildAt(0), ImageView.class).performClick();
		PostDetailPagerActivity fromBrand = next(PostDetailPagerActivity.class);
		View look = page(fromBrand);
		assertEquals("Tagged look", text(look, R.id.post_msg));

		// One tap hides the tags on the photo, the next shows them.
		TagView tag = find(look.findViewById(R.id.root_layout), TagView.class);
		assertEquals(View.VISIBLE, tag.getVisibility());
		tap(look.findViewById(R.id.post_image), SystemClock.uptimeMillis());
		// A single tap's effect shows only after the looper has run one more second of time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.INVISIBLE, tag.getVisibility());
		tap(look.findViewById(R.id.post_image), SystemClock.uptimeMillis());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.VISIBLE, tag.getVisibility());

		tagRow = (ViewGroup) ((ViewGroup) look.findViewById(R.id.tag_detail_view)).getChildAt(0);
		tagRow.findViewById(R.id.to_link_icon).performClick();
		Intent shop = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, shop.getAction());
		assertEquals("http://shop.example.com/jacket", shop.getDataString());
	}

	@Test
	public void commentsReadPostedWithMentionAndDeleted() throws Exception {
		String mia = signIn("Mia Mention");
		HomeActivity home = home();
		ListView feed = list(home);
		waitFor(() -> looks(feed) > 0);
		upload("Chatty look");
		// The look was uploaded after Home opened, so a pull-to-refresh is needed to bring it to
		// the top.
		drag(feed, 50, 350);
		waitFor(() -> row(feed, 0, R.id.post_msg).equals("Chatty look"));
		String lookId = posts(feed).getItem(0).getLookId();
		// Six comments, one more than the detail shows inline.
		for (int i = 1; i <= 6; i++) {
			String c = "Comment " + i;
			api(ApiNotification.ApiAddCommentResponse, () -> ApiManager.sharedInstance().addComment(main, lookId, ApiManager.sharedInstance().token, c));
		}

		feed.getChildAt(0).findViewById(R.id.post_image).performClick();
		PostDetailPagerActivity detail = next(PostDetailPagerActivity.class);
		homeCtl.pause().stop();
		View look = page(detail);
		waitFor(() -> look.findViewById(R.id.tag_comment_view).getVisibility() == View.VISIBLE);
		ViewGroup inline = (ViewGroup) ((ViewGroup) look.findViewById(R.id.add_comment_view)).getChildAt(0);
		// The inline block holds five rows out of the six comments.
		assertEquals(5, inline.getChildCount());
		// The detail shows the first five; the feed row learns the look's total on return.
		detail.onBackPressed();
		homeCtl.restart().resume();
		layout(feed);
		// On return, the feed row shows the look's total of 6 comments.
		assertEquals("6", text(feed.getChildAt(0), R.id.post_comment_txt));

		feed.getChildAt(0).findViewById(R.id.post_comment_btn).performClick();
		CommentViewActivity comments = next(CommentViewActivity.class);
		ListView rows = comments.findViewById(R.id.comment_listview);
		// The comment screen first loads five. Load more fetches the sixth and then hides the
		// button.
		waitFor(() -> items(rows) == 5);
		assertEquals(View.VISIBLE, comments.findViewById(R.id.load_more_btn).getVisibility());
		comments.findViewById(R.id.load_more_btn).performClick();
		waitFor(() -> items(rows) == 6);
		assertEquals(View.GONE, comments.findViewById(R.id.load_more_btn).getVisibility());
		// Oldest first: Comment 1 is row 0.
		assertEquals("Comment 1", commentText(rows, 0));

		// "@M" asks the server for members to tag; the chosen one goes out as member markup.
		EditText input = comments.findViewById(R.id.comment_text);
		// Appended one character at a time so the input's text watcher sees each edit as it would
		// while typing.
		for (char ch : "Hi @M".toCharArray()) input.getText().append(ch);
		ListView suggestions = comments.findViewById(R.id.xlistview);
		// Waits for the server's member suggestions for the query M.
		waitFor(() -> suggestions.getAdapter() != null && suggestions.getAdapter().getCount() > 1);
		layout(suggestions);
		TextView first = suggestions.getChildAt(0).findViewById(R.id.item_txt);
		assertEquals("Mia Mention", first.getText().toString());
		first.performClick();
		// Picking a member replaces the typed query with the full name after the @.
		assertEquals("Hi @Mia Mention", input.getText().toString());
		input.getText().append(" nice");
		comments.findViewById(R.id.send_button).performClick();
		waitFor(() -> items(rows) == 7);
		// The list shows the mention as plain text; the markup the comment was sent with becomes a
		// clickable span.
		assertEquals("Hi @Mia Mention nice", commentText(rows, 6));
		Spanned shown = (Spanned) ((TextView) rows.getAdapter().getView(6, null, rows).findViewById(R.id.comment)).getText();
		// The first clickable span is the mention, and clicking it starts the profile with Mia's
		// member id.
		shown.getSpans(0, shown.length(), ClickableSpan.class)[0].onClick(rows);
		Intent profile = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(mia, profile.getStringExtra("EXTRA_INTENT_MEMBER_ID_KEY"));

		// Swiping the own comment opens its panel; delete, confirm, and the row slides out.
		rows.setSelection(6);
		// Laid out after setSelection so row 6 is on screen. Its child index is its position minus
		// the first visible position.
		layout(rows);
		View own = rows.getChildAt(6 - rows.getFirstVisiblePosition());
		long t = SystemClock.uptimeMillis();
		// A 150 px leftward move across the own comment opens its panel with the delete button.
		own.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 20, 0));
		own.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 50, 20, 0));
		own.findViewById(R.id.delete_button).performClick();
		// Confirms the delete; the list shrinks back to six, with Comment 6 last.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> items(rows) == 6);
		assertEquals("Comment 6", commentText(rows, 5));
	}

	@Test
	public void reportSpamCommentIsTakenOnceAndItsRepeatRefused() throws Exception {
		signIn();
		// Takes a look id from Units.feed() for the comment to report.
		String lookId = Units.feed().get(0).getLookId();
		api(ApiNotification.ApiAddCommentResponse, () -> ApiManager.sharedInstance().addComment(main, lookId, ApiManager.sharedInstance().token, "Cheap followers here"));
		CommentViewActivity comments = Robolectric.buildActivity(CommentViewActivity.class,
				new Intent(main, CommentViewActivity.class).putExtra(CommentViewActivity.EXTRA_INTENT_LOOK_ID_KEY, lookId)).setup().get();
		ListView rows = comments.findViewById(R.id.comment_listview);
		waitFor(() -> items(rows) == 1);
		// Two passes: the first report gets the app's sent message, and the repeat gets the
		// server's refusal text.
		for (String answer : new String[] { comments.getString(R.string.report_spam_comment_sent), "You have already reported this comment." }) {
			rows.getAdapter().getView(0, null, rows).findViewById(R.id.report_button).performClick();
			// In each pass the report button raises a question alert; the positive button confirms
			// it, and after the answer alert its positive button dismisses that.
			assertEquals(comments.getString(R.string.report_spam_comment), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			waitFor(() -> answer.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		}
	}

	@Test
	public void mentionsFollowEditsBeforeTheQueryAndInsideATag() throws Exception {
		String bob = signIn("Bob Buddy");
		signIn("Nia Nudge");
		// Bob and Nia exist only to be suggested; the third member uploads and comments.
		signIn();
		upload("Look to mention on");
		String lookId = Units.feed().get(0).getLookId();
		api(ApiNotification.ApiAddCommentResponse, () -> ApiManager.sharedInstance().addComment(main, lookId, ApiManager.sharedInstance().token, "First"));
		CommentViewActivity comments = Robolectric.buildActivity(CommentViewActivity.class,
				new Intent(main, CommentViewActivity.class).putExtra(CommentViewActivity.EXTRA_INTENT_LOOK_ID_KEY, lookId)).setup().get();
		EditText input = comments.findViewById(R.id.comment_text);
		ListView suggestions = comments.findViewById(R.id.xlistview);
		ListView rows = comments.findViewById(R.id.comment_listview);
		waitFor(() -> items(rows) == 1);
		// Deleting and typing before an open @ query keeps it on its @.
		for (char ch : "Hi @".toCharArray()) input.getText().append(ch);
		// "Hi @" minus the i gives "H @". Ni then typed after the @ and O inserted at index 0 give
		// "OH @Ni", and the query still tracks its @.
		input.getText().delete(1, 2);
		input.getText().append("Ni");
		input.getText().insert(0, "O");
		pick(suggestions, "Nia Nudge");
		assertEquals("OH @Nia Nudge", input.getText().toString());
		// A space and a new @ open a second query, which Bo narrows to Bob Buddy.
		for (char ch : " @".toCharArray()) input.getText().append(ch);
		input.getText().append("Bo");
		pick(suggestions, "Bob Buddy");
		assertEquals("OH @Nia Nudge @Bob Buddy", input.getText().toString());
		// A deletion inside the first tag drops that tag; the second one still goes out.
		input.getText().delete(5, 6);
		assertEquals("OH  @Bob Buddy", input.getText().toString());
		comments.findViewById(R.id.send_button).performClick();
		waitFor(() -> items(rows) == 2);
		assertEquals("OH  @Bob Buddy", commentText(rows, 1));
		Spanned shown = (Spanned) ((TextView) rows.getAdapter().getView(1, null, rows).findViewById(R.id.comment)).getText();
		// The only span left is Bob's, so its click starts his profile.
		shown.getSpans(0, shown.length(), ClickableSpan.class)[0].onClick(rows);
		assertEquals(bob, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra("EXTRA_INTENT_MEMBER_ID_KEY"));
	}

	/** Taps the member once the suggestion panel lists them first. */
	static void pick(ListView suggestions, String member) throws Exception {
		// Lays out on every poll so the children match the adapter, and waits until the named
		// member is listed first, as suggestions change with the query.
		waitFor(() -> {
			layout(suggestions);
			View name = suggestions.getChildCount() > 0 ? suggestions.getChildAt(0).findViewById(R.id.item_txt) : null;
			return name != null && member.equals(((TextView) name).getText().toString());
		});
		suggestions.getChildAt(0).findViewById(R.id.item_txt).performClick();
	}

	static String commentText(ListView rows, int i) {
		// The row view is built fresh from the adapter for index i.
		return text(rows.getAdapter().getView(i, null, rows), R.id.comment);
	}

	@Test
	public void relatedLooksHashtagAndMemberFromDescription() throws Exception {
		String pat = signIn("Pat Pal");
		String me = signIn();
		upload("Older look");
		upload("Old look");
		// The description embeds member markup of the form @[id:name]; the detail shows it as @Pat
		// Pal.
		upload("Main look for #summer with @[" + pat + ":Pat Pal]");
		ListView feed = list(openHome());
		waitFor(() -> looks(feed) > 0);
		feed.getChildAt(0).findViewById(R.id.post_image).performClick();
		PostDetailPagerActivity detail = next(PostDetailPagerActivity.class);
		View look = page(detail);
		assertEquals("Main look for #summer with @Pat Pal", text(look, R.id.post_msg));

		// The member's other looks, newest first; a tap opens one, "show all" lists them.
		waitFor(() -> look.findViewById(R.id.related_look_layout).getVisibility() == View.VISIBLE);
		ViewGroup related = (ViewGroup) find(look.findViewById(R.id.looks_scrollview), LooksHorizontalScrollView.class).getChildAt(0);
		// Two related looks: the member's other two uploads, the newest first.
		assertEquals(2, related.getChildCount());
		related.getChildAt(0).performClick();
		PostDetailPagerActivity relatedDetail = next(PostDetailPagerActivity.class);
		assertEquals("Old look", text(page(relatedDetail), R.id.post_msg));
		// The related detail's Intent names the list it pages through.
		assertEquals("related_look", relatedDetail.getIntent().getStringExtra(PostDetailPagerActivity.EXTRA_INTENT_LIST_TYPE_KEY));
		look.findViewById(R.id.show_all_looks_btn).performClick();
		LooksGalleryActivity gallery = next(LooksGalleryActivity.class);
		ListView all = find(gallery.findViewById(R.id.realtabcontent), ListView.class);
		waitFor(() -> items(all) == 2);
		// The gallery Intent carries the member id under its looks key.
		assertEquals(me, gallery.getIntent().getStringExtra("EXTRA_INTENT_LOOKS_ARR_KEY"));

		Spanned desc = (Spanned) ((TextView) look.findViewById(R.id.post_msg)).getText();
		// The description's spans in text order: #summer first, then @Pat Pal.
		ClickableSpan[] tags = desc.getSpans(0, desc.length(), ClickableSpan.class);
		tags[0].onClick(look);
		HashTagGalleryActivity summer = next(HashTagGalleryActivity.class);
		ListView tagged = find(summer.findViewById(R.id.realtabcontent), ListView.class);
		// Three looks match #summer.
		waitFor(() -> items(tagged) == 3);
		find(tagged.getChildAt(1), ImageView.class).performClick();
		assertEquals("#summer", next(PostDetailPagerActivity.class).getIntent().getStringExtra(PostDetailPagerActivity.EXTRA_INTENT_KEYWORD_KEY));
		tags[1].onClick(look);
		assertEquals(pat, next(ProfileActivity.class).getIntent().getStringExtra("EXTRA_INTENT_MEMBER_ID_KEY"));
	}

	@Test
	public void bannersInTheFeedFullPageAndOnTheNotifications() throws Exception {
		// Makes the backend offer a full-page banner; startValues turns it off again.
		BackendServer.fullBanner = true;
		HomeActivity home = home();
		// The full-page ad opens over Home; its ad loads nothing here, so it closes.
		assertTrue(next(FullPageBannerActivity.class).isFinishing());

		@SuppressWarnings("unchecked")
		List<PostItem> looks = (List<PostItem>) ((Map<String, Object>) api(ApiNotification.ApiGetLookResponse, () -> ApiManager.sharedInstance()
				.getLookIndex(main, ApiNotification.ApiGetLookResponse, "all", "1", "12"))).get("list");
		ListView feed = list(home);
		// One ad row at index 2: looks 0 and 1 fill rows 0 and 1, and look i fills row i+1 after
		// the ad, so the last look sits at row looks.size().
		waitFor(() -> posts(feed).getCount() == looks.size() + 1);
		assertTrue(posts(feed).getView(2, null, feed) instanceof CustomAdView);
		assertEquals(looks.get(1).getPostDetail().getDescription(), row(feed, 1, R.id.post_msg));
		assertEquals(looks.get(2).getPostDetail().getDescription(), row(feed, 3, R.id.post_msg));
		assertEquals(looks.get(looks.size() - 1).getPostDetail().getDescription(), row(feed, looks.size(), R.id.post_msg));

		home.findViewById(R.id.notifications_tab_btn).performClick();
		// Idles the looper so the tab switch's fragment change takes effect.
		shadowOf(Looper.getMainLooper()).idle();
		ListView notes = list(home);
		assertNotSame(feed, notes);
		// The notifications list's first row is an ad.
		assertTrue(((HeaderViewListAdapter) notes.getAdapter()).getView(0, null, notes) instanceof CustomAdView);
	}

	@Test
	public void bannerAnswerWithNoBannerForTheChosenMenuTakesTheAdRowAway() throws Exception {
		signIn();
		upload("A third look for women"); // by a woman, so at least three rows for "Women"
		// How many women's looks the server returns on page 1.
		int women = ((List<?>) ((Map<?, ?>) api(ApiNotification.ApiGetLookResponse, () -> ApiManager.sharedInstance()
				.getLookIndex(main, ApiNotification.ApiGetLookResponse, "women", "1", "12"))).get("list")).size();
		HomeActivity home = openHome();
		ListView feed = list(home);
		waitFor(() -> posts(feed).getItemViewType(2) == 1); // the data file's ad of "All"
		home.findViewById(R.id.title_view).performClick();
		((ViewGroup) ((ViewGroup) home.findViewById(R.id.menu)).getChildAt(0)).getChildAt(3).performClick(); // Women
		waitFor(() -> looks(feed) == women);
		// Home's banner answer comes in now; none of its banners is for "women".
		PostViewFragment fragment = (PostViewFragment) home.getSupportFragmentManager().getFragments().stream()
				.filter(f -> f instanceof PostViewFragment).findFirst().get();
		// Hands the fragment a banner list directly, as Home's banner answer would. None of its
		// banners is for women, so the ad row is removed.
		fragment.setBannerList(ApiManager.sharedInstance().getBannerListByType("look"));
		layout(feed);
		// Rows equal looks, so no ad row remains.
		assertEquals(women, posts(feed).getCount());
		assertEquals(women, looks(feed));
	}

	@Test
	public void sharePanelToFourServicesThenDeleteTheOwnLook() throws Exception {
		signIn();
		upload("Mine to share");
		HomeActivity home = openHome();
		ListView feed = list(home);
		waitFor(() -> looks(feed) > 0);
		int before = looks(feed);
		View row = feed.getChildAt(0);
		View panel = home.findViewById(R.id.share_panel);
		// TwitterStandIn listens on port 8766 and records tweets; it is stopped in finally.
		TwitterStandIn twitter = new TwitterStandIn(8766);
		try {
			// Session.signedInUser is set before the share and cleared in finally, so later tests
			// start without it.
			Session.signedInUser = new JSONObject().put("id", "4711").put("name", "Fay Book");
			row.findViewById(R.id.post_more_layout).performClick();
			// The delete button shows because this member uploaded the look.
			assertEquals(View.VISIBLE, panel.findViewById(R.id.delete_look_btn).getVisibility());
			panel.findViewById(R.id.fb_share_btn).performClick();
			// The share's completion is seen only through the FacebookHandler log tag.
			waitFor(() -> ShadowLog.getLogsForTag("FacebookHandler").stream().anyMatch(l -> l.msg.equals("Share dialog completed")));

			row.findViewById(R.id.post_more_layout).performClick();
			panel.findViewById(R.id.twitter_share_btn).performClick();
			waitFor(() -> ShadowDialog.getLatestDialog() != null && find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class) != null);
			WebView web = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class);
			// The sign-in page redirects to the app's callback; the browser hands that to the client.
			HttpURLConnection signIn = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
			signIn.setInstanceFollowRedirects(false);
			shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, signIn.getHeaderField("Location"));
			waitFor(() -> twitter.tweets.size() == 1);
			assertEquals("Mine to share", twitter.tweets.get(0).text);

			row.findViewById(R.id.post_more_layout).performClick();
			panel.findViewById(R.id.pin_share_btn).performClick();
			// PinIt.pins records each pin; index 2 of the last one holds the look's text.
			assertEquals("Mine to share", PinIt.pins.get(PinIt.pins.size() - 1)[2]);

			// Counted first so the wait can detect this share's new request.
			int sent = WeiboShareSDK.sentRequests.size();
			row.findViewById(R.id.post_more_layout).performClick();
			panel.findViewById(R.id.weibo_share_btn).performClick();
			waitFor(() -> WeiboShareSDK.sentRequests.size() > sent);
			assertEquals("Mine to share", ((SendMultiMessageToWeiboRequest) WeiboShareSDK.sentRequests.get(WeiboShareSDK.sentRequests.size() - 1)).multiMessage.textObject.text);
		} finally {
			twitter.stop();
			Session.signedInUser = null;
		}

		// Deleting from the panel removes one look, and the top row is no longer this one.
		row.findViewById(R.id.post_more_layout).performClick();
		panel.findViewById(R.id.delete_look_btn).performClick();
		waitFor(() -> looks(feed) == before - 1);
		assertNotEquals("Mine to share", row(feed, 0, R.id.post_msg));
	}

	/**
	 * The app's start values of the statics these jobs change: the "all" feed, no refresh asked of
	 * the feed and profile, no full-page ad, and the tag rows' edit panel offset (a tag with a shop
	 * link widens it for the rest of the process).
	 */
	@Before
	@After
	public void startValues() throws Exception {
		// Menu index 0 is the All feed.
		AppSession.setMenuIndex(0);
		PostViewFragment.toRefresh = ProfileFragment.toRefresh = false;
		BackendServer.fullBanner = false;
		// A private static field of PostDetailFragment, reset by reflection to 81 dp converted to
		// pixels.
		Field offset = PostDetailFragment.class.getDeclaredField("EDIT_PANEL_HIDDEN_OFFSET");
		offset.setAccessible(true);
		offset.setInt(null, GeneralUtils.convertDipToPixels(81.0f));
	}
}
