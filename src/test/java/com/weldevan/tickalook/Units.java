package com.weldevan.tickalook;

import android.content.Context;

import com.weldevan.tickalook.api.ApiConfig.ApiNotification;
import com.weldevan.tickalook.api.ApiManager;
import com.weldevan.tickalook.data.AppSession;
import com.weldevan.tickalook.data.PostItem;

import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

/** Little helpers shared by the unit tests. */
final class Units {

	static final String API = "http://localhost:8765/api/";

	private Units() {
	}

	static Context ctx() {
		return RuntimeEnvironment.getApplication();
	}

	/** One ApiManager call as the app makes it: its outcome, the object it brought and the params it sent. */
	static final class Call extends ApiManager.Callback {
		volatile Boolean ok;
		volatile Object result;
		volatile Map<String, Object> params;

		@Override
		public void onApiCallStart(ApiNotification type, Map<String, Object> apiParams) {
			params = apiParams;
		}

		@Override
		public void onApiCallSuccess(ApiNotification type, Object object, Map<String, Object> apiParams) {
			result = object;
			ok = true;
		}

		@Override
		public void onApiCallFail(ApiNotification type, ApiManager.ApiStatus status, Map<String, Object> apiParams) {
			ok = false;
		}
	}

	static Call api(ApiNotification type, Runnable request) throws Exception {
		final Call call = new Call();
		AppSession.setApiDomain(ctx(), API);
		ApiManager.sharedInstance().addApiCallListener(type, call);
		try {
			request.run();
			AppTest.waitFor(() -> call.ok != null);
		} finally {
			ApiManager.sharedInstance().removeApiCallListener(type, call);
		}
		return call;
	}

	/** Registers a new member through the API; ApiManager then holds its token. */
	static String signUp(String email) throws Exception {
		Call call = api(ApiNotification.ApiRegisterResponse, () -> ApiManager.sharedInstance()
				.registerAccount(ctx(), email, "secret", "Tester " + email.hashCode(), "male", ""));
		if (!call.ok) {
			throw new AssertionError("sign-up failed");
		}
		return AppSession.sharedInstance().userInfo().memberId;
	}

	/** The newest looks of the "all" feed, as the home feed gets them. */
	@SuppressWarnings("unchecked")
	static List<PostItem> feed() throws Exception {
		Call index = api(ApiNotification.ApiGetLookResponse, () -> ApiManager.sharedInstance()
				.getLookIndex(ctx(), ApiNotification.ApiGetLookResponse, "all", "1", "20"));
		return (List<PostItem>) ((Map<String, Object>) index.result).get("list");
	}

	/** A look's detail page opened from the "all" feed, as BaseFragmentActivity.toPostDetailPage opens it. */
	static PostDetailPagerActivity openDetail(PostItem look) throws Exception {
		Call detail = api(ApiNotification.ApiGetLookDetailResponse, () -> ApiManager.sharedInstance()
				.getLookDetail(ApiNotification.ApiGetLookDetailResponse, ctx(), look.getLookId(), "all", ""));
		Intent intent = new Intent(ctx(), PostDetailPagerActivity.class)
				.putExtra("EXTRA_INTENT_POST_ITEM_KEY", (PostItem) detail.result)
				.putExtra("EXTRA_INTENT_LIST_TYPE_KEY", "all")
				.putExtra("EXTRA_INTENT_KEYWORD_KEY", "");
		return Robolectric.buildActivity(PostDetailPagerActivity.class, intent).setup().get();
	}
}
