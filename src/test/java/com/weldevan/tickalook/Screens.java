package com.weldevan.tickalook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.weldevan.tickalook.api.ApiConfig.ApiNotification;
import com.weldevan.tickalook.api.ApiManager;
import com.weldevan.tickalook.data.AppSession;
import com.weldevan.tickalook.data.PostItem;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Helpers of the discover tests (highlight, parties, articles, search, notifications, push, deep links):
 * a member at Home, reading and tapping screens, following the activities they start.
 */
public abstract class Screens extends AppTest {

	static int seq;
	static final Map<Activity, ActivityController<?>> controllers = new HashMap<>();
	/** What the last call made through api() sent. */
	static Map<?, ?> sent;

	/** The app from its launcher activity, once it has its API domain. */
	static MainActivity main() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(() -> AppSession.haveApiDomain(main));
		return main;
	}

	/** Registers a new member through the API and opens Home as sign-up does. */
	static HomeActivity home(String name) throws Exception {
		MainActivity main = main();
		api(ApiNotification.ApiRegisterResponse, () -> ApiManager.sharedInstance().registerAccount(main,
				name.toLowerCase() + (++seq) + "@example.com", "secret", name, "female", ""));
		return open(HomeActivity.class, new Intent(main, HomeActivity.class));
	}

	/** Home on the Highlight tab, its sections loaded. */
	static HomeActivity highlight() throws Exception {
		HomeActivity home = home("Hana");
		tap(home.findViewById(R.id.highlight_tab_btn));
		show(home, "Editor's Pick");
		return home;
	}

	static <T extends Activity> T open(Class<T> cls, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
		controllers.put(c.get(), c);
		return c.get();
	}

	/** The user comes back to a, as from a screen it opened. */
	static void back(Activity a) {
		controllers.get(a).pause().resume();
	}

	/** Runs an ApiManager call and waits for its outcome; returns the result, failing on an API failure. */
	static Object api(ApiNotification type, Runnable call) throws Exception {
		final Object[] out = new Object[2];
		ApiManager.Callback cb = new ApiManager.Callback() {
			public void onApiCallStart(ApiNotification t, Map<String, Object> p) {}
			public void onApiCallSuccess(ApiNotification t, Object o, Map<String, Object> p) { out[0] = o; out[1] = p; }
			public void onApiCallFail(ApiNotification t, ApiManager.ApiStatus s, Map<String, Object> p) { out[1] = "failed"; }
		};
		ApiManager.sharedInstance().addApiCallListener(type, cb);
		call.run();
		waitFor(() -> out[1] != null);
		ApiManager.sharedInstance().removeApiCallListener(type, cb);
		assertTrue(type + " failed", out[1] instanceof Map);
		sent = (Map<?, ?>) out[1];
		return out[0];
	}

	/** Waits for the activity that from starts, checks its class and returns its intent. */
	static Intent started(Activity from, Class<?> cls) throws Exception {
		waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** Builds the activity that from starts. */
	static <T extends Activity> T next(Activity from, Class<T> cls) throws Exception {
		return open(cls, started(from, cls));
	}

	/** The intent's extra EXTRA_INTENT_<key>_KEY. */
	static String extra(Intent intent, String key) {
		return intent.getStringExtra("EXTRA_INTENT_" + key + "_KEY");
	}

	/** The look a detail screen is opened on. */
	static PostItem look(Intent detail) {
		return (PostItem) detail.getSerializableExtra("EXTRA_INTENT_POST_ITEM_KEY");
	}

	/** The visible views under v, depth first; a list is read through its adapter, rows scrolled off too. */
	static List<View> views(View v, List<View> out) {
		if (v.getVisibility() != View.VISIBLE) return out;
		out.add(v);
		if (v instanceof AdapterView) {
			AdapterView<?> l = (AdapterView<?>) v;
			for (int i = 0; l.getAdapter() != null && i < l.getAdapter().getCount(); i++) views(l.getAdapter().getView(i, null, l), out);
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), out);
		}
		return out;
	}

	/** Home's tab content, or the whole window of another screen. */
	static View content(Activity a) {
		return a instanceof HomeActivity ? a.findViewById(R.id.realtabcontent) : a.getWindow().getDecorView();
	}

	/** The texts the screen shows, each followed by '|'. */
	static String screen(Activity a) {
		StringBuilder b = new StringBuilder();
		for (View v : views(content(a), new ArrayList<>())) if (v instanceof TextView) b.append(((TextView) v).getText()).append('|');
		return b.toString();
	}

	/** Waits until the screen shows the text. */
	static void show(Activity a, String text) throws Exception {
		try {
			waitFor(() -> screen(a).contains(text));
		} catch (AssertionError e) {
			throw new AssertionError("'" + text + "' not in " + screen(a));
		}
	}

	static View find(Activity a, Predicate<View> p) {
		for (View v : views(content(a), new ArrayList<>())) if (p.test(v)) return v;
		throw new AssertionError("not on screen: " + screen(a));
	}

	static TextView text(Activity a, String text) {
		return (TextView) find(a, v -> v instanceof TextView && ((TextView) v).getText().toString().equals(text));
	}

	/** The first look picture the screen shows, once there is one. */
	static View firstLook(Activity a) throws Exception {
		waitFor(() -> views(content(a), new ArrayList<>()).stream().anyMatch(v -> v.getId() == R.id.look_image && v.hasOnClickListeners()));
		return find(a, v -> v.getId() == R.id.look_image && v.hasOnClickListeners());
	}

	static void tap(Activity a, String text) {
		tap(text(a, text));
	}

	/** The first view matching p in the smallest part of the screen around v that has one. */
	static View near(View v, Predicate<View> p) {
		for (; ; v = (View) v.getParent()) {
			for (View c : views(v, new ArrayList<>())) if (p.test(c)) return c;
		}
	}

	/** Taps v, or else the nearest view around it that takes taps (as the picture under a caption). */
	static void tap(View v) {
		View t = near(v, View::hasOnClickListeners);
		assertTrue("disabled: " + t, t.isEnabled());
		t.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the "show all" arrow of the section with this title. */
	static void showAll(Activity a, String title) {
		tap(((View) text(a, title).getParent()).findViewById(R.id.show_all_looks_btn));
	}

	/** Taps the right-hand button of the top bar (search, setting). */
	static void topRight(Activity a) {
		tap(a.findViewById(R.id.topbarview).findViewById(R.id.right_btn));
	}

	/** Types the keyword into the search screen and sends it. */
	static void search(SearchActivity s, String keyword) {
		((EditText) s.findViewById(R.id.search_text)).setText(keyword);
		tap(s.findViewById(R.id.send_button));
	}
}
