/*
 * Runs the account flows end to end under Robolectric. Each test starts MainActivity, clicks
 * through the real screens, and follows every started activity: it takes that activity's intent
 * off the shadow application's queue and builds it with next. Members are created beforehand
 * through the app's own register call. The backend is steered by static switches on BackendServer
 * and Session, and resetSwitches clears those switches and any recorders after each test. Every
 * step that depends on a reply waits with waitFor for the state it needs.
 */
package com.weldevan.tickalook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.Session;
import com.weldevan.tickalook.adapter.SuggestedArrayAdapter;
import com.weldevan.tickalook.api.ApiConfig.ApiNotification;
import com.weldevan.tickalook.api.ApiManager;
import com.weldevan.tickalook.data.AppSession;
import com.weldevan.tickalook.stub.BackendServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/** The account jobs driven from the app's start through its own screens. */
public class AccountJobsTest extends AppTest {

	/**
	 * Callbacks made by record. The list is static so that resetSwitches can detach them from the
	 * shared ApiManager after each test.
	 */
	static final List<ApiManager.Callback> RECORDERS = new ArrayList<>();

	@After
	public void resetSwitches() {
		for (ApiManager.Callback recorder : RECORDERS) {
			ApiManager.sharedInstance().removeAllApiCallListenersForTarget(recorder);
		}
		RECORDERS.clear();
		// These statics outlive a single test, so each one is set back to null before the next
		// test starts.
		Session.signedInUser = null;
		BackendServer.minVersion = null;
		BackendServer.appVersion = null;
	}

	@Test
	public void signUpWithEmailThenOnboardingToHome() throws Exception {
		MainActivity main = startMain();
		member(main, "bob.suggested@example.com", "pw1", "Bob Suggested");
		main.findViewById(R.id.sign_up_btn).performClick();
		ActivityController<StartActivity> startCtl = next(StartActivity.class);
		StartActivity start = startCtl.get();
		type(start, R.id.name_input_view, "Ann Signup");
		type(start, R.id.email_input_view, "ann.signup@example.com");
		type(start, R.id.pwd_input_view, "secret1");
		// This choice is what makes the profile's sex read female at the end.
		start.findViewById(R.id.girl_btn).performClick();
		start.findViewById(R.id.sign_up_login_btn).performClick();
		// Back from the suggested brands shows each suggested user once.
		waitFor(() -> shown(start) instanceof SuggestedUsersFragment && rows(start) > 0);
		start.findViewById(R.id.skip_btn).performClick();
		waitFor(() -> shown(start) instanceof SuggestedBrandsFragment && rows(start) > 0);
		// Going back from the brands to the users must not list any user twice, which the id set
		// below checks.
		start.onBackPressed();
		waitFor(() -> shown(start) instanceof SuggestedUsersFragment && rows(start) > 0);
		ListView list = start.findViewById(R.id.suggested_listview);
		Set<Object> ids = new HashSet<>();
		for (int i = 0; i < rows(start); i++) {
			// Adapter positions start after the ListView's own header rows, so each index is
			// offset by getHeaderViewsCount.
			ids.add(((Map<?, ?>) list.getAdapter().getItem(list.getHeaderViewsCount() + i)).get(SuggestedArrayAdapter.MEMBER_ID_KEY));
		}
		assertEquals(rows(start), ids.size());
		// Rebuilt by the system, as after a rotation, the step goes on.
		onboardingToHome(startCtl.recreate().get());
		assertEquals("female", AppSession.sharedInstance().userInfo().profile.getSex());
		assertEquals("ann.signup@example.com", AppSession.getAccountEmail(start));
		assertEquals("secret1", AppSession.getAccountPassword(start));
	}

	@Test
	public void logInWithEmailToHome() throws Exception {
		HomeActivity home = logInToHome("cara.login@example.com", "pw-cara").get();
		assertEquals("cara.login@example.com", AppSession.getAccountEmail(home));
		assertEquals("pw-cara", AppSession.getAccountPassword(home));
	}

	@Test
	public void automaticLogInAtStartWithStoredCredentials() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// startMain comes first so the API domain is stored before member registers. A second
		// MainActivity is then built with the stored email and password already in place.
		startMain();
		member(app, "eve.auto@example.com", "pw-eve", "Eve Auto");
		AppSession.setAccountEmail(app, "eve.auto@example.com");
		AppSession.setAccountPassword(app, "pw-eve");
		Robolectric.buildActivity(MainActivity.class).setup();
		waitFor(() -> peek() != null);
		// Each screen is taken off the started-activity queue before the test waits for the next
		// one.
		next(StartActivity.class);
		waitFor(() -> peek() != null);
		next(HomeActivity.class);
		assertEquals("Eve Auto", AppSession.sharedInstance().userInfo().profile.getDisplayName());
	}

	@Test
	public void facebookSignInCreatesTheAccountThenLogsInStraightToHome() throws Exception {
		// Sets the Facebook user the sign-in sees. No member has this email, so LinkUp shows the
		// plain link-up text.
		Session.signedInUser = new JSONObject("{id:'fb-501',name:'Finn Face',email:'finn.fb@example.com',gender:'male'}");
		MainActivity main = startMain();
		member(main, "bob.fb@example.com", "pw1", "Bob Suggested");
		main.findViewById(R.id.login_fb_btn).performClick();
		waitFor(() -> peek() != null);
		LinkUpActivity linkUp = next(LinkUpActivity.class).get();
		assertEquals(linkUp.getString(R.string.link_up_txt), text(linkUp, R.id.link_up_msg));
		// Skipping the link-up creates the account from the Facebook data and moves on to the
		// suggest screen.
		linkUp.findViewById(R.id.skip_create_btn).performClick();
		waitFor(() -> peek() != null);
		// Rebuilt by the system, as after a rotation, the step goes on.
		SuggestActivity suggest = next(SuggestActivity.class).recreate().get();
		onboardingToHome(suggest);
		assertEquals("finn.fb@example.com", AppSession.getAccountEmail(suggest));

		// A second Facebook sign-in with the same user goes straight to Home, with no link-up.
		MainActivity again = startMain();
		again.findViewById(R.id.login_fb_btn).performClick();
		waitFor(() -> peek() != null);
		next(HomeActivity.class);
		assertEquals("Finn Face", AppSession.sharedInstance().userInfo().profile.getDisplayName());
	}

	@Test
	public void facebookSignInLinksUpAnExistingAccount() throws Exception {
		Session.signedInUser = new JSONObject("{id:'fb-502',name:'Dan Face',email:'dan.link@example.com',gender:'male'}");
		MainActivity main = startMain();
		// A member with the Facebook email already exists, so LinkUp shows the sign-up text with
		// that email filled in, and the member's password links the two.
		member(main, "dan.link@example.com", "pw-dan", "Dan Link");
		main.findViewById(R.id.login_fb_btn).performClick();
		waitFor(() -> peek() != null);
		LinkUpActivity linkUp = next(LinkUpActivity.class).get();
		assertEquals(linkUp.getString(R.string.link_up_signup_txt), text(linkUp, R.id.link_up_msg));
		assertEquals("dan.link@example.com", text(linkUp, R.id.email_input_view));
		type(linkUp, R.id.pwd_input_view, "pw-dan");
		linkUp.findViewById(R.id.link_up_btn).performClick();
		waitFor(() -> peek() != null);
		next(HomeActivity.class);
		assertEquals("Dan Link", AppSession.sharedInstance().userInfo().profile.getDisplayName());
		assertEquals("pw-dan", AppSession.getAccountPassword(linkUp));
	}

	@Test
	public void logOutFromProfileSettingsBackToTheStart() throws Exception {
		ActivityController<HomeActivity> homeCtl = logInToHome("gus.logout@example.com", "pw-gus");
		HomeActivity home = homeCtl.get();
		home.findViewById(R.id.profile_tab_btn).performClick();
		waitFor(() -> shown(home) instanceof ProfileFragment && ((ProfileFragment) shown(home)).getMemberInfo() != null);
		home.findViewById(R.id.right_btn_txt).performClick();
		// Home is paused and stopped while the settings screen is in front, and it is restarted
		// and resumed after that screen finishes. Only then is the next started activity checked.
		homeCtl.pause().stop();
		ProfileSettingActivity setting = next(ProfileSettingActivity.class).get();
		setting.findViewById(R.id.logout_btn).performClick();
		waitFor(setting::isFinishing);
		homeCtl.restart().resume();
		waitFor(() -> peek() != null);
		assertEquals(StartActivity.class.getName(), peek().getComponent().getClassName());
		assertTrue(signedOut(home));
	}

	@Test
	public void aSessionTheServerNoLongerKnowsAsksThenLogsOut() throws Exception {
		HomeActivity home = logInToHome("hal.expired@example.com", "pw-hal").get();
		// The startup calls must finish storing master data before the backend is started on port
		// 8765. After that, the notifications tab must end in the session-expired alert.
		waitFor(() -> masterDataStored(home));
		BackendServer.start(8765);
		home.findViewById(R.id.notifications_tab_btn).performClick();
		waitFor(() -> alert() != null && alert().isShowing());
		assertEquals("Your session has expired. Please log in again.", message(alert()));
		alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> signedOut(home));
		waitFor(() -> peek() != null);
		assertEquals(StartActivity.class.getName(), peek().getComponent().getClassName());
	}

	@Test
	public void theUpdateAnswerShowsItsDialog() throws Exception {
		MainActivity main = startMain();
		main.findViewById(R.id.login_mail_btn).performClick();
		StartActivity start = next(StartActivity.class).get();
		// Set after StartActivity is open, so the first answer to ask for an update is the login
		// reply.
		BackendServer.minVersion = "99";
		type(start, R.id.email_input_view, "ivy.update@example.com");
		type(start, R.id.pwd_input_view, "pw-ivy");
		start.findViewById(R.id.sign_up_login_btn).performClick();
		waitFor(() -> alert() != null && alert().isShowing());
		AlertDialog dialog = alert();
		assertEquals("Please update the app to continue.", message(dialog));
		assertEquals("Update", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		assertEquals("Later", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		// Update is the negative button. It starts a VIEW intent, and the test fetches that
		// intent's URL to check the page text.
		click(dialog, DialogInterface.BUTTON_NEGATIVE);
		Intent page = shadowOf(start).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		try (InputStream in = new URL(page.getDataString()).openStream()) {
			assertTrue(new String(in.readAllBytes()).contains("Tickalook is being updated"));
		}
		start.findViewById(R.id.sign_up_login_btn).performClick();
		// A second attempt must show a new dialog. Its positive button, Later, restarts
		// StartActivity and finishes the current one.
		waitFor(() -> alert() != dialog && alert().isShowing());
		click(alert(), DialogInterface.BUTTON_POSITIVE);
		Intent reopened = shadowOf(start).getNextStartedActivity();
		assertEquals(StartActivity.class.getName(), reopened.getComponent().getClassName());
		assertTrue(start.isFinishing());
	}

	@Test
	public void anErrorWithNoLiveScreenOpensAlertDialogActivity() throws Exception {
		MainActivity main = startMain();
		member(main, "jo.away@example.com", "pw-jo", "Jo Away");
		main.findViewById(R.id.login_mail_btn).performClick();
		ActivityController<StartActivity> startCtl = next(StartActivity.class);
		StartActivity start = startCtl.get();
		type(start, R.id.email_input_view, "jo.away@example.com");
		type(start, R.id.pwd_input_view, "wrong");
		// The screen is stopped before the click, so the wrong-password reply finds no live
		// screen. The app then starts AlertDialogActivity to show the error.
		startCtl.pause().stop();
		start.findViewById(R.id.sign_up_login_btn).performClick();
		waitFor(() -> peek() != null);
		AlertDialogActivity shown = next(AlertDialogActivity.class).get();
		assertEquals("Wrong password.", message(alert()));
		click(alert(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(shown.isFinishing());
	}

	@Test
	public void homeStartUpChecksTheVersionAndStoresTheMasterData() throws Exception {
		// An appVersion of 9.0 makes Home's version check show the update dialog, which is read
		// once the master data is stored.
		BackendServer.appVersion = "9.0";
		HomeActivity home = logInToHome("kim.home@example.com", "pw-kim").get();
		waitFor(() -> masterDataStored(home));
		AlertDialog update = alert();
		assertEquals(home.getString(R.string.update_msg), message(update));
		click(update, DialogInterface.BUTTON_NEGATIVE);
		// The negative button, Update, opens the store page for this package.
		assertEquals("market://details?id=com.weldevan.tickalook", shadowOf(home).getNextStartedActivity().getDataString());
	}

	@Test
	public void backOnHomeAsksBeforeLeaving() throws Exception {
		HomeActivity home = logInToHome("lea.back@example.com", "pw-lea").get();
		home.onBackPressed();
		AlertDialog ask = alert();
		assertEquals(home.getString(R.string.leave_app), message(ask));
		assertEquals(home.getString(R.string.yes), ask.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		// The negative answer only closes the dialog, and Home stays.
		click(ask, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(ask.isShowing());
		assertFalse(home.isFinishing());
	}

	@Test
	public void theFormsRefuseBadInputBeforeAnyCallAndShowTheServersMessage() throws Exception {
		MainActivity main = startMain();
		member(main, "max.form@example.com", "pw-max", "Max Form");
		// Records login and register calls from here on, which proves that bad input starts no
		// call.
		List<ApiNotification> calls = record(ApiNotification.ApiLoginResponse, ApiNotification.ApiRegisterResponse);
		main.findViewById(R.id.login_mail_btn).performClick();
		// Rebuilt by the system, as after a rotation, the form works the same.
		StartActivity start = next(StartActivity.class).recreate().get();
		// After recreate the manager must hold exactly one fragment, so the restore did not stack
		// a second form.
		assertEquals(1, start.getSupportFragmentManager().getFragments().size());
		type(start, R.id.pwd_input_view, "pw-max");
		// With no email typed, the form refuses before any call. submit returns the alert's
		// message.
		assertEquals(start.getString(R.string.input_email), submit(start));
		type(start, R.id.email_input_view, "max.form@");
		assertEquals(start.getString(R.string.invaild_email), submit(start));
		assertTrue(calls.isEmpty());
		type(start, R.id.email_input_view, "max.form@example.com");
		type(start, R.id.pwd_input_view, "not-his");
		start.findViewById(R.id.sign_up_login_btn).performClick();
		// Only the wrong password reaches the server. That gives one call, the server's own
		// message, and no new screen.
		waitFor(() -> calls.size() == 1 && "Wrong password.".equals(message(alert())));
		assertEquals(null, peek());

		main = startMain();
		main.findViewById(R.id.sign_up_btn).performClick();
		StartActivity signUp = next(StartActivity.class).get();
		type(signUp, R.id.email_input_view, "max.form@example.com");
		type(signUp, R.id.pwd_input_view, "pw-2");
		// Sign-up also needs a display name. A 21-character password then fails the length check
		// without a call, so the count stays at 1.
		assertEquals(signUp.getString(R.string.input_display_name), submit(signUp));
		type(signUp, R.id.name_input_view, "Max Again");
		type(signUp, R.id.pwd_input_view, "twenty-one-characters");
		assertEquals(signUp.getString(R.string.invaild_max_pwd), submit(signUp));
		assertEquals(1, calls.size());
		type(signUp, R.id.pwd_input_view, "pw-2");
		signUp.findViewById(R.id.sign_up_login_btn).performClick();
		// The email already has an account, so sign-up starts LinkUp with that email filled in.
		waitFor(() -> calls.size() == 2 && peek() != null);
		LinkUpActivity linkUp = next(LinkUpActivity.class).get();
		assertEquals("max.form@example.com", ((TextView) linkUp.findViewById(R.id.email_input_view)).getText().toString());
	}

	// ---------------------------------------------------------------- helpers

	static MainActivity startMain() throws Exception {
		// setup runs the activity through resume. The wait lasts until the app has stored its API
		// domain, which later calls need.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(() -> AppSession.haveApiDomain(main));
		return main;
	}

	static ActivityController<HomeActivity> logInToHome(String email, String pwd) throws Exception {
		MainActivity main = startMain();
		member(main, email, pwd, email.substring(0, email.indexOf('.')));
		main.findViewById(R.id.login_mail_btn).performClick();
		StartActivity start = next(StartActivity.class).get();
		type(start, R.id.email_input_view, email);
		type(start, R.id.pwd_input_view, pwd);
		start.findViewById(R.id.sign_up_login_btn).performClick();
		waitFor(() -> peek() != null);
		return next(HomeActivity.class);
	}

	static boolean signedOut(Context c) {
		// Signed out means no stored email, no stored password and no API token.
		return AppSession.getAccountEmail(c) == null && AppSession.getAccountPassword(c) == null
				&& ApiManager.sharedInstance().token == null;
	}

	static boolean masterDataStored(Context c) {
		// Every master-data list must be non-empty, and the tag icon file must have content.
		// File.length gives 0 for a missing file.
		return AppSession.getCountryList(c).size() > 0 && AppSession.getZodiacList(c).size() > 0
				&& AppSession.getTagColorList(c).size() > 0 && AppSession.getTagItemList(c).size() > 0
				&& AppSession.getBrandsTagList(c).size() > 0 && new File(AppSession.getTagIconPath(c)).length() > 0;
	}

	/** Follows the first suggested user, then skips the brands, to Home. */
	static void onboardingToHome(FragmentActivity host) throws Exception {
		waitFor(() -> shown(host) instanceof SuggestedUsersFragment && rows(host) > 0);
		TextView skip = host.findViewById(R.id.skip_btn);
		// Follows the first data row's user. The wait below holds until skip_btn reads next before
		// pressing it.
		firstRow(host.findViewById(R.id.suggested_listview)).findViewById(R.id.add_btn).performClick();
		waitFor(() -> skip.getText().toString().equals(host.getString(R.string.next)));
		skip.performClick();
		waitFor(() -> shown(host) instanceof SuggestedBrandsFragment && rows(host) > 0);
		host.findViewById(R.id.skip_btn).performClick();
		waitFor(() -> peek() != null);
		next(HomeActivity.class);
	}

	/** A member made through the app's own register call, as state a job needs. */
	static void member(Context c, String email, String pwd, String name) throws Exception {
		// Both success and failure end the wait, so a failed register, for example for an email
		// already taken, cannot stall the test.
		AtomicBoolean done = new AtomicBoolean();
		ApiManager.Callback cb = new ApiManager.Callback() {
			public void onApiCallStart(ApiNotification t, Map<String, Object> p) {}
			public void onApiCallSuccess(ApiNotification t, Object o, Map<String, Object> p) { done.set(true); }
			public void onApiCallFail(ApiNotification t, ApiManager.ApiStatus s, Map<String, Object> p) { done.set(true); }
		};
		ApiManager.sharedInstance().addApiCallListener(ApiNotification.ApiRegisterResponse, cb);
		ApiManager.sharedInstance().registerAccount(c, email, pwd, name, "male", "");
		waitFor(done::get);
		// Removed so that later register calls do not reach this callback.
		ApiManager.sharedInstance().removeApiCallListener(ApiNotification.ApiRegisterResponse, cb);
	}

	/** The calls of these kinds the app starts from now on. */
	static List<ApiNotification> record(ApiNotification... types) {
		// Copy-on-write lets the test read the list while callbacks add to it.
		List<ApiNotification> calls = new java.util.concurrent.CopyOnWriteArrayList<>();
		ApiManager.Callback recorder = new ApiManager.Callback() {
			public void onApiCallStart(ApiNotification t, Map<String, Object> p) { calls.add(t); }
			public void onApiCallSuccess(ApiNotification t, Object o, Map<String, Object> p) {}
			public void onApiCallFail(ApiNotification t, ApiManager.ApiStatus s, Map<String, Object> p) {}
		};
		// Kept so resetSwitches can remove it from ApiManager after the test.
		RECORDERS.add(recorder);
		for (ApiNotification type : types) {
			ApiManager.sharedInstance().addApiCallListener(type, recorder);
		}
		return calls;
	}

	static String submit(StartActivity start) {
		start.findViewById(R.id.sign_up_login_btn).performClick();
		// Idling the main looper runs the posted work, so any validation alert exists before its
		// message is read.
		shadowOf(Looper.getMainLooper()).idle();
		return message(alert());
	}

	static Intent peek() {
		// Looks at the next started intent without removing it. Only next takes it off the queue.
		return shadowOf((Application) RuntimeEnvironment.getApplication()).peekNextStartedActivity();
	}

	static <T extends Activity> ActivityController<T> next(Class<T> cls) {
		Intent intent = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// Fails the test unless an activity was started and that activity is cls.
		assertNotNull("no activity started", intent);
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		// Built with the started intent so the activity sees its extras. The idle afterwards lets
		// its posted startup work run.
		ActivityController<T> ctl = Robolectric.buildActivity(cls, intent).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return ctl;
	}

	static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static AlertDialog alert() {
		// Returns the most recent dialog, which may be one already closed. Tests compare it with
		// an earlier dialog when they need a new one.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static String message(AlertDialog dialog) {
		// Null when there is no dialog or no message view, so a wait can poll this before any
		// dialog appears.
		TextView view = dialog == null ? null : dialog.findViewById(android.R.id.message);
		return view == null ? null : view.getText().toString();
	}

	static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static Fragment shown(FragmentActivity a) {
		// Returns the first visible fragment, or null while none is visible.
		for (Fragment f : a.getSupportFragmentManager().getFragments()) {
			if (f.isVisible()) {
				return f;
			}
		}
		return null;
	}

	static int rows(Activity a) {
		ListView list = a.findViewById(R.id.suggested_listview);
		// Counts only the data rows, leaving out the list's header and footer views. It is 0 while
		// the list or its adapter is missing.
		return list == null || list.getAdapter() == null ? 0 : list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	static View firstRow(ListView list) {
		// The list is measured and laid out at 480 by 800 px so that its row views exist as
		// children to click.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		assertTrue(list.getChildCount() > list.getHeaderViewsCount());
		// Children include header views first, so the first data row comes right after them.
		return list.getChildAt(list.getHeaderViewsCount());
	}
}
