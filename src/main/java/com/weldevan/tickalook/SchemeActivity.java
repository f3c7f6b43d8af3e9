/*
 * Routes an incoming deep-link URI to an app screen chosen by the URI host and its query
 * parameters. onCreate checks the URI, then branches on the host to open the browser, a profile, a
 * party, search or a look. Most branches navigate and finish at once. The look branch instead
 * requests the look detail and waits for apiCallback, which posts its work to the handler,
 * unregisters itself and then opens the post or finishes. A missing required parameter finishes
 * the activity without navigating.
 */
package com.weldevan.tickalook;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.weldevan.tickalook.api.ApiConfig;
import com.weldevan.tickalook.api.ApiManager;
import com.weldevan.tickalook.data.AppSession;
import com.weldevan.tickalook.data.PostItem;

import java.util.Map;

public class SchemeActivity extends BaseFragmentActivity {

	private final String HOST_SEARCH = "search";
	private final String PARAMETER_KEYWORD = "Keyword";
	private final String PARAMETER_SEARCH_TYPE = "Type";
	
	private final String HOST_WEB = "web";
	private final String PARAMETER_LINK = "Link";
	
	private final String HOST_PROFILE = "profile";
	private final String PARAMETER_MEMBER_ID = "MemberId";
	
	private final String HOST_PARTY = "party";
	private final String PARAMETER_PARTY_ID = "PartyId";
	private final String PARAMETER_PARTY_TITLE = "PartyTitle";

	private final String HOST_LOOK = "look";
	private final String PARAMETER_LOOK_ID = "TheLookId";
	
	private Handler handler;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Uri uri = getIntent().getData();
		if (uri == null) {
			self.finish();
			return;
			
		}
		String host = uri.getHost();
		if (TextUtils.isEmpty(host)) {
			self.finish();
			return;
		}
		
		// Created on the UI thread before any request, so apiCallback can post screen work back to
		// it. The early returns above never reach this line.
		handler = new Handler();
		
		setContentView(R.layout.activity_scheme);
		
		if (host.equals(HOST_WEB)) {
			String link = uri.getQueryParameter(PARAMETER_LINK);
			if (TextUtils.isEmpty(link)) {
				self.finish();
				return;
			}
			toInAppBrowser(link);
			finish();
		}
		else if (host.equals(HOST_PROFILE)) {
			String memberId = uri.getQueryParameter(PARAMETER_MEMBER_ID);
			if (TextUtils.isEmpty(memberId)) {
				self.finish();
				return;
			}
			// A link to the signed-in member's own id sets a static flag on HomeActivity and goes
			// home instead of opening a profile. No finish call follows in this branch.
			if (memberId.equals(AppSession.sharedInstance().userInfo().memberId)) {
				HomeActivity.OPEN_SELF_PROFILE = true;
				goToHomePage();
			}
			else {
				toProfile(memberId);
				finish();
			}
		}
		else if (host.equals(HOST_PARTY)) {
			String pId = uri.getQueryParameter(PARAMETER_PARTY_ID);
			String pTitle = uri.getQueryParameter(PARAMETER_PARTY_TITLE);
			// The title is required even when the id leads to the top-parties screen, which does
			// not use it.
			if (TextUtils.isEmpty(pId) || TextUtils.isEmpty(pTitle)) {
				self.finish();
				return;
			}
			enableDisableView(false);
			int partyId;
			try {
				partyId = Integer.parseInt(pId);
			} catch (NumberFormatException e) {
				self.finish();
				return;
			}
			// The sign of the id picks the screen. For example, "-3" opens showPartiesDetail with
			// the title, while "12" opens showTopPartiesDetail with the id only. A non-numeric id
			// finishes above.
			if (partyId < 0) {
				showPartiesDetail(pId, pTitle);
			}
			else {
				showTopPartiesDetail(pId);
			}
			finish();
		}
		else if (host.equals(HOST_LOOK)) {
			String lookId = uri.getQueryParameter(PARAMETER_LOOK_ID);
			if (TextUtils.isEmpty(lookId)) {
				self.finish();
				return;
			}
			enableDisableView(false);
			// The activity stays open here. apiCallback finishes it once the response or failure
			// arrives.
			getLookDetail(ApiConfig.ApiNotification.ApiGetLookDetailResponse, lookId, "scheme", apiCallback);
		}
		else if (host.equals(HOST_SEARCH)) {
			String keyword = uri.getQueryParameter(PARAMETER_KEYWORD);
			String type = uri.getQueryParameter(PARAMETER_SEARCH_TYPE);
			if (TextUtils.isEmpty(keyword)) {
				self.finish();
				return;
			}
			if (TextUtils.isEmpty(type)) {
				toSearchView(keyword, SearchActivity.SearchMode.USERS);
				finish();
			}
			else {
				SearchActivity.SearchMode searchMode = getSearchMode(type);
				toSearchView(keyword, searchMode);
				finish();
			}
		}
	}
	
	/**
	 * Compares the type with each constant's toString in lower case. The input itself is not
	 * lower-cased, so "users" can match but "Users" cannot. Unmatched types fall back to USERS,
	 * just as a missing type does.
	 */
	private SearchActivity.SearchMode getSearchMode(String search) {
		SearchActivity.SearchMode [] searchArray = SearchActivity.SearchMode.values();
		for (SearchActivity.SearchMode mode : searchArray) {
			if (search.equals(mode.toString().toLowerCase())) {
				return mode;
			}
		}
		return SearchActivity.SearchMode.USERS;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		enableDisableView(true);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	ApiManager.Callback apiCallback = new ApiManager.Callback() {
		
		@Override
		public void onApiCallSuccess(final ApiConfig.ApiNotification type, final Object object, final Map<String, Object> map) {
	
			// Callbacks may come from another thread, so UI calls run on the handler created in
			// onCreate.
			handler.post(new Runnable() {
				public void run() {
					switch (type) {
					case ApiGetLookDetailResponse: {
						hideProgressDialog();
						ApiManager.sharedInstance().removeApiCallListener(ApiConfig.ApiNotification.ApiGetLookDetailResponse, apiCallback);
						PostItem postItem = (PostItem)object;
						// A null result gives no post to open, so the activity just closes.
						if (postItem != null) {
							enableDisableView(false);
							toPostDetailPage(postItem, "scheme", "");
							finish();
						}
						else {
							finish();
						}
						break;
					}
					}
				}
			});
		}
		
		@Override
		public void onApiCallStart(ApiConfig.ApiNotification type, Map<String, Object> map) {
		}
		
		@Override
		public void onApiCallFail(final ApiConfig.ApiNotification type, final ApiManager.ApiStatus lastApiStatus, final Map<String, Object> map) {
			handler.post(new Runnable() {
				public void run() {
					switch (type) {
						case ApiGetLookDetailResponse: {
							hideProgressDialog();
							// Unregisters before finishing, so a later look-detail notification
							// does not reach this closing activity.
							ApiManager.sharedInstance().removeApiCallListener(ApiConfig.ApiNotification.ApiGetLookDetailResponse, apiCallback);
							enableDisableView(true);
							finish();
							break;
						}
					}
		}
			});
		}

		@Override
		public boolean doPrepareProgressDialog() {
			return true;
		}
	};
	
}
