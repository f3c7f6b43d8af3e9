/*
 * Base activity for the app's screens. It handles fragment transactions, slide animations between
 * activities, a set of reusable dialogs, the bottom tab bar, a drop-down menu, a share panel, and
 * requests to the ApiManager singleton. Most API helpers follow one pattern: they register a
 * Callback for a notification type, then fire the request, and results come back through that
 * callback. Facebook state lives in fbHandler and uiHelper, and the lifecycle overrides forward
 * events to uiHelper. Subclasses must call initTobBar, initFragmentTabHost, initDropDownMenu and
 * initSharePanel after setting their layout and before the methods that use those views.
 */
package com.weldevan.tickalook;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentManager.OnBackStackChangedListener;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.FacebookDialog;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.jalmebex.socialnetwork.facebook.FacebookHandler;
import com.jalmebex.socialnetwork.pinterest.PintHandler;
import com.jalmebex.socialnetwork.twitter.TwitterUpdateStatus;
import com.jalmebex.socialnetwork.weibo.WeiboHandler;
import com.weldevan.tickalook.BaseFragment.OnFragmentCallBackListener;
import com.weldevan.tickalook.LooksGalleryActivity.LookMode;
import com.weldevan.tickalook.SearchActivity.SearchMode;
import com.weldevan.tickalook.UserListActivity.ListMode;
import com.weldevan.tickalook.api.ApiConfig.ApiNotification;
import com.weldevan.tickalook.api.ApiManager;
import com.weldevan.tickalook.api.ApiManager.ApiStatus;
import com.weldevan.tickalook.api.ApiManager.Callback;
import com.weldevan.tickalook.api.ApiManager.FollowUserCallBack;
import com.weldevan.tickalook.data.AppSession;
import com.weldevan.tickalook.data.AppSession.SupportedLanguage;
import com.weldevan.tickalook.data.GATrackerData;
import com.weldevan.tickalook.data.GeneralTagItem;
import com.weldevan.tickalook.data.LookItemTag;
import com.weldevan.tickalook.data.PostItem;
import com.weldevan.tickalook.utils.DebugLogger;
import com.weldevan.tickalook.utils.GeneralUtils;
import com.weldevan.tickalook.view.SharePanelView;
import com.weldevan.tickalook.view.TopBarView;
import com.weldevan.tickalook.view.TopBarView.ButtonMode;
import com.weldevan.tickalook.view.TopBarView.MenuMode;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Implements the back-stack listener so backStackAllowed tracks whether Back should pop a
 * fragment. Implements OnFragmentCallBackListener so hosted fragments can ask the activity to
 * navigate; the call* overrides near the end only forward to the protected helpers.
 */
public class BaseFragmentActivity extends FragmentActivity implements OnBackStackChangedListener, OnFragmentCallBackListener {
	/**
	 * Alias for this activity, used inside anonymous classes, where `this` would refer to the
	 * inner object.
	 */
	protected BaseFragmentActivity self = this;
	/**
	 * Created lazily by initFBHandler or the shareToFacebook overloads and set to null by
	 * logoutFacebook, which is why callers check it for null first.
	 */
	private FacebookHandler fbHandler;
	private WeiboHandler weiboHandler;
	private AlertDialog alertDialog;
	/**
	 * Each of these is built on first use and then reused, so later show calls reuse the same
	 * Dialog object.
	 */
	private Dialog progressDialog, downloadingDialog;
	/**
	 * Holds the latest dialog from showCustomAlertDialog; while it is showing, further custom
	 * alerts are dropped.
	 */
	private AlertDialog updateDialog, forceUpdateMaintenanceDialog;
	private OnMenuItemClickedListener onMenuItemClickedListener;
	private OnTabChangedListener onTabChangedListener;
	private OnAppConfChangeListener appConfChangeListener;
	private OnUIChangeListener onUIChangeListener;
	private Handler handler;
	private LinearLayout menuView;
	private SharePanelView sharePanel;
	private TopBarView topBar;
	protected TickalookApplication tickalookApp;
	protected Fragment currentFragment;
	private UiLifecycleHelper uiHelper;
	protected Tracker tracker;

	/**
	 * Tab keys are also the values stored through AppSession.setTabIndex, and changeTab compares
	 * against that stored value.
	 */
	protected final int HOME_TAB_KEY = 0, PROFILE_TAB_KEY = 4;
	/**
	 * CAMERA_TAB_KEY is never stored as the tab index; changeTab only forwards it to the listener.
	 */
	private final int HIGHLIGHT_TAB_KEY = 1, CAMERA_TAB_KEY = 2, NOTIFICATION_TAB_KEY = 3;
	protected static final int TAG_IMAGE_PADDING = GeneralUtils.convertDipToPixels(10);
	public static final String FINISH_ACT_ANIM_KEY = "FINISH_ACT_ANIM_KEY";
	protected static final String VIEW_MODE_KEY = "VIEW_MODE_KEY";
	protected static final int SHOW_ALERT = 10,GO_HOME = 4, SHOW_SUGGEST_BRANDS_VIEW = 1, SHOW_SUGGEST_USERS_VIEW = 2, TO_SUGGEST_BRANDS = 6;
	private FragmentManager fm;
	/**
	 * backStackAllowed is true while the fragment back stack has entries. isConnectingFB stops a
	 * second fbConnect request from starting before the first one answers.
	 */
	private boolean menuIsShow = false, backStackAllowed = false, isConnectingFB;
	private RelativeLayout homeTabBtn, highlightTabBtn, notificationTabBtn, cameraTabBtn, profileTabBtn;
	/**
	 * contentViewId is the container for every fragment transaction here. retryTime counts the
	 * automatic retries left for the config download and is reset to 3 once they run out.
	 */
	private int contentViewId = R.id.realtabcontent, retryTime = 3;

	// Custom interfaces
	public enum ViewMode {
		LOGIN, SIGNUP
	}

	/**
	 * Called by changeTab after the stored index and the button selection have been updated, so
	 * the implementer can swap the visible content.
	 */
	public interface OnTabChangedListener {
		void changeToHomeTab();

		void changeToHighlightTab();

		void changeToCameraTab();

		void changeToNotificationTab();

		void changeToProfileTab();
	}

	public interface OnMenuItemClickedListener {
		void menuItemClicked();
	}

	/**
	 * Receives the back-stack entry count after each change, before backStackAllowed is updated.
	 */
	public interface OnUIChangeListener {
		void onBackStackChanged(int backStackCount);
	}

	/**
	 * downloadAppConfFile reports its outcome through these three methods: refreshAPI after a new
	 * API domain is stored, retryDownload after a failure while retries remain, and
	 * isLatestVersion when the stored config is already current.
	 */
	public interface OnAppConfChangeListener{
		void refreshAPI();
		void retryDownload();
		void isLatestVersion();
	}

	/**
	 * The Handler is created here on the main thread so apiCallback can post results back to it.
	 * The back-stack listener is registered before any fragment transaction so backStackAllowed
	 * stays in sync from the start.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tracker = ((TickalookApplication) getApplication()).getTracker(TickalookApplication.TrackerName.APP_TRACKER);
		tracker.enableAdvertisingIdCollection(true); // call for remarketing and advertising features.
		tickalookApp = (TickalookApplication) getApplication();
		if (fbHandler == null) {
			initFBHandler();
		}
		fm = getSupportFragmentManager();
		fm.addOnBackStackChangedListener(self);
		handler = new Handler();
	}

	public Tracker getTracker() {
		return tracker;
	}

	/**
	 * Setting both fields to null makes the next loginFacebook build a fresh handler, and lets the
	 * lifecycle overrides skip uiHelper while no Facebook session is wired.
	 */
	public void logoutFacebook() {
		if (fbHandler != null) {
			fbHandler.logoutFacebook();
		}
		fbHandler = null;
		uiHelper = null;
	}

	/**
	 * Wraps fbHandler.callback in a UiLifecycleHelper, then installs a callback object. That
	 * object forwards pending dialog calls to the helper so their results reach onActivityResult,
	 * stores the id and token on login, and fills the shared user info that connectFacebook later
	 * sends.
	 */
	private void initFBHandler() {
		fbHandler = new FacebookHandler(self);
		uiHelper = new UiLifecycleHelper(self, fbHandler.callback);
		fbHandler.setUiHelpCallback(new FacebookHandler.uiHelpCallback() {
			@Override
			public void trackPendingDialogCall(FacebookDialog.PendingCall pendingCall) {
				uiHelper.trackPendingDialogCall(pendingCall);
			}

			@Override
			public void facebookLoginSuccess(JSONObject graphResponse, GraphUser user, String fbId, String token) {
				AppSession.setFacebookId(self, fbId);
				AppSession.setFBSession(self, token);
				// Get User's data
				String name = user.getName().toString();
				// Falls back to the graph response's "name" field when the user object gives an
				// empty name.
				if(TextUtils.isEmpty(name)){
					name = graphResponse.optString("name");
				}
				AppSession.sharedInstance().userInfo().name = name;
				AppSession.sharedInstance().userInfo().email = graphResponse.optString("email");
				AppSession.sharedInstance().userInfo().gender = graphResponse.optString("gender");
				AppSession.sharedInstance().userInfo().facebookId = fbId;
			}

			@Override
			public void facebookTokenUpdated(boolean isUpdate) {
				// Connects to the server only once the id, the token and the user's name are all
				// present, which is what facebookLoginSuccess fills in.
				if(!TextUtils.isEmpty(AppSession.getFacebookId(self)) && !TextUtils.isEmpty(AppSession.getFBSession(self)) && !TextUtils.isEmpty(AppSession.sharedInstance().userInfo().name)){
					connectFacebook();
				}
			}
		});
	}

	/**
	 * The flag is set before the request and cleared by apiCallback on success or failure, so
	 * repeated token updates start at most one fbConnect request at a time. The listener added
	 * here is removed in onDestroy.
	 */
	private void connectFacebook() {
		if (!isConnectingFB) {
			isConnectingFB = true;
			ApiManager.sharedInstance().addApiCallListener(ApiNotification.ApiFbConnectResponse, apiCallback);
			ApiManager.sharedInstance().fbConnect(self, AppSession.getFacebookId(self), AppSession.sharedInstance().userInfo().email, AppSession.sharedInstance().userInfo().name, true);
		}
	}

	/**
	 * The listener is registered before the request starts, so the response notification has a
	 * receiver when it arrives; the get* helpers below use the same order.
	 */
	protected void updateLanguage(SupportedLanguage language, Callback apiCallback){
		ApiManager.sharedInstance().addApiCallListener(ApiNotification.ApiUpdateLanguageResponse, apiCallback);
		ApiManager.sharedInstance().updateLanguage(self, language);
	}

	/**
	 * Takes two callbacks: FollowUserCallBack goes with the request itself, while apiCallback is
	 * registered for the ApiFollowUserResponse notification.
	 */
	protected void followUser(String token, String action, String requesteId, FollowUserCallBack callback, Callback apiCallback){
		ApiManager.sharedInstance().addApiCallListener(ApiNotification.ApiFollowUserResponse, apiCallback);
		ApiManager.sharedInstance().followUser(self, token, action, requesteId, callback);
	}

	protected void getBrandTag(Callback apiCallback){
		ApiManager.sharedInstance().addApiCallListener(ApiNotification.ApiGetBrandTagResponse, apiCallback);
		ApiManager.sharedInstance().getBrandTag(self);
	}

	protected void getLookItemTag(Callback apiCallback){
		ApiManager.sharedInstance().addApiCallListener(ApiNotification.ApiGetLookItemTagResponse, apiCallback);
		ApiManager.sharedInstance().getLookItemTag(self);
	}

	protected void getColorList(Callback apiCallback){
		ApiManager.sharedInstance().addApiCallListener(ApiNotification.ApiGetColorListResponse, apiCallback);
		ApiManager.sharedInstance().getColorList(self);
	}

	protected void getAllBrands(String page, String offset, Callback apiCallback){
		ApiManager.sharedInstance().addApiCallListener(ApiNotification.ApiGetAllBrandsResponse, apiCallback);
		ApiManager.sharedInstance().getAllBrands(self, page, offset);
	}

	protected void getSuggestUser(String type, String page, String offset, Callback apiCallback){
		ApiManager.sharedInstance().addApiCallListener(ApiNotification.ApiGetSuggestUserResponse, apiCallback);
		ApiManager.sharedInstance().getSuggestUser(self, type, page, offset);
	}

	protected void getUserFollowers(String memberId, String page, String offset, Callback apiCallback){
		ApiManager.sharedInstance().addApiCallListener(ApiNotification.ApiGetUserFollowersResponse, apiCallback);
		ApiManager.sharedInstance().getUserFollowers(self, memberId, page, offset);
	}

	protected void getUserFollowing(String memberId, String page, String offset, Callback apiCallback){
		ApiManager.sharedInstance().addApiCallListener(ApiNotification.ApiGetUserFollowingResponse, apiCallback);
		ApiManager.sharedInstance().getUserFollowing(self, memberId, page, offset);
	}

	public void register(String email, String pwd, String name, String gender, String fbId, Callback apiCallback){
		ApiManager.sharedInstance().addApiCallListener(ApiNotification.ApiRegisterResponse, apiCallback);
		ApiManager.sharedInstance().registerAccount(self, email, pwd, name, gender, fbId);
	}

	/**
	 * Opens the link-up screen only if at least one Facebook-derived field is non-empty;
	 * existingEmail alone does not start it.
	 */
	public void toLinkUp(String existingEmail, String fbID, String email, String displayName){
		if(!TextUtils.isEmpty(fbID) || !TextUtils.isEmpty(email) || !TextUtils.isEmpty(displayName)){
			Intent intent = new Intent(self, LinkUpActivity.class);
			intent.putExtra("EXISTING_EMAIL_KEY", existingEmail);
			intent.putExtra("FB_ID_KEY", fbID);
			intent.putExtra("FB_EMAIL_KEY", email);
			intent.putExtra("FB_NAME_KEY", displayName);
			startActFromRight(intent);
		}
	}

	protected void toSuggestActivity(){
		Intent intent = new Intent(self, SuggestActivity.class);
		startActFromRight(intent);
	}

	/**
	 * FLAG_ACTIVITY_CLEAR_TOP reuses a HomeActivity already in the task and clears the activities
	 * above it; finishing this activity then keeps it off the back stack.
	 */
	protected void goToHomePage() {
		Intent intent = new Intent(self, HomeActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActFromRight(intent);
		finish();
	}

	protected void toInAppBrowser(String link) {
		Intent intent = new Intent(self, WebViewActivity.class);
		intent.putExtra("EXTRA_INTENT_LINK_KEY", link);
		startActFromRight(intent);
	}

	protected void toProfile(String memberId) {
		Intent intent = new Intent(self, ProfileActivity.class);
		intent.putExtra("EXTRA_INTENT_MEMBER_ID_KEY", memberId);
		startActFromRight(intent);
	}

	protected void toHashTagGalleryActivity(String keyword) {
		Intent intent = new Intent(self, HashTagGalleryActivity.class);
		intent.putExtra("EXTRA_INTENT_HASHTAG_KEY", keyword);
		startActFromRight(intent);
	}

	/**
	 * Disables the root view tree first, so repeated taps cannot start the gallery twice while it
	 * launches. memberId is sent under the EXTRA_INTENT_LOOKS_ARR_KEY extra.
	 */
	protected void toGalleryView(String title, String memberId, String excludeLookId, LookMode mods, String listType) {
		enableDisableView(false);
		Intent intent = new Intent(self, LooksGalleryActivity.class);
		intent.putExtra("EXTRA_INTENT_TITLE_KEY", title);
		intent.putExtra("EXTRA_INTENT_LOOKS_ARR_KEY", memberId);
		intent.putExtra("EXTRA_INTENT_EXCLUDE_LOOK_ID_KEY", excludeLookId);
		intent.putExtra("EXTRA_INTENT_LOOK_TYPE_KEY", mods);
		intent.putExtra("EXTRA_INTENT_LIST_TYPE_KEY", listType);
		callStartActFromRight(intent);
	}

	/**
	 * Disables the views like toGalleryView does, so the list screen is not opened twice.
	 */
	protected void toUserListView(String title, String id, ListMode mode) {
		enableDisableView(false);
		Intent intent = new Intent(self, UserListActivity.class);
		intent.putExtra("EXTRA_INTENT_TITLE_KEY", title);
		intent.putExtra("EXTRA_INTENT_ID_KEY", id);
		intent.putExtra("EXTRA_INTENT_TYPE_KEY", mode);
		callStartActFromRight(intent);
	}

	protected void toSearchView(SearchMode mode) {
		Intent intent = new Intent(self, SearchActivity.class);
		intent.putExtra("EXTRA_INTENT_SEARCH_TYPE_KEY", mode);
		startActFromRight(intent);
	}

	protected void toSearchView(String keyword, SearchMode mode) {
		Intent intent = new Intent(self, SearchActivity.class);
		intent.putExtra("EXTRA_INTENT_SEARCH_KEYWORD_KEY", keyword);
		intent.putExtra("EXTRA_INTENT_SEARCH_TYPE_KEY", mode);
		startActFromRight(intent);
	}

	protected void toUserPartiesListView(String memberId) {
		Intent intent = new Intent(self, UserPartiesListActivity.class);
		intent.putExtra("EXTRA_INTENT_MEMBER_ID_KEY", memberId);
		startActFromRight(intent);
	}

	protected void showPartiesDetail(String partyId, String partyTag) {
		Intent intent = new Intent(self, PartiesActivity.class);
		intent.putExtra("EXTRA_INTENT_PARTY_ID_KEY", partyId);
		intent.putExtra("EXTRA_INTENT_PARTY_TAG_KEY", partyTag);
		startActFromRight(intent);
	}

	protected void showTopPartiesDetail(String partyId) {
		Intent intent = new Intent(self, TopPartiesActivity.class);
		intent.putExtra("EXTRA_INTENT_PARTY_ID_KEY", partyId);
		startActFromRight(intent);
	}

	/**
	 * Rebuilds the handler when logoutFacebook has set it to null.
	 */
	protected void loginFacebook() {
		if (fbHandler == null) {
			initFBHandler();
		}
		fbHandler.performFacebookLogin();
	}

	protected void setAccountInfo(String emailStr, String pwdStr) {
		AppSession.setAccountEmail(self, emailStr);
		AppSession.setAccountPassword(self, pwdStr);
	}

	// General Method
	protected LayoutInflater layoutInflater() {
		return (LayoutInflater) getApplicationContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Back closes overlays first, in this order: the drop-down menu, then the share panel, then
	 * one fragment back-stack entry. For example, with the menu open and two back-stack entries,
	 * the first press only closes the menu. With nothing left, HomeActivity and MainActivity ask
	 * before leaving, and any other screen finishes with its stored exit animation.
	 */
	public void onBackPressed() {
		if (menuView != null && menuIsShow) {
			hideMenu();
		} else if (sharePanel != null && sharePanel.isShow()) {
			sharePanel.hideMenu();
		} else {
			if (backStackAllowed) {
				super.onBackPressed();
			} else {
				if (getClass() == HomeActivity.class || getClass() == MainActivity.class) {
					showCustomAlertDialog(getString(R.string.leave_app), getString(R.string.yes), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// -1 matches no tab key, so a later changeTab for any tab, home
							// included, is not skipped as a repeat.
							AppSession.setTabIndex(-1);
							finishActivity();
							System.exit(0);
						}
					}, getString(R.string.no), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
				} else {
					finishActivity();
				}
			}
		}
	}

	/**
	 * Layouts without a back_btn are left alone. The click goes through onBackPressed, so the
	 * menu, the share panel and the back stack are handled in the same order as the hardware Back
	 * key.
	 */
	protected void setBackBtn() {
		TextView backBtn = (TextView) findViewById(R.id.back_btn);
		if (backBtn != null) {
			backBtn.setVisibility(View.VISIBLE);
			backBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onBackPressed();
				}
			});
		}
	}

	protected void showBackBtn(boolean show) {
		TextView backBtn = (TextView) findViewById(R.id.back_btn);
		if (backBtn != null) {
			backBtn.setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Restarts the same intent with no transition: NO_ANIMATION covers the start, and
	 * overridePendingTransition(0, 0) covers the finish.
	 */
	public void reopenActivity() {
		Intent intent = self.getIntent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		finish();
		startActivity(intent);
		overridePendingTransition(0, 0);
	}

	/**
	 * Does nothing when the fragment is already the current one. Otherwise it hides the current
	 * fragment and, if the target is already attached, removes it first so it is added again on
	 * top of the container. currentFragment is left for the caller to update.
	 */
	protected void addFragment(Fragment fragment) {
		if (currentFragment != fragment) {
			FragmentTransaction ft = fm.beginTransaction();
			if (currentFragment != null) {
				ft.hide(currentFragment);
			}
			if (fragment.isAdded()) {
				ft.remove(fragment);
			}
			ft.add(contentViewId, fragment).commit();
		}
	}

	/**
	 * Both fragments are expected to be attached already; this only toggles visibility in a single
	 * transaction.
	 */
	protected void showFragment(Fragment fragment) {
		if (currentFragment != fragment) {
			FragmentTransaction ft = fm.beginTransaction();
			ft.hide(currentFragment);
			ft.show(fragment).commit();
		}
	}

	/**
	 * The four animations are enter, exit, pop-enter and pop-exit, so popping the entry with Back
	 * plays the slide in reverse. Only with addToBackStack does Back pop it and make
	 * onBackStackChanged set backStackAllowed.
	 */
	protected void replaceFragmentFromRight(Fragment fragment, boolean addToBackStack) {
		FragmentTransaction ft = fm.beginTransaction();
		ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
		ft.replace(contentViewId, fragment);
		if (addToBackStack) {
			ft.addToBackStack(null);
		}
		ft.commit();
	}

	/**
	 * Despite the name, the fragment is added on top rather than replacing the one beneath, which
	 * stays attached. Exit and pop-enter are 0, so the lower fragment does not animate.
	 */
	protected void replaceFragmentFromBottom(Fragment fragment, boolean addToBackStack) {
		FragmentTransaction ft = fm.beginTransaction();
		ft.setCustomAnimations(R.anim.slide_in_bottom, 0, 0, R.anim.slide_out_bottom);
		ft.add(contentViewId, fragment);
		if (addToBackStack) {
			ft.addToBackStack(null);
		}
		ft.show(fragment);
		ft.commit();
	}

	/**
	 * Removes every fragment the manager reports, in one transaction; with a null or empty list no
	 * transaction is committed.
	 */
	protected void removeFragment() {
		FragmentTransaction ft = fm.beginTransaction();
		List<Fragment> fragmentList = fm.getFragments();
		if (fragmentList != null && fragmentList.size() > 0) {
			for (Fragment fragment : fragmentList) {
				ft.remove(fragment);
				DebugLogger.e("removeFragment = " + fragment.getClass());
			}
			ft.commit();
		} else {
			DebugLogger.e("NO Fragment need to remove");
		}
	}

	/**
	 * Reads the exit animation that startActFromRight, startActFromLeft or startActFromBottom
	 * stored in the intent. For example, an activity opened from the right slides out to the
	 * right. Without that extra the value is 0, so no exit animation is set.
	 */
	protected void finishActivity() {
		int finishAnim = getIntent().getIntExtra(FINISH_ACT_ANIM_KEY, 0);
		finish();
		overridePendingTransition(0, finishAnim);
	}

	protected void finishActivityWithAnim(int anim) {
		finish();
		overridePendingTransition(0, anim);
	}

	/**
	 * Stores the opposite slide in the new activity's intent, so its finishActivity leaves the way
	 * it came in.
	 */
	protected void startActFromRight(Intent intent) {
		intent.putExtra(FINISH_ACT_ANIM_KEY, R.anim.slide_out_right);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

	protected void startActFromLeft(Intent intent) {
		intent.putExtra(FINISH_ACT_ANIM_KEY, R.anim.slide_out_left);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

	/**
	 * The new activity rises from the bottom while the current one fades out; slide_out_bottom is
	 * stored for its exit.
	 */
	protected void startActFromBottom(Intent intent) {
		intent.putExtra(FINISH_ACT_ANIM_KEY, R.anim.slide_out_bottom);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_bottom, android.R.anim.fade_out);
	}

	/**
	 * Builds a new dialog that cannot be cancelled by Back or an outside touch. Nothing is shown
	 * while the activity is finishing or an earlier custom dialog is still up. The negative button
	 * is added only when both its label and its listener are given.
	 */
	public void showCustomAlertDialog(String alertMsg, String posStr, DialogInterface.OnClickListener posClick, String negStr, DialogInterface.OnClickListener negClick) {
		if(!isFinishing() && (forceUpdateMaintenanceDialog == null || !forceUpdateMaintenanceDialog.isShowing())){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setCancelable(false);
			builder.setMessage(alertMsg).setPositiveButton(posStr, posClick);
			if (!TextUtils.isEmpty(negStr) && negClick != null) {
				builder.setNegativeButton(negStr, negClick);
			}
			forceUpdateMaintenanceDialog = builder.create();
			forceUpdateMaintenanceDialog.show();
		}
	}

	/**
	 * Keeps a single alert. If one exists, its message is replaced and it is shown again, so
	 * several alerts in a row end up as one dialog with the latest text. The field is set to null
	 * on OK or cancel, so the next call builds a new dialog.
	 */
	public void showAlertDialog(String alertMsg) {
		if (!isFinishing()) {
			if (alertDialog == null) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(alertMsg).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						alertDialog = null;
					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						dialog.dismiss();
						alertDialog = null;
					}
				});
				alertDialog = builder.create();
				alertDialog.show();
			} else {
				alertDialog.setMessage(alertMsg);
				if (!alertDialog.isShowing()) {
					alertDialog.show();
				}
			}
		}
	}

	public void hideAlertDialog() {
		if (alertDialog != null && alertDialog.isShowing()) {
			alertDialog.dismiss();
		}
	}

	/**
	 * A non-cancellable dialog with the NewDialog style holding a bare ProgressBar. It is built
	 * once and then only shown again, so each show should be paired with hideProgressDialog.
	 */
	public void showProgressDialog() {
		if (!isFinishing()) {
			if (progressDialog == null) {
				progressDialog = new Dialog(this, R.style.NewDialog);
				progressDialog.setCancelable(false);
				progressDialog.addContentView(new ProgressBar(this), new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			}
			progressDialog.show();
		}
	}

	public void hideProgressDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	/**
	 * The message is set only when the dialog is first built; later calls reuse the existing text.
	 * The isShowing check keeps a second show from stacking on the first.
	 */
	public void showDownloadingDialog(String msg) {
		if (!isFinishing()) {
			if (downloadingDialog == null) {
				downloadingDialog = new Dialog(this, R.style.NewDialog);
				downloadingDialog.setCancelable(false);
				View layout = LayoutInflater.from(this).inflate(R.layout.view_downloading_progress, null);
				TextView txt = (TextView) layout.findViewById(R.id.loading_txt);
				txt.setText(msg);
				downloadingDialog.addContentView(layout, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			}
			if (!downloadingDialog.isShowing()) {
				downloadingDialog.show();
			}
		}
	}

	public void hideDownloadingDialog() {
		if (downloadingDialog != null && downloadingDialog.isShowing()) {
			downloadingDialog.dismiss();
		}
	}

	/**
	 * The button labelled update is the negative one and opens source with ACTION_VIEW. If that
	 * throws, openUrlInBrowser tries the same kind of intent and drops any failure. Like
	 * showAlertDialog, a second call while the dialog exists only updates its message and shows it
	 * again.
	 */
	public void showUpdateDialog(String message, final String source) {
		if (!isFinishing()) {
			if (updateDialog == null) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.version_update).setMessage(message).setNegativeButton(R.string.update, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						try {
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(source));
							startActivity(intent);
						} catch (Exception e) {
							String url = source;
							openUrlInBrowser(url);
						}
						dialog.dismiss();
						updateDialog = null;
					}
				}).setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						updateDialog = null;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						dialog.dismiss();
						updateDialog = null;
					}
				});
				updateDialog = builder.create();
				updateDialog.show();
			} else {
				updateDialog.setMessage(message);
				if (!updateDialog.isShowing()) {
					updateDialog.show();
				}
			}
		}
	}

	/**
	 * Any exception from parsing or starting the intent, for example when no app handles the URL,
	 * is dropped, so the call just does nothing.
	 */
	public void openUrlInBrowser(String url) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(url));
			startActivity(intent);
		} catch (Exception e) {

		}
	}

	public void hideUpdateDialog() {
		if (updateDialog != null && updateDialog.isShowing()) {
			updateDialog.dismiss();
		}
	}

	/**
	 * The downloading dialog and the custom alert from showCustomAlertDialog are not covered here.
	 */
	public void hideAllDialogs() {
		hideAlertDialog();
		hideProgressDialog();
		hideUpdateDialog();
	}

	/**
	 * A null or empty title leaves the current text unchanged.
	 */
	protected void changeTitle(String title) {
		TextView titleView = (TextView) findViewById(R.id.title_view);
		if (titleView != null && !TextUtils.isEmpty(title)) {
			titleView.setText(title);
		}
	}

	protected void setMenuTitle(String title) {
		if (topBar != null) {
			topBar.setMenuTitle(title);
		}
	}

	protected void setMenuArrow(boolean isUp) {
		if (topBar != null) {
			topBar.setMenuArrow(isUp);
		}
	}

	/**
	 * Must run before setTopBarView and showOrHideTobBar, which use topBar without a null check.
	 * The menu button opens the drop-down menu.
	 */
	protected void initTobBar() {
		topBar = (TopBarView) findViewById(R.id.topbarview);
		topBar.init(findViewById(R.id.root_layout), new TopBarView.OnClickListener() {

			@Override
			public void OnMenuBtnClicked() {
				showMenu();
			}
		});
	}

	/**
	 * Sets the left button, the menu label and the right button in one call; each mode decides how
	 * its object and click listener are used.
	 */
	protected void setTopBarView(ButtonMode leftBtnMode, Object leftBtnObj, View.OnClickListener leftClick, MenuMode menuMode, String str, ButtonMode rightBtnMode, Object rightBtnObj, View.OnClickListener rightClick) {
		topBar.setLeftBtn(leftBtnMode, leftBtnObj, leftClick);
		topBar.setMenu(menuMode, str);
		topBar.setRightBtn(rightBtnMode, rightBtnObj, rightClick);
	}

	protected void showOrHideTobBar(boolean show) {
		topBar.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	/**
	 * Each tab button calls changeTab with its key. This must run before setOnTabChangedListener,
	 * because changeTab updates these buttons' selected state.
	 */
	protected void initFragmentTabHost() {
		homeTabBtn = (RelativeLayout) findViewById(R.id.home_tab_btn);
		homeTabBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changeTab(HOME_TAB_KEY);
			}
		});
		highlightTabBtn = (RelativeLayout) findViewById(R.id.highlight_tab_btn);
		highlightTabBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changeTab(HIGHLIGHT_TAB_KEY);
			}
		});
		cameraTabBtn = (RelativeLayout) findViewById(R.id.camera_tab_btn);
		cameraTabBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changeTab(CAMERA_TAB_KEY);
			}
		});
		notificationTabBtn = (RelativeLayout) findViewById(R.id.notifications_tab_btn);
		notificationTabBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changeTab(NOTIFICATION_TAB_KEY);
			}
		});
		profileTabBtn = (RelativeLayout) findViewById(R.id.profile_tab_btn);
		profileTabBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changeTab(PROFILE_TAB_KEY);
			}
		});
	}

	/**
	 * True when the stored tab index is the home tab; atProfileFragment below checks the same way
	 * for the profile tab.
	 */
	protected boolean atPostViewFragment(){
		return (AppSession.getTabIndex() == HOME_TAB_KEY) ? true : false;
	}

	protected boolean atProfileFragment(){
		return (AppSession.getTabIndex() == PROFILE_TAB_KEY) ? true : false;
	}

	/**
	 * Ignored when no listener is set or the index is already the stored one. For example, going
	 * from home (0) to profile (4) stores 4, selects only the profile button and calls
	 * changeToProfileTab, and tapping profile again does nothing. The camera key changes neither
	 * the stored index nor any selection, so the previous tab stays marked.
	 */
	protected void changeTab(int index) {
		if (onTabChangedListener != null && AppSession.getTabIndex() != index) {
			hideMenu();
			switch (index) {
				case HOME_TAB_KEY:
					AppSession.setTabIndex(HOME_TAB_KEY);
					homeTabBtn.setSelected(true);
					highlightTabBtn.setSelected(false);
					notificationTabBtn.setSelected(false);
					profileTabBtn.setSelected(false);
					onTabChangedListener.changeToHomeTab();
					break;
				case HIGHLIGHT_TAB_KEY:
					AppSession.setTabIndex(HIGHLIGHT_TAB_KEY);
					homeTabBtn.setSelected(false);
					highlightTabBtn.setSelected(true);
					notificationTabBtn.setSelected(false);
					profileTabBtn.setSelected(false);
					onTabChangedListener.changeToHighlightTab();
					break;
				case CAMERA_TAB_KEY:
					onTabChangedListener.changeToCameraTab();
					break;
				case NOTIFICATION_TAB_KEY:
					AppSession.setTabIndex(NOTIFICATION_TAB_KEY);
					homeTabBtn.setSelected(false);
					highlightTabBtn.setSelected(false);
					notificationTabBtn.setSelected(true);
					profileTabBtn.setSelected(false);
					onTabChangedListener.changeToNotificationTab();
					break;
				case PROFILE_TAB_KEY:
					AppSession.setTabIndex(PROFILE_TAB_KEY);
					homeTabBtn.setSelected(false);
					highlightTabBtn.setSelected(false);
					notificationTabBtn.setSelected(false);
					profileTabBtn.setSelected(true);
					onTabChangedListener.changeToProfileTab();
					break;
			}
		}
	}

	/**
	 * The camera screen rises from the bottom, and its type is passed as an extra.
	 */
	protected void showCameraView(String type){
		Intent intent = new Intent(self, CameraActivity.class);
		intent.putExtra("EXTRA_INTENT_CAMERA_TYPE", type);
		startActFromBottom(intent);
	}

	protected String[] getMenuArr() {
		return getResources().getStringArray(R.array.menu_array);
	}

	/**
	 * Indexes menu_array_str by the stored menu index, which menuItemOnClickListener sets from
	 * positions in menu_array, so the two arrays must match in length and order.
	 */
	protected String getMenuFilterStr() {
		String type = getResources().getStringArray(R.array.menu_array_str)[AppSession.getMenuIndex()];
		return type.toLowerCase();
	}

	/**
	 * Builds one row per menu_array entry, each bound to its index, and starts the menu collapsed
	 * at height 0 because menuIsShow is still false. The touch layer closes the menu on taps
	 * outside it.
	 */
	protected void initDropDownMenu(OnMenuItemClickedListener listener) {
		onMenuItemClickedListener = listener;
		FrameLayout menuLayout = (FrameLayout) findViewById(R.id.menu);
		menuView = (LinearLayout) layoutInflater().inflate(R.layout.view_drop_down_menu, null);
		setMenuHeight();
		menuLayout.addView(menuView);

		String[] menuArr = getMenuArr();
		for (int i = 0; i < menuArr.length; i++) {
			RelativeLayout layout = (RelativeLayout) layoutInflater().inflate(R.layout.view_drop_down_menu_item, null);
			layout.setOnClickListener(menuItemOnClickListener(i));
			TextView txt = (TextView) layout.findViewById(R.id.menu_item_title);
			txt.setText(menuArr[i]);
			menuView.addView(layout);
		}
		findViewById(R.id.on_touch_layout).setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (menuIsShow) {
					int menuHeight = menuView.getHeight();
					// The band between topBarHeight and topBarHeight + menuHeight is the open
					// menu, and tapBarHeight marks where the bottom tab bar begins. For example,
					// with a top bar of 240, a menu of 300 and a tab-bar edge at 1740: a tap at
					// y=600 closes the menu, a tap at 400 lands in the menu, and a tap at 1800
					// reaches the tab bar.
					int topBarHeight = GeneralUtils.convertDipToPixels(80);
					int tapBarHeight = GeneralUtils.getScreenSize()[1] - GeneralUtils.convertDipToPixels(60);
					switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							if ((event.getRawY() > (topBarHeight + menuHeight) && event.getRawY() < tapBarHeight) || event.getRawY() < topBarHeight) {
								hideMenu();
								return true;
							}
					}
				}
				// Returning false lets touches that were not consumed reach the views beneath.
				return false;
			}
		});
	}

	/**
	 * Collapses the menu by setting its height to 0 instead of hiding it. showMenu calls this
	 * before the slide-in, and the hide animation's end calls it, so the menu keeps its space
	 * while it slides out.
	 */
	private void setMenuHeight() {
		int height = menuIsShow ? LayoutParams.WRAP_CONTENT : 0;
		FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, height);
		menuView.setLayoutParams(p);
	}

	/**
	 * The flag is cleared at once, so Back and outside taps stop treating the menu as open, but
	 * the height only collapses when the animation ends.
	 */
	private void hideMenu() {
		if (menuIsShow) {
			menuIsShow = false;
			menuView.startAnimation(GeneralUtils.startAnimation(R.anim.slide_out_top, menuHideAnimationListener()));
		}
	}

	private void showMenu() {
		if (!menuIsShow) {
			menuIsShow = true;
			setMenuHeight();
			setMenuArrow(true);
			menuView.startAnimation(GeneralUtils.startAnimation(R.anim.slide_in_top, null));
		}
	}

	/**
	 * Each listener keeps its row index. It stores the index, then updates the title from
	 * menu_array, then notifies the listener set in initDropDownMenu.
	 */
	private View.OnClickListener menuItemOnClickListener(final int index) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideMenu();
				AppSession.setMenuIndex(index);
				setMenuTitle(getMenuArr()[index]);
				onMenuItemClickedListener.menuItemClicked();
			}
		};
	}

	private Animation.AnimationListener menuHideAnimationListener() {
		return new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				setMenuHeight();
				setMenuArrow(false);
			}
		};
	}

	/**
	 * Uses the session token held by ApiManager. The progress dialog shown here is left for the
	 * caller's callback to hide.
	 */
	private void deleteLook(String lookId, Callback apiCallback) {
		self.showProgressDialog();
		ApiManager.sharedInstance().addApiCallListener(ApiNotification.ApiDeleteLookResponse, apiCallback);
		ApiManager.sharedInstance().deleteLook(self, ApiManager.sharedInstance().token, lookId);
	}

	/**
	 * Each share button sends an analytics event before calling the matching String-URL share
	 * overload. Pinterest gets imageUrl both as the link and as the image.
	 */
	protected void initSharePanel() {
		sharePanel = (SharePanelView) findViewById(R.id.share_panel);
		sharePanel.init(new SharePanelView.OnClickListener() {
			@Override
			public void OnFbShareBtnClicked(String desc, String imageUrl) {
				getTracker().send(new HitBuilders.EventBuilder().setCategory(GATrackerData.Category_Share).setAction(GATrackerData.Action_Share_FB).setLabel(null).build());
				shareToFacebook(desc, imageUrl);
			}

			@Override
			public void OnTwitterShareBtnClicked(String desc, String imageUrl) {
				getTracker().send(new HitBuilders.EventBuilder().setCategory(GATrackerData.Category_Share).setAction(GATrackerData.Action_Share_Twitter).setLabel(null).build());
				shareToTwitter(desc, imageUrl);
			}

			@Override
			public void OnPinShareBtnClicked(String desc, String imageUrl) {
				getTracker().send(new HitBuilders.EventBuilder().setCategory(GATrackerData.Category_Share).setAction(GATrackerData.Action_Share_Pint).setLabel(null).build());
				shareToPinterest(desc, imageUrl, imageUrl);
			}

			@Override
			public void OnWeiboShareBtnClicked(String desc, String imageUrl) {
				getTracker().send(new HitBuilders.EventBuilder().setCategory(GATrackerData.Category_Share).setAction(GATrackerData.Action_Share_Weibo).setLabel(null).build());
				shareToWeibo(desc, imageUrl);
			}

			@Override
			public void OnDeleteLookBtnClicked(String lookId) {
				// Delete runs only when the panel holds a callback, which showSharePanel passes
				// in.
				if(sharePanel.getApiCallBack() != null){
					deleteLook(lookId, sharePanel.getApiCallBack());
				}
			}
		});
	}

	protected void showSharePanel(boolean allowDelete, String lookId, String lookDesc, String lookUrl, Callback apiCallback) {
		if (sharePanel != null) {
			sharePanel.showMenu(allowDelete, lookId, lookDesc, lookUrl, apiCallback);
		}
	}

	protected void hideSharePanel() {
		if (sharePanel != null && sharePanel.isShow()) {
			sharePanel.hideMenu();
		}
	}

	/**
	 * Runs on every onResume. MainActivity, StartActivity and LinkUpActivity are exempt. When the
	 * token or the member id is missing, HomeActivity applies the stored language and opens
	 * StartActivity before finishing, while any other screen just finishes.
	 */
	public void checkIfAppSessionValid() {
		if (getClass() != MainActivity.class && getClass() != StartActivity.class && getClass() != LinkUpActivity.class) {
			if (ApiManager.sharedInstance().token == null || AppSession.sharedInstance().userInfo().memberId == null) {
				DebugLogger.e("token is null = " + Boolean.toString(ApiManager.sharedInstance().token == null));
				DebugLogger.e("memberId is null = " + Boolean.toString(AppSession.sharedInstance().userInfo().memberId == null));
				if (getClass() == HomeActivity.class) {
					GeneralUtils.changeLanguage(self, AppSession.getAppLanguage(self));
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setClass(self, StartActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
					startActFromRight(intent);
					finish();
				} else {
					finish();
				}
			}
		}
	}

	/**
	 * Selects home at once. If the stored index is already 0, changeTab treats it as a repeat and
	 * neither the buttons nor the listener are updated.
	 */
	public void setOnTabChangedListener(OnTabChangedListener listener) {
		onTabChangedListener = listener;
		changeTab(HOME_TAB_KEY);
	}

	public void setOnUIChangeListener(OnUIChangeListener listener) {
		onUIChangeListener = listener;
	}

	/**
	 * Creates the handler if it is missing and always replaces uiHelper and the callback. The
	 * login callback here stores only the id and token. With both already saved, the photo is
	 * posted directly; otherwise shareImage is used, and a later token update posts the file.
	 */
	protected void shareToFacebook(String desc, final Uri imageUri){
		if(fbHandler == null){
			fbHandler = new FacebookHandler(self);
		}
		uiHelper = new UiLifecycleHelper(self, fbHandler.callback);
		fbHandler.setUiHelpCallback(new FacebookHandler.uiHelpCallback() {
			@Override
			public void trackPendingDialogCall(FacebookDialog.PendingCall pendingCall) {
				uiHelper.trackPendingDialogCall(pendingCall);
			}

			@Override
			public void facebookLoginSuccess(JSONObject graphResponse, GraphUser user, String fbId, String token) {
				AppSession.setFacebookId(self, fbId);
				AppSession.setFBSession(self, token);
			}

			@Override
			public void facebookTokenUpdated(boolean isUpdate) {
				if(isUpdate){
					fbHandler.postPhoto(imageUri.getPath());
				}
			}
		});
		if(!TextUtils.isEmpty(AppSession.getFacebookId(self)) && !TextUtils.isEmpty(AppSession.getFBSession(self))){
			fbHandler.postPhoto(imageUri.getPath());
		}else{
			fbHandler.shareImage(imageUri.getPath());
		}
	}

	/**
	 * Same flow as the Uri overload, but it posts or shares the remote URL instead of a local file
	 * path.
	 */
	protected void shareToFacebook(String desc, final String imageUrl){
		if(fbHandler == null){
			fbHandler = new FacebookHandler(self);
		}
		uiHelper = new UiLifecycleHelper(self, fbHandler.callback);
		fbHandler.setUiHelpCallback(new FacebookHandler.uiHelpCallback() {
			@Override
			public void trackPendingDialogCall(FacebookDialog.PendingCall pendingCall) {
				uiHelper.trackPendingDialogCall(pendingCall);
			}

			@Override
			public void facebookLoginSuccess(JSONObject graphResponse, GraphUser user, String fbId, String token) {
				AppSession.setFacebookId(self, fbId);
				AppSession.setFBSession(self, token);
			}

			@Override
			public void facebookTokenUpdated(boolean isUpdate) {
				if(isUpdate){
					fbHandler.postPhotoURL(imageUrl);
				}
			}
		});
		if(!TextUtils.isEmpty(AppSession.getFacebookId(self)) && !TextUtils.isEmpty(AppSession.getFBSession(self))){
			fbHandler.postPhotoURL(imageUrl);
		}else{
			fbHandler.shareImage(imageUrl);
		}
	}

	/**
	 * Builds a new TwitterUpdateStatus on each call, with keys read from string resources.
	 */
	protected void shareToTwitter(String desc, Uri imageUri){
		TwitterUpdateStatus updateStatus = new TwitterUpdateStatus(self, getString(R.string.twitter_consumer_key), getString(R.string.twitter_consumer_secret));
		updateStatus.shareImage(desc, imageUri);
	}

	protected void shareToTwitter(String desc, String imageUrl){
		TwitterUpdateStatus updateStatus = new TwitterUpdateStatus(self, getString(R.string.twitter_consumer_key), getString(R.string.twitter_consumer_secret));
		updateStatus.shareImageUrl(desc, imageUrl);
	}

	/**
	 * Builds a new PintHandler on each call with the client id from resources; url is the link
	 * attached to the pin.
	 */
	protected void shareToPinterest(String desc, String url, String imageUrl){
		PintHandler pintHandler = new PintHandler(self, getString(R.string.pinterest_client_id));
		pintHandler.shareImageByUrl(desc, url, imageUrl);
	}

	protected void shareToPinterest(String desc, String url, Uri imageUri){
		PintHandler pintHandler = new PintHandler(self, getString(R.string.pinterest_client_id));
		pintHandler.shareImageByLocal(desc, url, imageUri);
	}

	protected void shareToWeibo(final String desc, final Uri imageUri){
		// Comma-joined list of permissions requested when the Weibo login runs.
		String SCOPE =
				"email," +
						"direct_messages_read,direct_messages_write," +
						"friendships_groups_read,friendships_groups_write," +
						"statuses_to_me_read,follow_app_official_microblog," +
						"invitation_write";
		// Each call builds a new WeiboHandler and replaces the previous one. Without a valid token
		// sharing waits for the login and is sent once it succeeds.
		weiboHandler = new WeiboHandler(self, getString(R.string.weibo_consumer_key), getString(R.string.weibo_consumer_secret), getString(R.string.weibo_redirect_url), SCOPE, new WeiboHandler.CallBack() {
			@Override
			public void OnLoginSuccess() {
				if(weiboHandler != null){
					weiboHandler.shareImage(desc, imageUri.getPath());
				}
			}
		});
		if(weiboHandler != null){
			weiboHandler.shareImage(desc, imageUri.getPath());
		}
	}

	/**
	 * Same flow as the Uri overload, but it shares a remote image URL.
	 */
	protected void shareToWeibo(final String desc, final String imageUrl){
		String SCOPE =
				"email," +
						"direct_messages_read,direct_messages_write," +
						"friendships_groups_read,friendships_groups_write," +
						"statuses_to_me_read,follow_app_official_microblog," +
						"invitation_write";
		weiboHandler = new WeiboHandler(self, getString(R.string.weibo_consumer_key), getString(R.string.weibo_consumer_secret), getString(R.string.weibo_redirect_url), SCOPE, new WeiboHandler.CallBack() {
			@Override
			public void OnLoginSuccess() {
				if(weiboHandler != null){
					weiboHandler.shareImageUrl(desc, imageUrl);
				}
			}
		});
		if(weiboHandler != null){
			weiboHandler.shareImageUrl(desc, imageUrl);
		}
	}

	/**
	 * Reports the new count, then sets backStackAllowed to whether any entries remain. It expects
	 * setOnUIChangeListener to have been called before the first change.
	 */
	@Override
	public void onBackStackChanged() {
		int backCount = getSupportFragmentManager().getBackStackEntryCount();
		onUIChangeListener.onBackStackChanged(backCount);
		if (backCount == 0) {
			backStackAllowed = false;
		} else {
			backStackAllowed = true;
		}
	}

	/**
	 * Forwards results to the Facebook helper so login and share dialogs reach fbHandler's
	 * dialogCallback.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (uiHelper != null) {
			uiHelper.onActivityResult(requestCode, resultCode, data, fbHandler.dialogCallback);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (uiHelper != null) {
			uiHelper.onSaveInstanceState(outState);
		}
	}

	/**
	 * Notifies the application first, then the Facebook helper, then runs the session check, which
	 * may finish this activity.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if(tickalookApp != null){
			tickalookApp.activityResumed(self);
		}
		if (uiHelper != null) {
			uiHelper.onResume();
		}
		checkIfAppSessionValid();
	}

	/**
	 * Counterpart of activityResumed in onResume.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if(tickalookApp != null){
			tickalookApp.activityStopped(self);
		}
	}
	
	/**
	 * Closes the menu and the share panel, so neither is still open when the user comes back.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (menuView != null) {
			hideMenu();
		}
		if (sharePanel != null) {
			sharePanel.hideMenu();
		}
		if (uiHelper != null) {
			uiHelper.onPause();
		}
	}

	/**
	 * Removes the FB connect listener that connectFacebook registered on the ApiManager singleton,
	 * so it stops pointing at this destroyed activity.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (menuView != null) {
			hideMenu();
		}
		if (sharePanel != null) {
			sharePanel.hideMenu();
		}
		if (uiHelper != null) {
			uiHelper.onDestroy();
		}
		ApiManager.sharedInstance().removeApiCallListener(ApiNotification.ApiFbConnectResponse, apiCallback);
	}

	@Override
	public void callStartActFromRight(Intent intent) {
		startActFromRight(intent);
	}

	@Override
	public void callStartActFromBottom(Intent intent) {
		startActFromBottom(intent);
	}

	@Override
	public void callAddFragment(Fragment fragment) {
		addFragment(fragment);
	}

	@Override
	public void showOrHideTopBar(boolean show) {
		showOrHideTobBar(show);
	}

	@Override
	public void callReplaceFragmentFromBottom(Fragment fragment, boolean addToBackStack) {
		replaceFragmentFromBottom(fragment, addToBackStack);
	}

	@Override
	public void callReplaceFragmentFromRight(Fragment fragment, boolean addToBackStack) {
		replaceFragmentFromRight(fragment, addToBackStack);
	}

	@Override
	public void callToGalleryView(String title, String memberId, String excludeLookId, LookMode mods, String listType) {
		toGalleryView(title, memberId, excludeLookId, mods, listType);
	}

	@Override
	public void callToUserListView(String title, String id, ListMode mode) {
		toUserListView(title, id, mode);
	}

	@Override
	public void callToProfile(String memberId) {
		toProfile(memberId);
	}

	@Override
	public void callToPostDetailPage(PostItem postItem, String listType, String keyword) {
		toPostDetailPage(postItem, listType, keyword);
	}

	@Override
	public void callToArticleDetail(String articleLink) {
		toArticleDetail(articleLink);
	}

	protected void toArticleDetail(String articleLink){
		Intent intent = new Intent(self, ArticleDetailActivity.class);
		intent.putExtra("EXTRA_INTENT_ARTICLE_LINK_KEY", articleLink);
		startActFromRight(intent);
	}

	/**
	 * Without a token, no request is sent; the session check then finishes or redirects. With a
	 * token, the progress dialog stays up until apiCallback handles ApiLogoutResponse.
	 */
	public void logout(Callback apiCallback) {
		if(TextUtils.isEmpty(ApiManager.sharedInstance().token)){
			self.checkIfAppSessionValid();
		}else{
			self.showProgressDialog();
			ApiManager.sharedInstance().addApiCallListener(ApiNotification.ApiLogoutResponse, apiCallback);
			ApiManager.sharedInstance().logout(self, ApiManager.sharedInstance().token);
		}
	}

	/**
	 * The caller picks the notification type, so separate screens can listen for their own copy of
	 * the look-detail response.
	 */
	protected void getLookDetail(ApiNotification notificationType,String lookID, String listType, Callback apiCallback){
		self.showProgressDialog();
		ApiManager.sharedInstance().addApiCallListener(notificationType, apiCallback);
		ApiManager.sharedInstance().getLookDetail(notificationType, self, lookID, listType);
	}

	protected void getLookDetail(ApiNotification notificationType,String lookID, String listType, String keyword, Callback apiCallback){
		self.showProgressDialog();
		ApiManager.sharedInstance().addApiCallListener(notificationType, apiCallback);
		ApiManager.sharedInstance().getLookDetail(notificationType, self, lookID, listType, keyword);
	}

	/**
	 * Hides the progress dialog that getLookDetail showed, then opens the detail pager with the
	 * item, list type and keyword.
	 */
	protected void toPostDetailPage(PostItem postItem, String listType, String keyword)	{
		self.hideProgressDialog();
		Intent intent = new Intent(self, PostDetailPagerActivity.class);
		intent.putExtra("EXTRA_INTENT_POST_ITEM_KEY", postItem);
		intent.putExtra("EXTRA_INTENT_LIST_TYPE_KEY", listType);
		intent.putExtra("EXTRA_INTENT_KEYWORD_KEY", keyword);
		startActFromRight(intent);
	};

	protected void getCountryList(Callback apiCallback){
		ApiManager.sharedInstance().addApiCallListener(ApiNotification.ApiGetCountryListResponse, apiCallback);
		ApiManager.sharedInstance().getCountryList(self);
	}

	protected void getZodiacList(Callback apiCallback){
		ApiManager.sharedInstance().addApiCallListener(ApiNotification.ApiGetZodiacListResponse, apiCallback);
		ApiManager.sharedInstance().getZodiacList(self);
	}

	/**
	 * Downloads into the app's files directory. On success the path is stored through AppSession,
	 * and haveTagIcon and getTagIcon read it later. On failure only the dialog is closed.
	 */
	protected void downloadTagIcon(String source){
		if (!GeneralUtils.isDeviceOnline(self)) {
			showAlertDialog(getString(R.string.check_network));
		} else {
			String fileDirPath = self.getFilesDir().getAbsolutePath() + File.separator;
			GeneralUtils.DownloadFile downloadTask = new GeneralUtils.DownloadFile(self,new GeneralUtils.DownloadFile.Callback() {
				@Override
				public void onPreExecute() {
					showDownloadingDialog(getString(R.string.download_icon_msg));
				}
				@Override
				public void onFinish(String filePath) {
					AppSession.setTagIconPath(self, filePath);
					hideDownloadingDialog();
				}
				@Override
				public void onFail() {
					hideDownloadingDialog();
				}
			});
			downloadTask.execute(new String[]{ source, fileDirPath });
		}
	}

	/**
	 * Checks that a file exists at the stored icon path.
	 */
	protected boolean haveTagIcon(){
		File file = new File(AppSession.getTagIconPath(self));
		return file.exists() ? true : false;
	}

	/**
	 * Loads the stored file as a Typeface, or returns null when the file is missing.
	 */
	protected Typeface getTagIcon(){
		File file = new File(AppSession.getTagIconPath(self));
		Typeface tf = null;
		if(file.exists()){
			tf = Typeface.createFromFile(file.getAbsolutePath());
		}
		return tf;
	}

	private String getDateStr(Date date){
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return formatter.format(new Date());
	}

	/**
	 * Stores the list, then records the current time under its own key; the four update methods
	 * below do the same with separate keys.
	 */
	protected void updateBrandsTagList(ArrayList<String> brandsTagList){
		AppSession.setBrandsTagList(self, brandsTagList);
		AppSession.setUpdatedDate(self, getDateStr(new Date()), "CONFIG_BRANDS_LIST");
	}
	
	protected void updateTagColorList(ArrayList<GeneralTagItem> colorArr){
		AppSession.setTagColorList(self, colorArr);
		AppSession.setUpdatedDate(self, getDateStr(new Date()), "CONFIG_ITEM_COLOR");
	}
	
	protected void updateTagItemList(ArrayList<LookItemTag> tagData){
		AppSession.setTagItemList(self, tagData);
		AppSession.setUpdatedDate(self, getDateStr(new Date()), "CONFIG_ITEM_TAG_LIST");
	}
	
	protected void updateCountryTagList(ArrayList<GeneralTagItem> countryList){
		AppSession.setCountryList(self, countryList);
		AppSession.setUpdatedDate(self, getDateStr(new Date()), "CONFIG_COUNTRY");
	}
	
	protected void updateZodiacTagList(ArrayList<GeneralTagItem> zodiacList){
		AppSession.setZodiacList(self, zodiacList);
		AppSession.setUpdatedDate(self, getDateStr(new Date()), "CONFIG_ZODIAC");
	}
	
	/**
	 * refreshAPI and isLatestVersion both show the same errorMsg. retryDownload passes this same
	 * listener back to downloadAppConfFile, so retries go through the same object until retryTime
	 * runs out.
	 */
	public OnAppConfChangeListener newAppConfChangeListener(final String errorMsg){
		OnAppConfChangeListener onAppConfChangeListener = new OnAppConfChangeListener() {
			@Override
			public void refreshAPI() {
				showAlertDialog(errorMsg);
			}
			@Override
			public void retryDownload() {
				downloadAppConfFile(this);
			}
			@Override
			public void isLatestVersion() {
				showAlertDialog(errorMsg);
			}
		};
		return onAppConfChangeListener;
	}

	/**
	 * Does nothing when the listener is null. The config JSON is fetched from app_conf_url. When
	 * GeneralUtils.checkUpdatedDate accepts its UpdateDate and a domain is already saved,
	 * isLatestVersion is called. Otherwise, a non-empty URL and date are saved and refreshAPI is
	 * called, and anything else shows the try-again alert.
	 */
	public void downloadAppConfFile(OnAppConfChangeListener listener) {
		if (!GeneralUtils.isDeviceOnline(self)) {
			showAlertDialog(getString(R.string.check_network));
		} else {
			if(listener != null){
				appConfChangeListener = listener;
				String source = self.getString(R.string.app_conf_url);
				GeneralUtils.JSONParseFromUrl parseJSONTask = new GeneralUtils.JSONParseFromUrl(self,new GeneralUtils.JSONParseFromUrl.Callback() {
					@Override
					public void onPreExecute() {
						if (!GeneralUtils.isDeviceOnline(self)) {
							hideDownloadingDialog();
							showAlertDialog(getString(R.string.check_network));
						} else {
							showDownloadingDialog(getString(R.string.download_conf_msg));
						}
					}
					@Override
					public void onFinish(String filePath) {
						hideDownloadingDialog();
						String result[] = readAppConfFile(filePath);
						if(result == null){
							showAlertDialog(getString(R.string.try_again));
						}else{
							String url = result[0];
							String updatedDate = result[1];
							if(GeneralUtils.checkUpdatedDate(self, updatedDate, "CONFIG_API_URL") && AppSession.haveApiDomain(self)){
								appConfChangeListener.isLatestVersion();
							}else{
								if(!TextUtils.isEmpty(url) & !TextUtils.isEmpty(updatedDate)){
									AppSession.setUpdatedDate(self, updatedDate, "CONFIG_API_URL");
									AppSession.setApiDomain(self, url);
									appConfChangeListener.refreshAPI();
								}else{
									showAlertDialog(getString(R.string.try_again));
								}
							}
						}
					}
					@Override
					public void onFail() {
						if (!GeneralUtils.isDeviceOnline(self)) {
							hideDownloadingDialog();
							showAlertDialog(getString(R.string.check_network));
						}else{
							// With retryTime at 3, the first three failures each decrement it and
							// retry (3→2→1→0). The fourth shows the network alert and resets the
							// count to 3, so there are at most four attempts per round.
							if(retryTime > 0){
								retryTime -= 1;
								appConfChangeListener.retryDownload();
							}else{
								hideDownloadingDialog(); 
								retryTime = 3;
								showAlertDialog(getString(R.string.check_network));
							}
						}
					}
				});
				parseJSONTask.execute(new String[]{ source });
			}
		}
	}
	
	/**
	 * Returns {base_url, UpdateDate}. It returns null for empty input, invalid JSON or a missing
	 * key, since JSONObject.getString throws when a key is absent.
	 */
	protected String[] readAppConfFile(String json){
		String[] result = null;
		if(!TextUtils.isEmpty(json)){
			try {
				JSONObject obj = new JSONObject(json);
				String url = obj.getString("base_url");
				String updateDate = obj.getString("UpdateDate");
				result = new String[]{ url, updateDate };
			} catch (Exception e) {
				
			}
		}
		return result;
	}
	

	
	/**
	 * Applies the enabled state to the whole tree under root_layout through GeneralUtils.
	 */
	protected void enableDisableView(boolean enable){
		GeneralUtils.enableDisableView(findViewById(R.id.root_layout), enable);
	}

	@Override
	public void callEnableDisableView(boolean enable) {
		enableDisableView(enable);
	}

	@Override
	public void callFollowUser(String token, String action, String requesteId, FollowUserCallBack callback, Callback apiCallback) {
		followUser(token, action, requesteId, callback, apiCallback);
	}

	@Override
	public void callGetSuggestUser(String type, String page, String offset, Callback apiCallback) {
		getSuggestUser(type, page, offset, apiCallback);
	}

	@Override
	public void callGetUserFollowers(String memberId, String page, String offset, Callback apiCallback) {
		getUserFollowers(memberId, page, offset, apiCallback);
	}

	@Override
	public void callGetUserFollowing(String memberId, String page, String offset, Callback apiCallback) {
		getUserFollowing(memberId, page, offset, apiCallback);
	}

	// --------------------------------------------------------------//
	// ---------------------- apiCallback ---------------------------//
	// --------------------------------------------------------------//
	public Callback apiCallback = new Callback(self) {

		// Work is posted to the Handler created on the main thread in onCreate, so dialogs and
		// navigation run there whatever thread delivers the result.
		@Override
		public void onApiCallSuccess(final ApiNotification type, Object object, Map<String, Object> apiParams) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					switch (type) {
						// Clears the in-flight flag, records the login event, and moves to the
						// home page unless this already is HomeActivity.
						case ApiFbConnectResponse:
							isConnectingFB = false;
							getTracker().send(new HitBuilders.EventBuilder().setCategory(GATrackerData.Category_Login).setAction(GATrackerData.Action_Login_FB).setLabel(null).build());
							if (self.getClass() != HomeActivity.class) {
								goToHomePage();
							}
							break;
						// The logout listener is removed right after its response, so a later
						// logout registers afresh; the activity then finishes with its stored exit
						// animation.
						case ApiLogoutResponse:
							ApiManager.sharedInstance().removeApiCallListener(ApiNotification.ApiLogoutResponse, apiCallback);
							self.hideProgressDialog();
							finishActivity();
							break;
						default:
							break;
					}
				}
			});
		}

		// On failure the FB connect flag is cleared so a new attempt can start. Logout removes its
		// listener and hides the progress dialog but leaves the activity open.
		@Override
		public void onApiCallFail(final ApiNotification type, ApiStatus status, Map<String, Object> apiParams) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					switch (type) {
						case ApiFbConnectResponse:
							isConnectingFB = false;
							break;
						case ApiLogoutResponse:
							ApiManager.sharedInstance().removeApiCallListener(ApiNotification.ApiLogoutResponse, apiCallback);
							self.hideProgressDialog();
							break;
						default:
							break;
					}
				}
			});
		}

		@Override
		public void onApiCallStart(ApiNotification type, Map<String, Object> apiParams) {

		}

		@Override
		public boolean doPrepareProgressDialog() {
			return true;
		}
	};

}
