package com.weldevan.tickalook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.weldevan.tickalook.api.ApiConfig.ApiNotification;
import com.weldevan.tickalook.api.ApiManager;
import com.weldevan.tickalook.data.AppSession;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/** The account jobs (jobs.md B.1, jobs 1-13) driven from the app's start through its own screens. */
public class AccountJobsTest extends AppTest {

	@Test
	public void signUpWithEmailThenOnboardingToHome() throws Exception {
		MainActivity main = startMain();
		member(main, "bob.suggested@example.com", "pw1", "Bob Suggested");
		main.findViewById(R.id.sign_up_btn).performClick();
		StartActivity start = next(StartActivity.class);
		type(start, R.id.name_input_view, "Ann Signup");
		type(start, R.id.email_input_view, "ann.signup@example.com");
		type(start, R.id.pwd_input_view, "secret1");
		start.findViewById(R.id.girl_btn).performClick();
		start.findViewById(R.id.sign_up_login_btn).performClick();

		waitFor(() -> shown(start) instanceof SuggestedUsersFragment && rows(start) > 0);
		assertEquals("female", AppSession.sharedInstance().userInfo().profile.getSex());
		ListView users = start.findViewById(R.id.suggested_listview);
		TextView skip = start.findViewById(R.id.skip_btn);
		firstRow(users).findViewById(R.id.add_btn).performClick();
		waitFor(() -> skip.getText().toString().equals(start.getString(R.string.next)));
		skip.performClick();

		waitFor(() -> shown(start) instanceof SuggestedBrandsFragment && rows(start) > 0);
		((TextView) start.findViewById(R.id.skip_btn)).performClick();
		waitFor(() -> peek() != null);
		next(HomeActivity.class);
		assertEquals("ann.signup@example.com", AppSession.getAccountEmail(start));
	}

	// ---------------------------------------------------------------- helpers

	static MainActivity startMain() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(() -> AppSession.haveApiDomain(main));
		return main;
	}

	/** A member made through the app's own register call, as state a job needs. */
	static void member(Context c, String email, String pwd, String name) throws Exception {
		AtomicBoolean done = new AtomicBoolean();
		ApiManager.Callback cb = new ApiManager.Callback() {
			public void onApiCallStart(ApiNotification t, Map<String, Object> p) {}
			public void onApiCallSuccess(ApiNotification t, Object o, Map<String, Object> p) { done.set(true); }
			public void onApiCallFail(ApiNotification t, ApiManager.ApiStatus s, Map<String, Object> p) { done.set(true); }
		};
		ApiManager.sharedInstance().addApiCallListener(ApiNotification.ApiRegisterResponse, cb);
		ApiManager.sharedInstance().registerAccount(c, email, pwd, name, "male", "");
		waitFor(done::get);
		ApiManager.sharedInstance().removeApiCallListener(ApiNotification.ApiRegisterResponse, cb);
	}

	static Intent peek() {
		return shadowOf((Application) RuntimeEnvironment.getApplication()).peekNextStartedActivity();
	}

	static <T extends Activity> T next(Class<T> cls) {
		Intent intent = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull("no activity started", intent);
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		T a = Robolectric.buildActivity(cls, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	static Fragment shown(FragmentActivity a) {
		return a.getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
	}

	static int rows(Activity a) {
		ListView list = a.findViewById(R.id.suggested_listview);
		return list == null || list.getAdapter() == null ? 0 : list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	static View firstRow(ListView list) {
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		assertTrue(list.getChildCount() > list.getHeaderViewsCount());
		return list.getChildAt(list.getHeaderViewsCount());
	}
}
