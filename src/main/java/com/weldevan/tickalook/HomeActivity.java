/*
 * Runs the main tabbed screen. Each tab's fragment is built on its first visit, kept in a field
 * and shown again on later visits, and every tab switch rebuilds the top bar and logs a screen
 * view. On creation it requests the app config and, based on each entry's update date, fetches the
 * lists that are out of date. A broadcast receiver keeps the notification badge in step with
 * pushes. onResume acts on static flags left by other screens. All API results arrive through one
 * callback that moves to the main thread and drops that response type's listener once it answers.
 */
package com.weldevan.tickalook;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.weldevan.tickalook.api.ApiConfig;
import com.weldevan.tickalook.api.ApiConfig.ApiNotification;
import com.weldevan.tickalook.api.ApiManager;
import com.weldevan.tickalook.data.AppConfigData;
import com.weldevan.tickalook.data.AppSession;
import com.weldevan.tickalook.data.DFPBannerData;
import com.weldevan.tickalook.data.GATrackerData;
import com.weldevan.tickalook.data.GeneralTagItem;
import com.weldevan.tickalook.data.LookItemTag;
import com.weldevan.tickalook.data.TALMember;
import com.weldevan.tickalook.utils.DebugLogger;
import com.weldevan.tickalook.utils.GeneralUtils;
import com.weldevan.tickalook.utils.WakeLocker;
import com.weldevan.tickalook.view.TopBarView.ButtonMode;
import com.weldevan.tickalook.view.TopBarView.MenuMode;
import com.weldevan.tickalook.view.XListView;
import com.weldevan.tickalook.view.XListViewHiddenHeader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class HomeActivity extends BaseFragmentActivity {
	
	/**
	 * Static, so it outlives each instance. init adds this instance's receiver and onDestroy
	 * removes it, and isReceiverRegistered reads this list so that a receiver is unregistered only
	 * once.
	 */
	private static ArrayList<BroadcastReceiver> receivers = new ArrayList<BroadcastReceiver>();
	
	// Fragment tab class
	private PostViewFragment postViewFragment;
	/**
	 * Like the other three tab fields, this stays null until its tab is first chosen and is then
	 * reused; resetFragment drops all four in onDestroy.
	 */
	private HighlightFragment highlightFragment;
	private ProfileFragment profileFragment;
	private NotificationFragment notificationFragment;
	
	/**
	 * Set elsewhere; on the next onResume the flag is cleared and the activity restarts itself
	 * with its own intent.
	 */
	public static boolean REOPEN_BOOL = false;
	/**
	 * Read and cleared in onResume, which then switches to tab index 4.
	 */
	public static boolean OPEN_SELF_PROFILE = false;
	/** Left by the upload step: the new look's picture, its description and the chosen services' ids. */
	public static Uri SHARE_LOOK_PICTURE = null;
	public static String SHARE_LOOK_DESC = null;
	/**
	 * Holds share-button view ids that onResume matches against R.id values; cleared after each
	 * share.
	 */
	public static ArrayList<Integer> SHARE_LOOK_TO = new ArrayList<Integer>();
	
	/**
	 * Looked up in init and handed to ProfileFragment when that fragment is first built.
	 */
	public XListViewHiddenHeader xListViewHeader;
	
	public XListView xListView;
	
	/**
	 * Built in onCreate on the main thread, so callbacks that post to it run on the UI thread.
	 */
	private Handler handler;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		checkIfAppSessionValid();
		
		// Must exist before updateLanguage and init start API calls, because every apiCallback
		// result is posted through this handler.
		handler = new Handler();
		
		setContentView(R.layout.activity_home);
		
		AppSession.setFirstRun(self, false);
		// Reset before init builds the tab host.
		AppSession.setTabIndex(-1);
		
		removeFragment();
		
		// Update Language
		updateLanguage(AppSession.getAppLanguage(self), apiCallback);
		
		// Init UI
		init();
	}
	
	/**
	 * Restarts the screen by finishing it and launching the same intent again; called only from
	 * onResume.
	 */
	private void reopen() {
		Intent intent = getIntent();
	    finish();
	    startActivity(intent);
	}
	
	/**
	 * Drops the cached tab fragments so the destroyed activity keeps no references to them.
	 */
	private void resetFragment() {
		DebugLogger.e("HOME resetFragment");
		if (postViewFragment != null)
			postViewFragment = null;
		if (highlightFragment != null)
			highlightFragment = null;
		if (profileFragment != null)
			profileFragment = null;
		if (notificationFragment != null)
			notificationFragment = null;
	}

	/**
	 * Runs in order: the config request is sent first, and the header view is looked up before the
	 * tab listener can create a ProfileFragment that needs it.
	 */
	private void init() {
		// Check App update
		getAppConfig();
		
		xListViewHeader = (XListViewHiddenHeader)findViewById(R.id.xlistview_header);
		
		// Init top bar
		initTobBar();
		
		initFragmentTabHost();
		
		// Acts only once the home fragment exists: it logs the chosen filter string and tells the
		// fragment to reload with that filter.
		initDropDownMenu(new OnMenuItemClickedListener() {
			@Override
			public void menuItemClicked() {
				if (postViewFragment != null) {
					String menuItem = getMenuFilterStr();
					getTracker().send(new HitBuilders.EventBuilder()
							.setCategory(menuItem)
							.setAction(menuItem + GATrackerData.Action_List_Selected_I)
							.setLabel(null)
							.build());
					postViewFragment.changeTypeRefreshData(menuItem);
				}
			}
		});
		
		// Stored statically in GeneralUtils for use by other code.
		GeneralUtils.applicationContext = this;
		GeneralUtils.density = getResources().getDisplayMetrics().density;
		
		// Each tab branch follows one pattern: create and add the fragment on the first visit or
		// show the cached one, set currentFragment, log the screen, then rebuild the top bar.
		setOnTabChangedListener(new OnTabChangedListener() {
			@Override
			public void changeToHomeTab() {
				
				initSharePanel();
				
				if (postViewFragment == null) {
					// Built with the current menu filter and whatever "look" banners ApiManager
					// already holds. getBanner runs only on this first creation, and its response
					// later passes fresh banners in through setBannerList.
					postViewFragment = PostViewFragment.newInstance(getMenuFilterStr(), null, ApiManager.sharedInstance().getBannerListByType("look"), new PostViewFragment.CallBack() {

						@Override
						public void toShowSharePanel(boolean self, String lookId, String lookDetail, String shareImg, ApiManager.Callback callback) {
							showSharePanel(self, lookId, lookDetail, shareImg, callback);
						}

						@Override
						public void hideProgresssBar() {
							self.hideProgressDialog();
						}
						
					});
					addFragment(postViewFragment);
					getBanner();
				} else {
					showFragment(postViewFragment);
				}
				
				currentFragment = postViewFragment;
				
				// Runs on every switch to the home tab, including the first one.
				postViewFragment.refreshContent();
				
				getTracker().setScreenName(GATrackerData.View_Home);
				getTracker().send(new HitBuilders.ScreenViewBuilder().build());
				
				
				// Arguments go left button, centre, right button: a leaderboard text button, a
				// drop-down showing the filter at AppSession.getMenuIndex(), and a brands text
				// button.
				setTopBarView(ButtonMode.TextBtn, getString(R.string.leaderboard), new OnClickListener() {

					@Override
					public void onClick(View v) {
						getTracker().send(new HitBuilders.EventBuilder()
								.setCategory(GATrackerData.Category_Click_Leaderboard)
								.setAction(GATrackerData.Action_Click_Leaderboard)
								.setLabel(null)
								.build());
						toLeaderBoardView();
					}
				}, MenuMode.Menu, getMenuArr()[AppSession.getMenuIndex()],
				ButtonMode.TextBtn, getString(R.string.brands), new OnClickListener() {

					@Override
					public void onClick(View v) {
						getTracker().send(new HitBuilders.EventBuilder()
								.setCategory(GATrackerData.Category_Click_Brands)
								.setAction(GATrackerData.Action_Click_Brands)
								.setLabel(null)
								.build());
						toUserListView(self.getString(R.string.all_brands), null, UserListActivity.ListMode.ALL_BRAND);
					}
				}
				);
			}
			
			@Override
			public void changeToHighlightTab() {
				if (highlightFragment == null) {
					highlightFragment = HighlightFragment.newInstance();
					addFragment(highlightFragment);
				} else {
					showFragment(highlightFragment);
				}
				
				currentFragment = highlightFragment;
				
				getTracker().setScreenName(GATrackerData.View_Highlight);
				getTracker().send(new HitBuilders.ScreenViewBuilder().build());
				
				setTopBarView(ButtonMode.Null, null, null, 
						MenuMode.Text, getString(R.string.highlight_text),
						ButtonMode.IconBtn, R.string.search_icon, new OnClickListener() {

							@Override
							public void onClick(View v) {
								getTracker().send(new HitBuilders.EventBuilder()
										.setCategory(GATrackerData.Category_Search)
										.setAction(GATrackerData.Action_Search)
										.setLabel(null)
										.build());
								toSearchView(SearchActivity.SearchMode.USERS);
							}
				});
			}
			
			@Override
			public void changeToCameraTab() {
				// Opens the camera without creating a fragment, so currentFragment stays as it
				// was.
				showCameraView("CAMERA_TYPE_LOOK_IMAGE");
			}
			
			@Override
			public void changeToNotificationTab() {
				if (notificationFragment == null) {
					notificationFragment = NotificationFragment.newInstance();
					addFragment(notificationFragment);
				} else {
					showFragment(notificationFragment);
				}
				
				// Opening this tab resets the badge to 0, which fades the badge out if it is
				// showing.
				updatePushNumber(0);
				currentFragment = notificationFragment;
				
				getTracker().setScreenName(GATrackerData.View_Notification);
				getTracker().send(new HitBuilders.ScreenViewBuilder().build());
				
				setTopBarView(ButtonMode.Null, null, null, 
						MenuMode.Text, getString(R.string.notification_text),
						ButtonMode.Null, null, null);
			}
			
			@Override
			public void changeToProfileTab() {
				
				if (profileFragment == null) {
					// Built for the signed-in member's id, with the hidden list header passed in.
					profileFragment = ProfileFragment.newInstance(AppSession.sharedInstance().userInfo().memberId, xListViewHeader);
					addFragment(profileFragment);
				} else {
					showFragment(profileFragment);
				}

				currentFragment = profileFragment;
				
				getTracker().setScreenName(GATrackerData.Self + GATrackerData.View_Profile_I);
				getTracker().send(new HitBuilders.ScreenViewBuilder().build());
				
				setTopBarView(ButtonMode.Null, null, null, 
						MenuMode.Text, "",
						ButtonMode.TextBtn, getString(R.string.setting), new OnClickListener() {

							@Override
							public void onClick(View v) {
								getTracker().send(new HitBuilders.EventBuilder()
										.setCategory(GATrackerData.Category_Click_Setting)
										.setAction(GATrackerData.Action_Click_Setting)
										.setLabel(null)
										.build());
								// profileFragment is set before this button is created in the same
								// branch, so it is present when the button is tapped.
								toSettingProfileView(profileFragment.getMemberInfo(), profileFragment.getBgURL());
							}
				});
			}
		});
		
		// Once the back stack is empty again, the top bar is shown again.
		setOnUIChangeListener(new OnUIChangeListener() {
			@Override
			public void onBackStackChanged(int backCount) {
				if (backCount == 0) {
					showOrHideTopBar(true);
				}
			}
		});
		
		// Recorded in the static list first so onDestroy can tell that it needs unregistering.
		receivers.add(mHandleMessageReceiver);
		registerReceiver(mHandleMessageReceiver, new IntentFilter(
				"com.weldevan.tickalook.gcm.BADGE_NUMBER_UPDATE_ACTION"));
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		if (REOPEN_BOOL) {
			REOPEN_BOOL = false;
			// reopen() does not return from this method, so the checks below still run on this
			// instance.
			reopen();
		}
		
		if (OPEN_SELF_PROFILE) {
			OPEN_SELF_PROFILE = false;
			changeTab(4);
		}
		
		// Shared here, on the screen the upload returns to and that stays open; cleared first so
		// the look is shared once.
		if (SHARE_LOOK_PICTURE != null) {
			// Taken and cleared before sharing, so the look is shared only once even if a share
			// opens another screen and onResume runs again.
			Uri picture = SHARE_LOOK_PICTURE;
			SHARE_LOOK_PICTURE = null;
			// Several services can be picked, and each match shares the same description and
			// picture in turn; for example [fb_share_btn, weibo_share_btn] shares to Facebook and
			// then to Weibo.
			if (SHARE_LOOK_TO.contains(R.id.fb_share_btn)) {
				shareToFacebook(SHARE_LOOK_DESC, picture);
			}
			if (SHARE_LOOK_TO.contains(R.id.twitter_share_btn)) {
				shareToTwitter(SHARE_LOOK_DESC, picture);
			}
			if (SHARE_LOOK_TO.contains(R.id.pin_share_btn)) {
				// A picture on the device has no page to link to.
				shareToPinterest(SHARE_LOOK_DESC, null, picture);
			}
			if (SHARE_LOOK_TO.contains(R.id.weibo_share_btn)) {
				shareToWeibo(SHARE_LOOK_DESC, picture);
			}
			// Emptied so the next upload starts with no services picked; SHARE_LOOK_DESC is read
			// only while a picture is pending.
			SHARE_LOOK_TO.clear();
		}
	}
	
	/**
	 * The text is always updated. A count of 0 fades the badge out only if it is showing, and a
	 * non-zero count fades it in only if it is hidden, so repeated non-zero counts only change the
	 * number.
	 */
	public void updatePushNumber(int pushNumber) {
		
		final TextView pushNumberView = (TextView) findViewById(R.id.badge_number);
		pushNumberView.setText(String.valueOf(pushNumber));
		
		if (pushNumber == 0) {
			// isShown() is also false when any ancestor view is hidden, not only when this view
			// is.
			if (pushNumberView.isShown()) {
				final Animation fadeout = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
				fadeout.setDuration(300);
				fadeout.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationEnd(Animation animation) {
						// The view is hidden only at the end of the 300 ms fade, so the fade can
						// still be seen.
						pushNumberView.setVisibility(View.GONE);
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {}
					
					@Override
					public void onAnimationStart(Animation animation) {}
				});
				pushNumberView.startAnimation(fadeout);
			}
		} else {
			if (!pushNumberView.isShown()) {
				pushNumberView.setVisibility(View.VISIBLE);
				final Animation fadein = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
				fadein.setDuration(300);
				pushNumberView.startAnimation(fadein);
			}
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		resetFragment();
		// These two listeners may still be waiting for an answer if the activity closes before
		// their responses arrive.
		ApiManager.sharedInstance().removeApiCallListener(ApiNotification.ApiGetConfigResponse, apiCallback);
		ApiManager.sharedInstance().removeApiCallListener(ApiNotification.ApiGetBannerResponse, apiCallback);
		if (receivers != null) {
			// Checked against the static list because unregisterReceiver throws
			// IllegalArgumentException for a receiver that is not registered.
			if (isReceiverRegistered(mHandleMessageReceiver)) {
				receivers.remove(mHandleMessageReceiver);
				unregisterReceiver(mHandleMessageReceiver);
			}
		}
	}
	
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing or empty badge extra is ignored. A non-numeric value skips the update
			// after the exception is printed. The wake lock is held only around this update.
			String badgeNumber = intent.getExtras().getString("EXTRA_INTENT_BADGE_NUMBER");
			if (!TextUtils.isEmpty(badgeNumber)) {
				WakeLocker.acquire(getApplicationContext());
				try {
					updatePushNumber(Integer.valueOf(badgeNumber));
					// Set only after the badge update succeeds, so a bad number does not mark the
					// list for refresh.
					NotificationFragment.toRefresh = true;
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
				WakeLocker.release();
			}
		}
	};
	
	/**
	 * True when the static list holds this receiver.
	 */
	private boolean isReceiverRegistered(BroadcastReceiver receiver) {
		if (receivers.contains(receiver)) {
			return true;
		}
		return false;
	}
	
	private void getAppConfig() {
		// The listener is added before the request so the response cannot arrive unheard.
		ApiManager.sharedInstance().addApiCallListener(ApiNotification.ApiGetConfigResponse, apiCallback);
		ApiManager.sharedInstance().getAppConfig(self);
	}
	
	/**
	 * split() takes a regular expression, so the dot must be escaped; an unescaped "." would match
	 * every character.
	 */
	private final String SPLIT_DOT = "\\.";
	
	/**
	 * Returns true when the installed version is at least the server's version, comparing each
	 * numeric part in turn. For example, APP_VERSION "1.2" against "1.2.1": parts 1 and 2 are
	 * equal, then 1 > 0 (a missing part counts as 0), so it returns false. Against "1.1.9", 1 < 2
	 * at the second part returns true. A non-numeric part throws NumberFormatException.
	 */
	private boolean checkAppVersion(String apiAppVersion) {
		DebugLogger.e("apiAppVersion = " + apiAppVersion);
		String[] currVersionArr = ApiConfig.APP_VERSION.split(SPLIT_DOT);
		String[] apiVersionArr = apiAppVersion.split(SPLIT_DOT);
		for (int i = 0; i < apiVersionArr.length; i++) {
			int apiNum = Integer.valueOf(apiVersionArr[i]);
			// Missing parts of the current version count as 0
			int currNum = i < currVersionArr.length ? Integer.valueOf(currVersionArr[i]) : 0;
			DebugLogger.e("apiNum[" + i + "] = " + apiNum);
			DebugLogger.e("currNum[" + i + "] = " + currNum);
			if (apiNum > currNum) {
				DebugLogger.e("apiNum > currNum");
				return false;
			}
			if (apiNum < currNum) {
				return true;
			}
		}
		return true;
	}
	
	/**
	 * Each value is cast to AppConfigData, and keys other than the six handled here are ignored.
	 * When GeneralUtils.checkUpdatedDate is false for a key, that key's list is fetched again
	 * through apiCallback.
	 */
	private void checkAppConfig(HashMap<String, Object> data) {
		Iterator<?> entries = data.entrySet().iterator();
		while (entries.hasNext()) {
			@SuppressWarnings("unchecked")
			Map.Entry<String, Object> entry = (Map.Entry<String, Object>) entries.next();
			final String key = entry.getKey();
			final AppConfigData config = (AppConfigData) entry.getValue();
			if (key.equals("CONFIG_APP_VERSION")) {
				if (!checkAppVersion(config.getValue())) {
					showUpdateDialog(getString(R.string.update_msg), config.getSource());
				}
			} else if (key.equals("CONFIG_ITEM_TAG_LIST")) {
				// An out-of-date tag list is fetched again with its icons. An up-to-date list
				// still downloads its icons when none are stored yet.
				if (!GeneralUtils.checkUpdatedDate(self, config.getUpdateDate(), "CONFIG_ITEM_TAG_LIST")) {
					// Api get look tag
					getLookItemTag(apiCallback);
					// Download tag icon
					downloadTagIcon(config.getValue());
				} else if (!haveTagIcon()) {
					// Download tag icon
					downloadTagIcon(config.getValue());
				}
			} else if (key.equals("CONFIG_ITEM_COLOR")) {
				if (!GeneralUtils.checkUpdatedDate(self, config.getUpdateDate(), "CONFIG_ITEM_COLOR")) {
					// Api get color tag list
					getColorList(apiCallback);
				}
			} else if (key.equals("CONFIG_COUNTRY")) {
				if (!GeneralUtils.checkUpdatedDate(self, config.getUpdateDate(), "CONFIG_COUNTRY")) {
					// Api get country list
					getCountryList(apiCallback);
				}
			} else if (key.equals("CONFIG_ZODIAC")) {
				if (!GeneralUtils.checkUpdatedDate(self, config.getUpdateDate(), "CONFIG_ZODIAC")) {
					// Api get zodiac list
					getZodiacList(apiCallback);
				}
			} else if (key.equals("CONFIG_BRANDS_LIST")) {
				if (!GeneralUtils.checkUpdatedDate(self, config.getUpdateDate(), "CONFIG_BRANDS_LIST")) {
					// Api get brand tag
					getBrandTag(apiCallback);
				}
			}
		}
	}
	
	private void getBanner() {
		// As with the config request, the listener is registered before the request goes out.
		ApiManager.sharedInstance().addApiCallListener(ApiNotification.ApiGetBannerResponse, apiCallback);
		ApiManager.sharedInstance().getBanner(self);
	}
	
	private void toLeaderBoardView() {
		Intent intent = new Intent(self, LeaderBoardActivity.class);
		startActFromRight(intent);
	}
	
	private void toSettingProfileView(TALMember memberInfo, String bgUrl) {
		Intent intent = new Intent(self, ProfileSettingActivity.class);
		// ProfileSettingActivity reads the member and background URL back from these two extras.
		intent.putExtra("EXTRA_INTENT_PROFILE_KEY", memberInfo);
		intent.putExtra("EXTRA_INTENT_BG_KEY", bgUrl);
		startActFromRight(intent);
	}
	
	/**
	 * One callback serves every request this screen makes. Each answer, success or failure, is
	 * posted to the main thread and removes the listener for its own type, so each registration
	 * handles only one response. On success, only non-null, non-empty results are stored.
	 */
	ApiManager.Callback apiCallback = new ApiManager.Callback() {

		@Override
		public void onApiCallStart(ApiNotification type, Map<String, Object> apiParams) {

		}

		@Override
		public void onApiCallSuccess(final ApiNotification type, final Object object,
				Map<String, Object> apiParams) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					switch (type) {
					case ApiGetBrandTagResponse:
						ApiManager.sharedInstance().removeApiCallListener(ApiNotification.ApiGetBrandTagResponse, apiCallback);
						@SuppressWarnings("unchecked")
						ArrayList<String> brandsTagList = (ArrayList<String>) object;
						if (brandsTagList != null && brandsTagList.size() > 0) {
							updateBrandsTagList(brandsTagList);
						}
						break;
					case ApiGetConfigResponse:
						ApiManager.sharedInstance().removeApiCallListener(ApiNotification.ApiGetConfigResponse, apiCallback);
						@SuppressWarnings("unchecked")
						HashMap<String, Object> data = (HashMap<String, Object>) object;
						if (data != null && data.size() > 0) {
							checkAppConfig(data);
						}
						break;
					case ApiGetColorListResponse:
						ApiManager.sharedInstance().removeApiCallListener(ApiNotification.ApiGetColorListResponse, apiCallback);
						@SuppressWarnings("unchecked")
						ArrayList<GeneralTagItem> colorArr = (ArrayList<GeneralTagItem>) object;
						if (colorArr != null && colorArr.size() > 0) {
							updateTagColorList(colorArr);
						}
						break;
					case ApiGetCountryListResponse:
						ApiManager.sharedInstance().removeApiCallListener(ApiNotification.ApiGetCountryListResponse, apiCallback);
						@SuppressWarnings("unchecked")
						ArrayList<GeneralTagItem> countryArr = (ArrayList<GeneralTagItem>) object;
						if (countryArr != null && countryArr.size() > 0) {
							updateCountryTagList(countryArr);
						}
						break;
					case ApiGetZodiacListResponse:
						ApiManager.sharedInstance().removeApiCallListener(ApiNotification.ApiGetZodiacListResponse, apiCallback);
						@SuppressWarnings("unchecked")
						ArrayList<GeneralTagItem> zodiacArr = (ArrayList<GeneralTagItem>) object;
						if (zodiacArr != null && zodiacArr.size() > 0) {
							updateZodiacTagList(zodiacArr);
						}
						break;
					case ApiGetLookItemTagResponse:
						ApiManager.sharedInstance().removeApiCallListener(ApiNotification.ApiGetLookItemTagResponse, apiCallback);
						@SuppressWarnings("unchecked")
						ArrayList<LookItemTag> tagData = (ArrayList<LookItemTag>) object;
						if (tagData != null && tagData.size() > 0) {
							updateTagItemList(tagData);
						}
						break;
					case ApiGetBannerResponse:
						ApiManager.sharedInstance().removeApiCallListener(ApiNotification.ApiGetBannerResponse, apiCallback);
						if (postViewFragment != null) {
							// The home fragment gets the new "look" banners only if it exists;
							// otherwise it picks them up when it is built.
							postViewFragment.setBannerList(ApiManager.sharedInstance().getBannerListByType("look"));
						}
						ArrayList<DFPBannerData> bannerArr = ApiManager.sharedInstance().getBannerListByType("full");
						// Any "full" banner opens the full-page banner screen from the bottom.
						if (bannerArr != null && bannerArr.size() > 0) {
							Intent intent = new Intent(self, FullPageBannerActivity.class);
							startActFromBottom(intent);
						}
						break;
					case ApiUpdateLanguageResponse:
						ApiManager.sharedInstance().removeApiCallListener(ApiNotification.ApiUpdateLanguageResponse, apiCallback);
						AppSession.SupportedLanguage language = (AppSession.SupportedLanguage) object;
						// The language is saved only when the response carries one.
						if (language != null) {
							AppSession.setAppLanguage(self, language);
						}
						break;
					}
				}
				
			});
		}

		@Override
		public void onApiCallFail(final ApiNotification type, final ApiManager.ApiStatus status, Map<String, Object> apiParams) {
			// A failure only removes that type's listener. Nothing is retried, and any data stored
			// earlier stays in use.
			handler.post(new Runnable() {

				@Override
				public void run() {
					switch (type) {
					case ApiGetBrandTagResponse:
						ApiManager.sharedInstance().removeApiCallListener(ApiNotification.ApiGetBrandTagResponse, apiCallback);
						break;
					case ApiGetConfigResponse:
						ApiManager.sharedInstance().removeApiCallListener(ApiNotification.ApiGetConfigResponse, apiCallback);
						break;
					case ApiGetColorListResponse:
						ApiManager.sharedInstance().removeApiCallListener(ApiNotification.ApiGetColorListResponse, apiCallback);
						break;
					case ApiGetCountryListResponse:
						ApiManager.sharedInstance().removeApiCallListener(ApiNotification.ApiGetCountryListResponse, apiCallback);
						break;
					case ApiGetZodiacListResponse:
						ApiManager.sharedInstance().removeApiCallListener(ApiNotification.ApiGetZodiacListResponse, apiCallback);
						break;
					case ApiGetLookItemTagResponse:
						ApiManager.sharedInstance().removeApiCallListener(ApiNotification.ApiGetLookItemTagResponse, apiCallback);
						break;
					case ApiGetBannerResponse:
						ApiManager.sharedInstance().removeApiCallListener(ApiNotification.ApiGetBannerResponse, apiCallback);
						break;
					case ApiUpdateLanguageResponse:
						ApiManager.sharedInstance().removeApiCallListener(ApiNotification.ApiUpdateLanguageResponse, apiCallback);
						break;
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
