/*
 * Walks the profile, follow, list, settings, leaderboard and brand screens the way a user reaches
 * them, starting from MainActivity under Robolectric. Test data is set up through the shared
 * ApiManager: send adds a listener for one ApiNotification type, runs the call and waits for
 * success or failure, and member, upload, follow and tick build on it. Each registration changes
 * which member the singleton acts for, so the order of those calls decides who follows or ticks
 * whom. next turns each started intent into a real activity and records its controller, so back
 * can resume the screen below. views and texts read the screen as an ordered list of visible views
 * and their texts, including adapter rows, which lets assertSeq check for runs of texts that sit
 * next to each other.
 */
package com.weldevan.tickalook;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.Session;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.weldevan.tickalook.api.ApiConfig.ApiNotification;
import com.weldevan.tickalook.api.ApiManager;
import com.weldevan.tickalook.data.AppSession;
import com.weldevan.tickalook.data.PostItem;
import com.weldevan.tickalook.data.ProfileDetail;
import com.weldevan.tickalook.stub.TwitterStandIn;
import com.weldevan.tickalook.view.SelectorView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowLog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

/** The profile, follow, list, settings, leaderboard and brands jobs, from the app's start. */
public class ProfileJobsTest extends AppTest {

	/**
	 * Counter used by email; it is static so it keeps counting across tests in one JVM.
	 */
	static int seq;
	/**
	 * Holds the controller of every activity built by next, so back and the Home refreshes can
	 * pause and resume it.
	 */
	final Map<Activity, ActivityController<?>> controllers = new HashMap<>();
	/**
	 * The MainActivity built by start; it is the context passed to every ApiManager call.
	 */
	Activity main;
	/**
	 * Set by annWithAPoint so the leaderboard tests can tick the same look again.
	 */
	String look;

	static String email(String name) {
		// For example, the first call with "ann" gives "ann1x" followed by the nanoTime and
		// "@x.com"; the counter and the clock together keep each registration's address new.
		return name + (++seq) + "x" + System.nanoTime() + "@x.com";
	}

	/** The first start: the config is fetched, nobody is logged in. */
	void start() throws Exception {
		// setup() takes the activity through create, start and resume; the wait then holds until
		// AppSession has the API domain, so later calls run after the config fetch.
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(() -> AppSession.haveApiDomain(main));
	}

	/** Registers a member through the app's ApiManager, which then acts as that member; returns its id. */
	String member(String email, String name) throws Exception {
		call(ApiNotification.ApiRegisterResponse, () -> ApiManager.sharedInstance().registerAccount(main, email, "secret", name, "male", ""));
		// Registering leaves the new member in AppSession, so its id is read straight after.
		return AppSession.sharedInstance().userInfo().memberId;
	}

	void follow(String id) throws Exception {
		// Follows as whoever registered or logged in last, using the singleton's current token;
		// the callback's hooks are left empty because send waits on the API listener instead.
		call(ApiNotification.ApiFollowUserResponse, () -> ApiManager.sharedInstance().followUser(main, ApiManager.sharedInstance().token, "follow", id, new ApiManager.FollowUserCallBack() {
			public void onStart(String m) {}
			public void onFinish(String m) {}
			public void onFail(String m) {}
		}));
	}

	void tick(String lookId) throws Exception {
		call(ApiNotification.ApiTickLookResponse, () -> ApiManager.sharedInstance().tickLook(main, ApiManager.sharedInstance().token, lookId, "tick"));
	}

	boolean login(String email, String pwd) throws Exception {
		// The success flag is returned as it is, so a refused login gives false instead of failing
		// the test.
		return (Boolean) send(ApiNotification.ApiLoginResponse, () -> ApiManager.sharedInstance().login(main, email, pwd))[0];
	}

	Object call(ApiNotification type, Runnable r) throws Exception {
		Object[] res = send(type, r);
		// The failure message names the ApiNotification type; on success only the result slot is
		// returned.
		assertTrue(type + " failed", (Boolean) res[0]);
		return res[1];
	}

	/** Runs an ApiManager call; returns { succeeded, result }. */
	Object[] send(ApiNotification type, Runnable r) throws Exception {
		// Holds null until either callback stores an outcome, and the waitFor below polls for
		// that.
		AtomicReference<Object[]> res = new AtomicReference<>();
		ApiManager.Callback cb = new ApiManager.Callback() {
			public void onApiCallStart(ApiNotification t, Map<String, Object> p) {}
			public void onApiCallSuccess(ApiNotification t, Object o, Map<String, Object> p) { res.set(new Object[] { true, o }); }
			public void onApiCallFail(ApiNotification t, ApiManager.ApiStatus s, Map<String, Object> p) { res.set(new Object[] { false, null }); }
		};
		// The listener is added before the call runs, so a quick reply is still heard.
		ApiManager.sharedInstance().addApiCallListener(type, cb);
		r.run();
		waitFor(() -> res.get() != null);
		// Removing the listener keeps listeners for the same type from piling up over later calls.
		ApiManager.sharedInstance().removeApiCallListener(type, cb);
		return res.get();
	}

	/** The app's start with stored credentials: Main, then Start logs in, then Home. */
	HomeActivity home(String email, String pwd) throws Exception {
		AppSession.setAccountEmail(main, email);
		AppSession.setAccountPassword(main, pwd);
		// With credentials stored, MainActivity is expected to start StartActivity, which in turn
		// starts Home; the Main instance itself is not kept.
		Activity s = next(Robolectric.buildActivity(MainActivity.class).setup().get());
		assertTrue(s instanceof StartActivity);
		return (HomeActivity) next(s);
	}

	/** Builds the activity the given one started last. */
	Activity next(Activity from) throws Exception {
		AtomicReference<Intent> i = new AtomicReference<>();
		// getNextStartedActivity removes the intent it returns, so each started intent is built
		// only once.
		waitFor(() -> { i.set(shadowOf(from).getNextStartedActivity()); return i.get() != null; });
		@SuppressWarnings("unchecked")
		Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(i.get().getComponent().getClassName());
		ActivityController<? extends Activity> ac = Robolectric.buildActivity(c, i.get()).setup();
		// Recorded so back and the tests can later pause and resume this screen.
		controllers.put(ac.get(), ac);
		return ac.get();
	}

	/** Back from the screen on top to the one below it. */
	void back(Activity top, Activity below) {
		top.finish();
		// Pausing and resuming the lower screen runs its resume handling as a return to it would,
		// which is where the tests expect counts to refresh.
		controllers.get(below).pause().resume();
	}

	/** The texts appear in this order, one after the other. */
	static void assertSeq(List<String> texts, String... seq) {
		// Collections.indexOfSubList needs the texts to be adjacent: for example, [My Looks, 1, My
		// Ticks] matches ("My Looks", "1") at index 0. The failure message is the whole list.
		assertTrue(texts.toString(), Collections.indexOfSubList(texts, List.of(seq)) >= 0);
	}

	/** Uploads a look as the member acting now; returns its id. */
	String upload(String desc) throws Exception {
		call(ApiNotification.ApiUploadLookResponse, () -> ApiManager.sharedInstance().uploadLook(main, ApiManager.sharedInstance().token, new byte[] { 1 }, desc, "", "female", () -> {}));
		ProfileDetail p = (ProfileDetail) call(ApiNotification.ApiGetSelfProfileResponse, () -> ApiManager.sharedInstance().getSelfProfile(main, ApiManager.sharedInstance().token));
		return p.getLooksArr().get(0).getLookId();
	}

	static View root(Activity a) {
		return a.getWindow().getDecorView();
	}

	static View root(Dialog d) {
		return d.getWindow().getDecorView();
	}

	/** The visible views under v, list rows taken from their adapters. */
	static List<View> views(View v) {
		List<View> l = new ArrayList<>();
		collect(v, l);
		return l;
	}

	static void collect(View v, List<View> l) {
		// A view that is not VISIBLE is skipped together with all of its children.
		if (v.getVisibility() != View.VISIBLE) return;
		l.add(v);
		if (v instanceof AdapterView) {
			Adapter a = ((AdapterView<?>) v).getAdapter();
			// Rows are built from the adapter with a null convertView, not read from the
			// AdapterView's children, so every row the adapter holds is walked in adapter order.
			for (int i = 0; a != null && i < a.getCount(); i++) collect(a.getView(i, null, (ViewGroup) v), l);
		} else if (v instanceof ViewGroup) {
			// Other containers are walked child by child, so the list keeps the layout order that
			// assertSeq relies on.
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), l);
		}
	}

	static List<String> texts(View v) {
		List<String> l = new ArrayList<>();
		for (View x : views(v)) if (x instanceof TextView) l.add(((TextView) x).getText().toString());
		return l;
	}

	static List<View> byId(View root, int id) {
		List<View> l = new ArrayList<>();
		for (View x : views(root)) if (x.getId() == id) l.add(x);
		return l;
	}

	static TextView byText(View root, String text) {
		// Returns the first exact match in walk order; when there is none, the error lists every
		// text on screen.
		for (View x : views(root)) if (x instanceof TextView && ((TextView) x).getText().toString().equals(text)) return (TextView) x;
		throw new AssertionError("no " + text + " in " + texts(root));
	}

	/** The "show all" button of the profile section with this title. */
	static View showAll(View root, String title) {
		// Relies on the section title and its show_all_looks_btn sharing the same parent layout.
		return ((View) byText(root, title).getParent()).findViewById(R.id.show_all_looks_btn);
	}

	static void waitText(Activity a, String text) throws Exception {
		// Screens fill in after their API replies, so the test polls until the text appears.
		waitFor(() -> texts(root(a)).contains(text));
	}

	@Test
	public void ownProfileShowsInfoLooksTicksFollowsAndRank() throws Exception {
		start();
		// Ann uploads a look, ticks look "1" and follows member "1"; Bob then follows her and
		// ticks her look, so each of her four counts should read 1.
		String ann = email("ann"), annId = member(ann, "Ann Lee");
		String look = upload("Blue #coat");
		tick("1");
		follow("1");
		member(email("bob"), "Bob Ray");
		follow(annId);
		tick(look);
		// Logs Ann back in through the app's own start, because Bob is the acting member at this
		// point.
		HomeActivity home = home(ann, "secret");
		home.findViewById(R.id.profile_tab_btn).performClick();
		// Polls until the joined texts show the name, then any run of digits, then 1 and
		// Leaderboard in a row, which means the profile has loaded.
		waitFor(() -> String.join("|", texts(root(home))).matches(".*Ann Lee\\|\\d+\\|1\\|Leaderboard\\|.*"));
		List<String> t = texts(root(home));
		assertSeq(t, "My Looks", "1");
		assertSeq(t, "My Ticks", "1");
		assertSeq(t, "Following", "1");
		assertSeq(t, "Followers", "1");
	}

	/** Ann, who follows Acme and is followed by Bob, at her Profile tab. */
	HomeActivity annProfile() throws Exception {
		start();
		String ann = email("ann"), annId = member(ann, "Ann Lee");
		follow("1");
		// Registering Bob makes him the acting member, so the next follow is Bob following Ann.
		member(email("bob"), "Bob Ray");
		follow(annId);
		HomeActivity home = home(ann, "secret");
		home.findViewById(R.id.profile_tab_btn).performClick();
		waitText(home, "Ann Lee");
		return home;
	}

	/** Taps the n-th avatar of the profile (Following first, then Followers). */
	Activity avatar(Activity a, int n) throws Exception {
		((View) byId(root(a), R.id.rounded_image).get(n).getParent()).performClick();
		// Builds the profile screen that the avatar tap started.
		return next(a);
	}

	@Test
	public void othersProfilesShowTheirInfoAndSections() throws Exception {
		HomeActivity home = annProfile();
		// Avatar 1 is Bob, who follows Ann; avatar 0 is the member she follows.
		Activity bob = avatar(home, 1);
		// Bob's profile must offer Follow, because Ann has not followed him back.
		waitFor(() -> String.join("|", texts(root(bob))).matches(".*Bob Ray\\|\\d+\\|0\\|Leaderboard\\|Follow\\|.*"));
		List<String> t = texts(root(bob));
		assertSeq(t, "Following", "1");
		// The second avatar is tapped on Home, whose views are still present after Bob's screen
		// was built.
		Activity acme = avatar(home, 0);
		waitText(acme, "Acme");
		t = texts(root(acme));
		assertSeq(t, "Brands", "Acme", "Clothes for every season.", "Unfollow");
		assertSeq(t, "My Parties", "1", "→", "#summer", "Looks Posted", "2");
		assertTrue(t.contains("Followers"));
	}

	@Test
	public void followAndUnfollowFromProfileAndListRow() throws Exception {
		HomeActivity home = annProfile();
		Activity bob = avatar(home, 1);
		waitText(bob, "Follow");
		// Ann follows Bob from his profile, so his Followers goes to 1 and her Following becomes 2
		// once Home resumes.
		byText(root(bob), "Follow").performClick();
		waitText(bob, "Unfollow");
		assertSeq(texts(root(bob)), "Followers", "1");
		back(bob, home);
		waitFor(() -> Collections.indexOfSubList(texts(root(home)), List.of("Following", "2")) >= 0);

		showAll(root(home), "Following").performClick();
		Activity list = next(home);
		waitText(list, "Bob Ray");
		View row = (View) byText(root(list), "Bob Ray").getParent();
		TextView add = row.findViewById(R.id.add_btn);
		// A ✓ marks a member Ann follows; tapping it unfollows Bob, turns it into +, and brings
		// her Following back to 1.
		assertEquals("✓", add.getText().toString());
		add.performClick();
		waitFor(() -> add.getText().toString().equals("+"));
		back(list, home);
		waitFor(() -> Collections.indexOfSubList(texts(root(home)), List.of("Following", "1")) >= 0);
	}

	@Test
	public void followersAndFollowingLists() throws Exception {
		HomeActivity home = annProfile();
		showAll(root(home), "Followers").performClick();
		Activity list = next(home);
		waitText(list, "Bob Ray");
		// Bob has no looks, no ticks and no followers, so every figure in his row is 0.
		assertSeq(texts(root(list)), "Bob Ray", "0 Looks · 0 Ticks · 0 Followers");
		back(list, home);
		showAll(root(home), "Following").performClick();
		list = next(home);
		waitText(list, "Acme");
		((View) byText(root(list), "Acme").getParent()).findViewById(R.id.users_brands_pic).performClick();
		// Tapping the brand's picture opens its profile, which shows its description.
		waitText(next(list), "Clothes for every season.");
	}

	/** Opens the first look of the gallery behind the section's "show all"; returns the detail's intent. */
	Intent firstLook(Activity profile, String section) throws Exception {
		showAll(root(profile), section).performClick();
		Activity gallery = next(profile);
		waitFor(() -> !byId(root(gallery), R.id.look_image).isEmpty());
		byId(root(gallery), R.id.look_image).get(0).performClick();
		AtomicReference<Intent> i = new AtomicReference<>();
		// The intent is read without building the detail screen, and back then returns to the
		// profile so a second section can be opened.
		waitFor(() -> { i.set(shadowOf(gallery).getNextStartedActivity()); return i.get() != null; });
		assertEquals(PostDetailPagerActivity.class.getName(), i.get().getComponent().getClassName());
		back(gallery, profile);
		return i.get();
	}

	@Test
	public void looksAndTickedLooksGalleries() throws Exception {
		start();
		String ann = email("ann");
		member(ann, "Ann Lee");
		upload("Blue #coat");
		// Ticking look "2" gives Ann's tick gallery an entry, whose description is checked below.
		tick("2");
		HomeActivity home = home(ann, "secret");
		home.findViewById(R.id.profile_tab_btn).performClick();
		waitText(home, "My Ticks");
		Intent look = firstLook(home, "My Looks");
		assertEquals("Blue #coat", ((PostItem) look.getSerializableExtra("EXTRA_INTENT_POST_ITEM_KEY")).getPostDetail().getDescription());
		// The list-type extra tells the detail screen which gallery it came from.
		assertEquals("self_look", look.getStringExtra("EXTRA_INTENT_LIST_TYPE_KEY"));
		look = firstLook(home, "My Ticks");
		assertEquals("Raw #denim, straight cut", ((PostItem) look.getSerializableExtra("EXTRA_INTENT_POST_ITEM_KEY")).getPostDetail().getDescription());
		assertEquals("my_tick", look.getStringExtra("EXTRA_INTENT_LIST_TYPE_KEY"));
	}

	@Test
	public void brandsPartiesList() throws Exception {
		Activity acme = avatar(annProfile(), 0);
		waitText(acme, "My Parties");
		showAll(root(acme), "My Parties").performClick();
		Activity parties = next(acme);
		waitText(parties, "#summer");
		byId(root(parties), R.id.party_layout).get(0).performClick();
		// The started intent is checked without building TopPartiesActivity; the first party's id
		// must be "1".
		Intent top = shadowOf(parties).getNextStartedActivity();
		assertEquals(TopPartiesActivity.class.getName(), top.getComponent().getClassName());
		assertEquals("1", top.getStringExtra("EXTRA_INTENT_PARTY_ID_KEY"));
	}

	@Test
	public void shareABrandsProfile() throws Exception {
		Activity acme = avatar(annProfile(), 0);
		waitText(acme, "Acme");
		String desc = "Clothes for every season.";
		// Signs a user in through Session's static field for the Facebook share only; the finally
		// block clears it so later steps and tests start signed out.
		Session.signedInUser = new JSONObject().put("id", "10042").put("name", "Ann Lee").put("email", "a@x.com");
		try {
			byId(root(acme), R.id.share_fb_btn).get(0).performClick();
			// The share counts as done once FacebookHandler logs that the dialog completed.
			waitFor(() -> ShadowLog.getLogsForTag("FacebookHandler").stream().anyMatch(l -> l.msg.equals("Share dialog completed")));
		} finally {
			Session.signedInUser = null;
		}
		// Clearing the static list makes index 0 this share's request.
		WeiboShareSDK.sentRequests.clear();
		byId(root(acme), R.id.share_weibo_btn).get(0).performClick();
		waitFor(() -> !WeiboShareSDK.sentRequests.isEmpty());
		WeiboMultiMessage sent = ((SendMultiMessageToWeiboRequest) WeiboShareSDK.sentRequests.get(0)).multiMessage;
		assertEquals(desc, sent.textObject.text);
		assertNotNull(sent.imageObject.image);
		byId(root(acme), R.id.share_pin_btn).get(0).performClick();

		// The object records the tweets it receives; the finally block stops it even when an
		// assertion fails.
		TwitterStandIn twitter = new TwitterStandIn(8766);
		try {
			byId(root(acme), R.id.share_twitter_btn).get(0).performClick();
			AtomicReference<WebView> web = new AtomicReference<>();
			// Polls until the latest dialog holds a WebView that has loaded a URL; peek keeps that
			// WebView for the steps below.
			waitFor(() -> ShadowDialog.getLatestDialog() != null && views(root(ShadowDialog.getLatestDialog())).stream()
					.filter(v -> v instanceof WebView).peek(v -> web.set((WebView) v)).count() > 0 && shadowOf(web.get()).getLastLoadedUrl() != null);
			// The sign-in page redirects to the app's callback, as a browser would follow.
			HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(web.get()).getLastLoadedUrl()).openConnection();
			// Redirects are not followed, so the Location header can be read and handed to the
			// WebView client the way a page load would reach it.
			page.setInstanceFollowRedirects(false);
			shadowOf(web.get()).getWebViewClient().shouldOverrideUrlLoading(web.get(), page.getHeaderField("Location"));
			waitFor(() -> "Status tweeted successfully.".equals(ShadowToast.getTextOfLatestToast()));
			// Exactly one tweet must arrive, carrying the brand's description and a non-empty
			// media part.
			assertEquals(1, twitter.tweets.size());
			assertEquals(desc, twitter.tweets.get(0).text);
			assertTrue(twitter.tweets.get(0).media.length > 0);
		} finally {
			twitter.stop();
		}
	}

	/** Opens the selector of a setting field and picks the item with this text. */
	static void pick(Activity a, int field, String item) {
		a.findViewById(field).performClick();
		// Uses the first SelectorView in walk order, which is the one the field tap just opened.
		SelectorView selector = (SelectorView) views(root(a)).stream().filter(v -> v instanceof SelectorView).findFirst().get();
		// The choices are taken to be in the selector's last child.
		ListView list = (ListView) selector.getChildAt(selector.getChildCount() - 1);
		for (int i = 0; i < list.getCount(); i++) {
			if (list.getAdapter().getItem(i).toString().equals(item)) {
				// Clicks the matching row with a null view, passing its index as both position and
				// id.
				list.performItemClick(null, i, i);
				return;
			}
		}
		// Fails with the missing item's text when no row matches.
		fail(item);
	}

	/**
	 * Sets the text directly, so no key events or input filters take part.
	 */
	static void type(Activity a, int field, String text) {
		((TextView) a.findViewById(field)).setText(text);
	}

	/** The Setting screen from the Profile tab. */
	Activity settings(HomeActivity home) throws Exception {
		return settings(home, "Setting");
	}

	/**
	 * The label is passed in so the localized "設定" can be tapped after a language switch.
	 */
	Activity settings(HomeActivity home, String label) throws Exception {
		byText(root(home), label).performClick();
		Activity set = next(home);
		// The Setting screen counts as ready once a SelectorView is among its views.
		waitFor(() -> views(root(set)).stream().anyMatch(v -> v instanceof SelectorView));
		return set;
	}

	@Test
	public void editProfileAndSave() throws Exception {
		HomeActivity home = annProfile();
		Activity set = settings(home);
		pick(set, R.id.sex_input_view, "Girl");
		set.findViewById(R.id.yr_of_birth_layout).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePickerDialog months start at 0, so this is 1 January 1990.
		date.updateDate(1990, 0, 1);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> true);
		pick(set, R.id.zodiac_input_view, "Taurus");
		pick(set, R.id.home_town_input_view, "Taiwan");
		pick(set, R.id.post_to_share_input_view, "Yes");
		pick(set, R.id.tick_to_share_input_view, "No");
		type(set, R.id.occupation_input_view, "Tailor");
		type(set, R.id.blog_url_input_view, "my blog");
		type(set, R.id.fb_url_input_view, "http://fb.example.com/ann");
		byText(root(set), "Save").performClick();
		// "my blog" is refused as a blog link and the screen stays open until a valid URL is
		// entered.
		assertEquals("Invalid blog link.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		type(set, R.id.blog_url_input_view, "http://blog.example.com");
		byText(root(set), "Save").performClick();
		// A successful save finishes the screen, and Home is then resumed so it reloads the
		// profile.
		waitFor(set::isFinishing);
		controllers.get(home).pause().resume();
		// The expected age is the current year minus 1990, without regard to month or day.
		int age = java.time.Year.now().getValue() - 1990;
		waitFor(() -> Collections.indexOfSubList(texts(root(home)), List.of("Ann Lee", "Age " + age, "Tailor")) >= 0);

		set = settings(home);
		List<String> t = texts(root(set));
		// Reopening Settings must show every saved value.
		for (String s : new String[] { "Girl", "1990", "Taurus", "Taiwan", "Tailor", "http://blog.example.com", "http://fb.example.com/ann" }) assertTrue(s + " in " + t, t.contains(s));
		assertEquals("Yes", ((TextView) set.findViewById(R.id.post_to_share_input_view)).getText().toString());
		assertEquals("No", ((TextView) set.findViewById(R.id.tick_to_share_input_view)).getText().toString());
	}

	/** A Facebook member with no e-mail, whose e-mail field is locked, still saves the profile. */
	@Test
	public void facebookMemberWithoutEmailSaves() throws Exception {
		start();
		// An empty e-mail and password with a unique Facebook id string registers a Facebook
		// member.
		call(ApiNotification.ApiRegisterResponse, () -> ApiManager.sharedInstance().registerAccount(main, "", "", "Fay Book", "female", "fb-" + System.nanoTime()));
		// No credentials are stored, so Home is built directly on the session the registration
		// left behind.
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new Intent(main, HomeActivity.class)).setup().get();
		home.findViewById(R.id.profile_tab_btn).performClick();
		waitText(home, "Fay Book");
		Activity set = settings(home);
		assertFalse(set.findViewById(R.id.email_input_view).isEnabled());
		type(set, R.id.occupation_input_view, "Baker");
		byText(root(set), "Save").performClick();
		waitFor(set::isFinishing);
	}

	@Test
	public void changePassword() throws Exception {
		HomeActivity home = annProfile();
		String ann = AppSession.getAccountEmail(home);
		Activity set = settings(home);
		byText(root(set), "Change Password").performClick();
		Activity pwd = next(set);
		byText(root(pwd), "Done").performClick();
		// The checks run in this order: empty fields, then new passwords that do not match, and
		// only after that the server rejects a wrong old password.
		assertEquals("Please enter your password.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		type(pwd, R.id.old_pwd_input_view, "secret");
		type(pwd, R.id.new_pwd_input_view, "newpass");
		type(pwd, R.id.confirm_pwd_input_view, "newpas");
		byText(root(pwd), "Done").performClick();
		assertEquals("The passwords do not match.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		type(pwd, R.id.old_pwd_input_view, "wrong");
		type(pwd, R.id.confirm_pwd_input_view, "newpass");
		// Heard after the screen's own listener, so the screen has posted its handling by then.
		List<ApiNotification> refused = new CopyOnWriteArrayList<>();
		ApiManager.Callback heard = new ApiManager.Callback() {
			public void onApiCallStart(ApiNotification t, Map<String, Object> p) {}
			public void onApiCallSuccess(ApiNotification t, Object o, Map<String, Object> p) {}
			public void onApiCallFail(ApiNotification t, ApiManager.ApiStatus s, Map<String, Object> p) { refused.add(t); }
		};
		// The screen's own callback is added before the test's listener, so it runs first.
		ApiManager.sharedInstance().addApiCallListener(ApiNotification.ApiChangePwdResponse, ((UpdatePasswordActivity) pwd).apiCallback);
		ApiManager.sharedInstance().addApiCallListener(ApiNotification.ApiChangePwdResponse, heard);
		byText(root(pwd), "Done").performClick();
		waitFor(() -> !refused.isEmpty());
		ApiManager.sharedInstance().removeApiCallListener(ApiNotification.ApiChangePwdResponse, heard);
		// Once more through waitFor, so the screen's posted handling shows the alert before it is
		// read.
		waitFor(() -> true);
		assertEquals("Wrong password.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(pwd.isFinishing());
		type(pwd, R.id.old_pwd_input_view, "secret");
		byText(root(pwd), "Done").performClick();
		waitFor(pwd::isFinishing);

		// After the change, the old password must be refused.
		assertFalse(login(ann, "secret"));
		// The password screen is closing, so the refusal opens on its own screen.
		Activity alert = next(pwd);
		assertTrue(alert instanceof AlertDialogActivity);
		assertEquals("Wrong password.", alert.getIntent().getStringExtra("EXTRA_INTENT_MESSAGE"));
		assertTrue(login(ann, "newpass"));
		// The next start logs in with the stored credentials.
		Activity start = next(Robolectric.buildActivity(MainActivity.class).setup().get());
		assertTrue(next(start) instanceof HomeActivity);
	}

	@Test
	public void changeLanguageAndSeeTheVersion() throws Exception {
		// The language switch can change the JVM default locale, so it is saved here and restored
		// in finally for the tests that follow.
		Locale before = Locale.getDefault();
		try {
			HomeActivity home = annProfile();
			Activity set = settings(home);
			// The screen shows version 1.0 and English before the switch.
			assertEquals("1.0", ((TextView) set.findViewById(R.id.version_input_view)).getText().toString());
			assertEquals("English", ((TextView) set.findViewById(R.id.language_input_view)).getText().toString());
			pick(set, R.id.language_input_view, "繁體中文");
			waitFor(() -> AppSession.getAppLanguage(set) == AppSession.SupportedLanguage.LANGUAGE_TRADITIONAL_CHINESE);
			assertEquals("繁體中文", ((TextView) set.findViewById(R.id.language_input_view)).getText().toString());
			back(set, home);
			// Coming back from Settings after the switch makes Home finish itself and start a new
			// HomeActivity in the new locale.
			Activity reopened = next(home);
			assertTrue(home.isFinishing());
			assertTrue(reopened instanceof HomeActivity);
			assertEquals(Locale.TRADITIONAL_CHINESE, reopened.getResources().getConfiguration().getLocales().get(0));
			assertTrue(texts(root(reopened)).contains("首頁"));
			reopened.findViewById(R.id.profile_tab_btn).performClick();
			waitText(reopened, "Ann Lee");
			Activity zh = settings((HomeActivity) reopened, "設定");
			// Choices in Settings are localized too, so the hometown is picked by its Chinese
			// name.
			pick(zh, R.id.home_town_input_view, "台灣");
			pick(zh, R.id.language_input_view, "English");
			waitFor(() -> AppSession.getAppLanguage(zh) == AppSession.SupportedLanguage.LANGUAGE_ENGLISH);
			back(zh, reopened);
			// Switching back to English restarts Home again, with English texts only.
			List<String> t = texts(root(next(reopened)));
			assertTrue(t.toString(), t.contains("Home") && !t.contains("首頁"));
		} finally {
			Locale.setDefault(before);
		}
	}

	/** Ann, with one look that Bob ticked, at Home. */
	HomeActivity annWithAPoint(String ann) throws Exception {
		start();
		// Ann uploads a look and Bob ticks it, so Ann has 1 look, 1 tick and 1 point; home then
		// logs Ann back in.
		member(ann, "Ann Lee");
		look = upload("Red #scarf");
		member(email("bob"), "Bob Ray");
		tick(look);
		return home(ann, "secret");
	}

	@Test
	public void leaderboardByPeriod() throws Exception {
		HomeActivity home = annWithAPoint(email("ann"));
		byText(root(home), "Leaderboard").performClick();
		Activity board = next(home);
		waitText(board, "Ann Lee");
		// The period tabs must appear in this order.
		assertSeq(texts(root(board)), "Day", "Week", "Month", "Year", "All");
		assertSeq(texts(root(board)), "Ann Lee", "1 Looks · 1 Ticks · 1 Points");
		member(email("cy"), "Cy Dee");
		// Cy's tick brings the totals to 2 ticks and 2 points once All reloads.
		tick(look);
		byText(root(board), "All").performClick();
		waitText(board, "1 Looks · 2 Ticks · 2 Points");
		// A tab tapped while the last tab's page loads: its own page, asked for after that reply, fills the list.
		member(email("dee"), "Dee Fay");
		List<ApiNotification> done = new CopyOnWriteArrayList<>();
		ApiManager.Callback cb = new ApiManager.Callback() {
			public void onApiCallStart(ApiNotification t, Map<String, Object> p) {}
			public void onApiCallSuccess(ApiNotification t, Object o, Map<String, Object> p) { done.add(t); }
			public void onApiCallFail(ApiNotification t, ApiManager.ApiStatus s, Map<String, Object> p) { done.add(t); }
		};
		ApiManager.sharedInstance().addApiCallListener(ApiNotification.ApiGetMemberRankingResponse, cb);
		ApiManager.sharedInstance().addApiCallListener(ApiNotification.ApiTickLookResponse, cb);
		// Week's page is answered, then Dee ticks; All is tapped before the looper handles Week's reply.
		byText(root(board), "Week").performClick();
		byText(root(board), "All").performClick();
		// Sleeps in 10 ms steps, up to 10 seconds, until the first reply is heard.
		for (int i = 0; i < 1000 && done.isEmpty(); i++) Thread.sleep(10);
		ApiManager.sharedInstance().tickLook(main, ApiManager.sharedInstance().token, look, "tick");
		for (int i = 0; i < 1000 && done.size() < 2; i++) Thread.sleep(10);
		ApiManager.sharedInstance().removeApiCallListener(ApiNotification.ApiGetMemberRankingResponse, cb);
		ApiManager.sharedInstance().removeApiCallListener(ApiNotification.ApiTickLookResponse, cb);
		// The ranking reply must arrive before the tick reply, which sets up the race described
		// above.
		assertEquals(List.of(ApiNotification.ApiGetMemberRankingResponse, ApiNotification.ApiTickLookResponse), done);
		// Bob's, Cy's and Dee's ticks give 3 ticks and 3 points, so the list must reflect All's
		// reply, not Week's.
		waitText(board, "1 Looks · 3 Ticks · 3 Points");
	}

	@Test
	public void myRankingAroundMyPosition() throws Exception {
		HomeActivity home = annWithAPoint(email("ann"));
		home.findViewById(R.id.profile_tab_btn).performClick();
		// rank_layout may be missing until the profile loads, so it is checked for null before
		// isShown.
		waitFor(() -> home.findViewById(R.id.rank_layout) != null && home.findViewById(R.id.rank_layout).isShown());
		String rank = ((TextView) home.findViewById(R.id.user_rank_count)).getText().toString();
		byText(root(home), "Leaderboard").performClick();
		Activity board = next(home);
		waitText(board, "Ann Lee");
		assertTrue(texts(root(board)).contains("My Ranking"));
		View row = (View) byText(root(board), "Ann Lee").getParent();
		// Ann's row on the leaderboard must show the same rank as her profile.
		assertEquals(rank, ((TextView) row.findViewById(R.id.users_rank_num)).getText().toString());
	}

	@Test
	public void allBrandsFollowAndSearch() throws Exception {
		start();
		String ann = email("ann");
		member(ann, "Ann Lee");
		HomeActivity home = home(ann, "secret");
		byText(root(home), "Brands").performClick();
		Activity brands = next(home);
		waitText(brands, "Harbour Blue");
		List<String> t = texts(root(brands));
		assertSeq(t, "All Brands");
		// Neither brand is followed yet, so each shows +; Acme has 2 looks and Harbour Blue 1, and
		// any follower count is accepted.
		assertTrue(t.toString(), String.join("|", t).matches(".*\\+\\|Acme\\|2 Looks · \\d+ Followers\\|\\+\\|Harbour Blue\\|1 Looks · \\d+ Followers.*"));
		TextView add = ((View) byText(root(brands), "Harbour Blue").getParent()).findViewById(R.id.add_btn);
		add.performClick();
		waitFor(() -> add.getText().toString().equals("✓"));

		// The "⚲" text is the search button.
		byText(root(brands), "⚲").performClick();
		Activity search = next(brands);
		type(search, R.id.search_text, "harb");
		search.findViewById(R.id.send_button).performClick();
		waitText(search, "Harbour Blue");
		// Searching "harb" must find Harbour Blue and leave Acme out.
		assertFalse(texts(root(search)).contains("Acme"));
	}

	@Test
	public void suggestedBrands() throws Exception {
		start();
		String ann = email("ann");
		member(ann, "Ann Lee");
		// Ann follows member "1", so among the suggestions Acme shows ✓ while Harbour Blue shows
		// +.
		follow("1");
		HomeActivity home = home(ann, "secret");
		home.findViewById(R.id.highlight_tab_btn).performClick();
		waitText(home, "Suggested Brands");
		showAll(root(home), "Suggested Brands").performClick();
		Activity list = next(home);
		waitText(list, "Acme");
		List<String> t = texts(root(list));
		assertSeq(t, "Suggested Brands");
		assertSeq(t, "+", "Harbour Blue");
		assertSeq(t, "✓", "Acme");
	}
}
