/*
 * Sends the app's HTTP API requests from one shared instance and turns the JSON replies into app
 * data objects. Most public request methods fill a parameter map, ask registered callbacks to show
 * a progress dialog on the caller's thread, and then queue a task on a thread pool. That task
 * POSTs the map, checks the reply with isApiSuccess, and reports through onApiCallStart,
 * onApiCallSuccess or onApiCallFail to the listeners registered for that ApiNotification type,
 * still on the pool thread. The instance also keeps the session token, a per-filter look-index
 * cache and the banner list.
 */
package com.weldevan.tickalook.api;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Rect;
import android.location.Location;
import android.text.TextUtils;
import android.util.Log;

import com.weldevan.tickalook.AlertDialogActivity;
import com.weldevan.tickalook.BaseFragmentActivity;
import com.weldevan.tickalook.R;
import com.weldevan.tickalook.SearchActivity;
import com.weldevan.tickalook.SearchActivity.SearchMode;
import com.weldevan.tickalook.api.ApiConfig.ApiNotification;
import com.weldevan.tickalook.data.AppConfigData;
import com.weldevan.tickalook.data.AppSession;
import com.weldevan.tickalook.data.ArticleDetail;
import com.weldevan.tickalook.data.CommentItem;
import com.weldevan.tickalook.data.CommentListItem;
import com.weldevan.tickalook.data.DFPBannerData;
import com.weldevan.tickalook.data.FollowDetail;
import com.weldevan.tickalook.data.GeneralTagItem;
import com.weldevan.tickalook.data.HLBrandDetail;
import com.weldevan.tickalook.data.HLPartiesDetail;
import com.weldevan.tickalook.data.HighLightData;
import com.weldevan.tickalook.data.LookItemTag;
import com.weldevan.tickalook.data.MemberRankingData;
import com.weldevan.tickalook.data.NotificationData;
import com.weldevan.tickalook.data.PartiesData;
import com.weldevan.tickalook.data.PartyDetail;
import com.weldevan.tickalook.data.PostDetail;
import com.weldevan.tickalook.data.PostItem;
import com.weldevan.tickalook.data.ProfileDetail;
import com.weldevan.tickalook.data.TALMember;
import com.weldevan.tickalook.data.TagItem;
import com.weldevan.tickalook.data.TagType;
import com.weldevan.tickalook.data.TickerItem;
import com.weldevan.tickalook.utils.DebugLogger;
import com.weldevan.tickalook.utils.GeneralUtils;
import com.weldevan.tickalook.utils.HttpConnectionHelper;
import com.weldevan.tickalook.utils.Installation;
import com.weldevan.tickalook.utils.Point;
import com.weldevan.tickalook.view.TagView;
import com.weldevan.tickalook.view.TagView.Orientation;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpResponse;
import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Its mutable state is shared by the whole app: the token field, the look-index cache and the
 * banner list are read and written both from pool threads and from whichever thread calls the
 * public methods.
 */
public class ApiManager {

    /**
     * Lazy holder: the JVM initialises this nested class, and so constructs the single ApiManager,
     * only on the first sharedInstance call. Class initialisation runs once even when several
     * threads reach it together, so every caller gets the same object.
     */
    private static class SingletonHolder {
        public static final ApiManager INSTANCE = new ApiManager();
    }

    /**
     * Returns the one instance; because the constructor is private, no other ApiManager can be
     * created outside this class.
     */
    public static ApiManager sharedInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Cached pool: each request task reuses an idle thread or gets a new one. There is no upper
     * bound on concurrent requests, so a long upload does not hold up other calls.
     */
    private ExecutorService executorService = null;
    /**
     * Maps each notification type to its listeners. The add and remove methods synchronize on this
     * map, while the copy-on-write lists let the dispatch loops iterate a snapshot even if a
     * listener is removed during dispatch.
     */
    private HashMap<ApiNotification, CopyOnWriteArrayList<Callback>> apiCallbackListeners = null;

    /**
     * Session token that most request builders read when they take no token argument. It is
     * written from reply handling in login, registerAccount, fbConnect and fbLinkUp on a pool
     * thread, so a request built before that reply is handled sends an empty string (through
     * checkInputIsEmpty) or null (when put raw).
     */
    public String token = null;

    /**
     * Look-index cache keyed by the filter string. Each value is the list accumulated over the
     * pages loaded so far for that filter; internal_getWallPost and clearCache hold this map's
     * monitor while touching it.
     */
    private HashMap<String, ArrayList<PostItem>> discoverPostsByCat = null;
    /**
     * Volatile, so a list swapped in by getBanner or clearCache on one thread is seen by readers
     * on other threads. Within this class a published list is only replaced, never mutated.
     */
    private volatile ArrayList<DFPBannerData> bannerList = null;

    /**
     * Reached only through SingletonHolder. It creates the pool, the listener map and empty
     * caches, so none of these fields is null after construction.
     */
    private ApiManager() {
        executorService = Executors.newCachedThreadPool();
        apiCallbackListeners = new HashMap<ApiNotification, CopyOnWriteArrayList<Callback>>();

        discoverPostsByCat = new HashMap<String, ArrayList<PostItem>>();
        bannerList = new ArrayList<DFPBannerData>();
    }

    /***********************************************************
     ************************ Cache *************************
     ***********************************************************/
    public HashMap<String, ArrayList<PostItem>> getDiscoverPostsByCat() {
        // Returns the live cache map itself, not a copy. Code reading it while a pool thread
        // writes would need to lock on the same map that internal_getWallPost uses.
        return discoverPostsByCat;
    }

    /**
     * Builds a new list of banners whose stored category equals the argument lowercased. The
     * stored value is kept exactly as the server sent it, so an argument of 'Home' matches a
     * banner stored as 'home' but not one stored as 'Home'.
     */
    public ArrayList<DFPBannerData> getBannerListByCat(String category) {
        ArrayList<DFPBannerData> bannerListByCat = new ArrayList<DFPBannerData>();

        // The for-each walks whichever list the field held when the loop began; a swap by
        // getBanner during the loop does not affect that iteration.
        if (bannerList != null) {
            for (DFPBannerData banner : bannerList) {
                if (banner.getBannerCatType().equals(category.toLowerCase())) {
                    bannerListByCat.add(banner);
                }
            }
        }
        return bannerListByCat;
    }

    /**
     * Same filter as getBannerListByCat, matched on the banner type instead. An empty result means
     * either no banner has that lowercased type or no banners have been loaded yet.
     */
    public ArrayList<DFPBannerData> getBannerListByType(String type) {
        ArrayList<DFPBannerData> bannerListByType = new ArrayList<DFPBannerData>();

        if (bannerList != null) {
            for (DFPBannerData banner : bannerList) {
                if (banner.getBannerType().equals(type.toLowerCase())) {
                    bannerListByType.add(banner);
                }
            }
        }
        return bannerListByType;
    }

    /**
     * Empties the look-index cache under its lock and publishes a fresh empty banner list. Lists
     * already handed out by earlier calls keep their contents.
     */
    public void clearCache() {
        synchronized (discoverPostsByCat) {
            discoverPostsByCat.clear();
        }
        // Replacing the list instead of clearing it leaves any thread still iterating the previous
        // list undisturbed.
        bannerList = new ArrayList<DFPBannerData>();
    }

    /***********************************************************
     ****************** Api Callback Listeners *****************
     ***********************************************************/
    public void addApiCallListener(ApiNotification type, Callback callback) {
        // A null callback is ignored. The list for a type is created on its first registration,
        // and a callback equal to one already in that list is not added again, so it is notified
        // once per event.
        if (callback != null) {
            synchronized (apiCallbackListeners) {
                CopyOnWriteArrayList<Callback> listeners = apiCallbackListeners.get(type);
                if (listeners == null) {
                    listeners = new CopyOnWriteArrayList<Callback>();
                    apiCallbackListeners.put(type, listeners);
                }
                if (!listeners.contains(callback)) {
                    listeners.add(callback);
                }
            }
        }
    }

    /**
     * Removes the callback from one type's list. Types that have no list and callbacks that were
     * never added are ignored.
     */
    public void removeApiCallListener(ApiNotification type, Callback callback) {
        if (callback != null) {
            synchronized (apiCallbackListeners) {
                CopyOnWriteArrayList<Callback> listeners = apiCallbackListeners.get(type);
                if (listeners != null) {
                    listeners.remove(callback);
                }
            }
        }
    }

    /**
     * Detaches the callback from every notification type, matching by identity (==) rather than
     * equals. Lists left empty stay in the map.
     */
    public void removeAllApiCallListenersForTarget(Callback callback) {
        synchronized (apiCallbackListeners) {
            for (Entry<ApiNotification, CopyOnWriteArrayList<Callback>> entry : apiCallbackListeners
                    .entrySet()) {
                CopyOnWriteArrayList<Callback> listeners = entry.getValue();
                // Iterating a CopyOnWriteArrayList walks a snapshot, so removing from the list
                // inside this loop does not throw ConcurrentModificationException.
                for (Callback listener : listeners) {
                    if (listener == callback) {
                        listeners.remove(listener);
                    }
                }
            }
        }
    }

    /**
     * Clears one type's listeners but keeps its list object in the map, so later registrations for
     * that type reuse it.
     */
    public void removeAllApiCallListenersForType(ApiNotification type) {
        synchronized (apiCallbackListeners) {
            CopyOnWriteArrayList<Callback> listeners = apiCallbackListeners.get(type);
            if (listeners != null) {
                listeners.clear();
            }
        }
    }

    /**
     * Drops every type's list at once. Dispatch loops already running keep iterating the list they
     * fetched before the clear.
     */
    public void removeAllCallbackListeners() {
        synchronized (apiCallbackListeners) {
            apiCallbackListeners.clear();
        }
    }

    /**
     * Runs on the thread that calls the API method, before the request task is queued. A callback
     * that opts in through doPrepareProgressDialog therefore has its dialog requested before any
     * result can be reported.
     */
    public void onPrepareProgressDialog(ApiNotification type) {
        CopyOnWriteArrayList<Callback> listeners = apiCallbackListeners.get(type);
        if (listeners != null) {
            for (Callback callback : listeners) {
                if (callback.doPrepareProgressDialog()) {
                    callback.showProgressDialog();
                }
            }
        }
    }

    /**
     * Runs on the pool thread at the start of each request task, with the same parameter map that
     * is about to be POSTed.
     */
    public void onApiCallStart(ApiNotification type, Map<String, Object> apiParams) {
        CopyOnWriteArrayList<Callback> listeners = apiCallbackListeners.get(type);
        if (listeners != null) {
            for (Callback callback : listeners) {
                callback.onApiCallStart(type, apiParams);
            }
        }
    }

    /**
     * Runs on the pool thread. Each listener's dialog is dismissed before its success handler is
     * called. The object is whatever the specific method built: a map, a list, a data object, a
     * token string, the reply JSON or an empty string.
     */
    public void onApiCallSuccess(ApiNotification type, Object object,
                                 Map<String, Object> apiParams) {
        CopyOnWriteArrayList<Callback> listeners = apiCallbackListeners.get(type);
        if (listeners != null) {
            for (Callback callback : listeners) {
                callback.dismissProgressDialog();
                callback.onApiCallSuccess(type, object, apiParams);
            }
        }
    }

    /**
     * Runs on the pool thread. Every failure report in this class passes a null status, so
     * listeners get no error detail here. Any message for the user has already been raised by
     * isApiSuccess or handleNetworkError.
     */
    public void onApiCallFail(ApiNotification type, ApiStatus status, Map<String, Object> apiParams) {
        CopyOnWriteArrayList<Callback> listeners = apiCallbackListeners.get(type);
        if (listeners != null) {
            for (Callback callback : listeners) {
                callback.dismissProgressDialog();
                callback.onApiCallFail(type, status, apiParams);
            }
        }
    }

    /***********************************************************
     ******************** API helper functions *****************
     ***********************************************************/
    private String checkInputIsEmpty(String input) {
        // Maps null and the empty string to the empty string, so the fields passed through here
        // never put null into the parameter map.
        return TextUtils.isEmpty(input) ? "" : input;
    }

    private String checkPasswordIsEmpty(String pwd) {
        // Hashes with MD5 even when the password is null or empty. In that case the server
        // receives the digest of the empty string rather than a raw or missing value.
        String md5Pwd = GeneralUtils.toMD5(TextUtils.isEmpty(pwd) ? "" : pwd);
        return md5Pwd;
    }

    /***********************************************************
     ************************ APIs *************************
     ***********************************************************/
    /**
     * Loads the app configuration entries (app version, item icons, item colours, countries,
     * zodiac signs and suggested brands).
     */
    public void getAppConfig(Context context) {
        // Posts to the talConfigSetup endpoint without a token. On success the object is a map
        // from CONFIG_* keys to AppConfigData, and a key is present only when its section exists
        // under items.
        final ApiNotification notificationType = ApiNotification.ApiGetConfigResponse;
        // The URL is the API domain with the endpoint name appended. The domain is read from
        // AppSession on each call, so a changed domain applies to the next request.
        final String apiUrl = String.format("%stalConfigSetup", AppSession.getApiDomain(context));
        final Map<String, Object> params = new HashMap<String, Object>();
        // platform, deviceOSVersion and appVersion are the three device fields that every request
        // builder in this class adds to its map.
        params.put("platform", "android");
        params.put("deviceOSVersion", ApiConfig.SYSTEM_VERSION);
        params.put("appVersion", ApiConfig.APP_VERSION);

        // After the dialog request the work moves to the pool. Each path through the task ends in
        // exactly one success or failure report.
        onPrepareProgressDialog(notificationType);
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                onApiCallStart(notificationType, params);
                try {
                    // Blocking HTTP POST on the pool thread. A null response or null JSON skips
                    // the parsing and reaches the single failure report at the end.
                    HttpResponse httpResponse = HttpConnectionHelper.getHttpPostResponse(apiUrl,
                            params);
                    if (httpResponse != null) {
                        JSONObject json = HttpConnectionHelper
                                .getJSONFromHttpResponse(httpResponse);
                        if (json != null) {
                            // isApiSuccess has already shown any error dialog, so this branch only
                            // decides which listener method fires.
                            if (isApiSuccess(json)) {
                                try {
                                    JSONObject items = json.getJSONObject("items");
                                    HashMap<String, Object> appConfigList = new HashMap<String, Object>();

                                    // Each section is optional. A section that is present but is
                                    // not an object makes getJSONObject throw, and the whole call
                                    // fails.
                                    if (items.has("AppVersionAndroid")) {
                                        appConfigList.put("CONFIG_APP_VERSION",
                                                getAppConfigData(
                                                        items.getJSONObject("AppVersionAndroid"),
                                                        null));
                                    }

                                    // Icons are the only section whose value is read from
                                    // ValueForAndroid instead of Value.
                                    if (items.has("ItemsIcon")) {
                                        appConfigList.put("CONFIG_ITEM_TAG_LIST",
                                                getAppConfigData(
                                                        items.getJSONObject("ItemsIcon"),
                                                        "ValueForAndroid"));
                                    }

                                    if (items.has("ItemsColor")) {
                                        appConfigList.put("CONFIG_ITEM_COLOR",
                                                getAppConfigData(
                                                        items.getJSONObject("ItemsColor"), null));
                                    }

                                    if (items.has("Country")) {
                                        appConfigList.put("CONFIG_COUNTRY",
                                                getAppConfigData(items.getJSONObject("Country"),
                                                        null));
                                    }

                                    if (items.has("Zodiac")) {
                                        appConfigList.put("CONFIG_ZODIAC",
                                                getAppConfigData(items.getJSONObject("Zodiac"),
                                                        null));
                                    }

                                    if (items.has("SuggestionBrand")) {
                                        appConfigList.put("CONFIG_BRANDS_LIST",
                                                getAppConfigData(
                                                        items.getJSONObject("SuggestionBrand"),
                                                        null));
                                    }

                                    onApiCallSuccess(notificationType, appConfigList, params);
                                    return;

                                } catch (JSONException e) {
                                    // Rethrown to the outer catch, which reports it through
                                    // handleNetworkError as a try-again message and then fails the
                                    // call.
                                    throw e;
                                }
                            } else {
                                onApiCallFail(notificationType, null, params);
                                return;
                            }
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    // Shows a message chosen from the exception type; listeners are still told
                    // separately by the failure report below.
                    handleNetworkError(e);
                }
                onApiCallFail(notificationType, null, params);
            }
        });
    }

    /**
     * Copies the common config fields. customValue picks the key that supplies the value and falls
     * back to Value when null or empty. optString returns an empty string for an absent key, so
     * missing fields never throw.
     */
    private AppConfigData getAppConfigData(JSONObject obj, String customValue) {
        AppConfigData data = new AppConfigData();
        data.setName(obj.optString("Name"));
        data.setSource(obj.optString("Source"));
        data.setUpdateDate(obj.optString("UpdateDate"));
        data.setValue(obj.optString(TextUtils.isEmpty(customValue) ? "Value" : customValue));
        return data;
    }

    /**
     * Error code 3001: an account with this e-mail already exists; the user is asked to link up
     * Facebook with it.
     */
    public void registerAccount(Context context, String email, String password, String displayName,
                                String sex, String fbID) {
        // Posts to mobileRegister with the password as an MD5 digest. Latitude and longitude are
        // added only if a location is available while the map is being built.
        final ApiNotification notificationType = ApiNotification.ApiRegisterResponse;
        final String apiUrl = String.format("%smobileRegister", AppSession.getApiDomain(context));
        final Map<String, Object> params = new HashMap<String, Object>();

        // Location updates are started and stopped around a single getCurrentLocation read. The
        // coordinates sent are whatever fix is held at that moment, possibly none.
        GeneralUtils.locationUtils.startLocationUpdates();

        params.put("email", checkInputIsEmpty(email));
        params.put("password", checkPasswordIsEmpty(password));
        params.put("fbID", checkInputIsEmpty(fbID));

        params.put("displayName", checkInputIsEmpty(displayName));
        params.put("sex", checkInputIsEmpty(sex));
        params.put("remarks", "");
        params.put("platform", "android");
        params.put("deviceOSVersion", ApiConfig.SYSTEM_VERSION);
        params.put("appVersion", ApiConfig.APP_VERSION);
        params.put("language", AppSession.getAppLanguage(context).toString());
        params.put("pushToken", AppSession.getGCMRegistrationId(context));
        params.put("UUID", Installation.id(context));

        // When no fix is available, the latitude and longitude keys are left out entirely rather
        // than sent empty.
        Location location = GeneralUtils.locationUtils.getCurrentLocation();
        if (location != null) {
            params.put("latitude", String.valueOf(location.getLatitude()));
            params.put("longitude", String.valueOf(location.getLongitude()));
        }

        // Updates stop right after the read, so the location request never outlives the parameter
        // building.
        GeneralUtils.locationUtils.stopLocationUpdates();

        onPrepareProgressDialog(notificationType);
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                onApiCallStart(notificationType, params);
                try {
                    HttpResponse httpResponse = HttpConnectionHelper.getHttpPostResponse(apiUrl,
                            params);
                    if (httpResponse != null) {
                        JSONObject json = HttpConnectionHelper
                                .getJSONFromHttpResponse(httpResponse);
                        if (json != null) {
                            // isApiSuccess treats code 3001 as success, so that case reaches this
                            // branch and is told apart by reading the error code again.
                            if (isApiSuccess(json)) {
                                try {
                                    JSONObject error = json.getJSONObject("error");
                                    int errorCode = error.getInt("code");
                                    // 3001: an account already exists for the address. The
                                    // existing address from items goes to the active activity to
                                    // start linking, and listeners get a failure because no
                                    // session was created.
                                    if (errorCode == 3001) {
                                        String existingEmail = json.optString("items");
                                        // email, fbID and displayName are this method's own
                                        // arguments, captured by the task.
                                        linkUpFacebook(existingEmail, fbID, email, displayName);
                                        onApiCallFail(notificationType, null, params);
                                        return;

                                    } else {
                                        JSONObject items = json.getJSONObject("items");
                                        // Stores the token on this instance and in the session
                                        // before the profile is parsed. memberId must be set
                                        // before getMemberInfo runs, so that its self-profile
                                        // check matches this user.
                                        token = items.getString("token");
                                        JSONObject user = items.getJSONObject("user");
                                        AppSession.sharedInstance().userInfo().token = token;
                                        AppSession.sharedInstance().userInfo().memberId = user
                                                .getString("MemberId");
                                        AppSession.sharedInstance().userInfo().profile = getMemberInfo(user);
                                    }
                                } catch (JSONException e) {
                                    // Parse errors in the success body are logged and swallowed,
                                    // and control continues to the success report below.
                                    e.printStackTrace();
                                }

                                // The success report carries no object; the token and profile are
                                // left on this instance and in AppSession.
                                onApiCallSuccess(notificationType, null, params);
                                return;
                            }
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    handleNetworkError(e);
                }
                onApiCallFail(notificationType, null, params);
            }
        });
    }

    /**
     * POST to <b>/login</b> （Response 是一個 token）
     */
    public void login(Context context, String email, String password) {
        DebugLogger.i("logging in");
        // Posts to the login endpoint. On success the token string is the object passed to
        // listeners, and the session gains the token, memberId and parsed profile.
        final ApiNotification notificationType = ApiNotification.ApiLoginResponse;
        final String apiUrl = String.format("%slogin", AppSession.getApiDomain(context));
        final Map<String, Object> params = new HashMap<String, Object>();

        GeneralUtils.locationUtils.startLocationUpdates();

        params.put("email", checkInputIsEmpty(email));
        // Sent as an MD5 digest, the same form registerAccount and changePass use.
        params.put("password", checkPasswordIsEmpty(password));
        params.put("platform", "android");
        params.put("deviceOSVersion", ApiConfig.SYSTEM_VERSION);
        params.put("appVersion", ApiConfig.APP_VERSION);
        params.put("remarks", "");
        params.put("language", AppSession.getAppLanguage(context).toString());
        params.put("pushToken", AppSession.getGCMRegistrationId(context));
        params.put("UUID", Installation.id(context));

        Location location = GeneralUtils.locationUtils.getCurrentLocation();
        if (location != null) {
            params.put("latitude", String.valueOf(location.getLatitude()));
            params.put("longitude", String.valueOf(location.getLongitude()));
        }

        GeneralUtils.locationUtils.stopLocationUpdates();

        onPrepareProgressDialog(notificationType);
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                onApiCallStart(notificationType, params);
                try {
                    HttpResponse httpResponse = HttpConnectionHelper.getHttpPostResponse(apiUrl,
                            params);
                    if (httpResponse != null) {
                        JSONObject json = HttpConnectionHelper
                                .getJSONFromHttpResponse(httpResponse);
                        if (json != null) {
                            if (isApiSuccess(json)) {
                                try {
                                    JSONObject items = json.getJSONObject("items");
                                    // Set on the shared field first, so requests built from this
                                    // point on carry the new token.
                                    token = items.getString("token");
                                    AppSession.sharedInstance().userInfo().token = token;

                                    JSONObject userInfo = items.getJSONObject("user");
                                    // memberId is assigned before getMemberInfo, so that method
                                    // recognises the user as self and stores the profile in the
                                    // session too. The next line then assigns the same object
                                    // again.
                                    AppSession.sharedInstance().userInfo().memberId = userInfo
                                            .getString("MemberId");
                                    AppSession.sharedInstance().userInfo().profile = getMemberInfo(userInfo);

                                    onApiCallSuccess(notificationType, token, params);
                                    return;

                                } catch (JSONException e) {
                                    // Goes to the outer catch, which shows a try-again message and
                                    // fails the call.
                                    throw e;
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    handleNetworkError(e);
                }
                onApiCallFail(notificationType, null, params);
            }
        });
    }

    public void updatePushToken(Context context, String pushToken, String token) {
        // Sends the push token together with an explicit session token rather than the token
        // field. No progress dialog is requested for this call, and on success the raw reply JSON
        // is the object passed to listeners.
        final ApiNotification notificationType = ApiNotification.ApiUpdatePushTokenResponse;
        final String apiUrl = String.format("%supdatePushToken", AppSession.getApiDomain(context));
        final Map<String, Object> params = new HashMap<String, Object>();
        // Values are put as given, without checkInputIsEmpty, so a null push token or token stays
        // null in the map.
        params.put("pushToken", pushToken);
        params.put("token", token);
        params.put("platform", "android");
        params.put("deviceOSVersion", ApiConfig.SYSTEM_VERSION);
        params.put("appVersion", ApiConfig.APP_VERSION);

        // submit instead of execute: the returned Future is discarded. Because run catches every
        // Exception, only an Error could end up captured in that Future.
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                onApiCallStart(notificationType, params);
                try {
                    HttpResponse httpResponse = HttpConnectionHelper.getHttpPostResponse(apiUrl,
                            params);
                    if (httpResponse != null) {
                        JSONObject json = HttpConnectionHelper
                                .getJSONFromHttpResponse(httpResponse);
                        if (json != null) {
                            if (isApiSuccess(json)) {
                                onApiCallSuccess(notificationType, json, params);
                                return;
                            }
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    handleNetworkError(e);
                }
                onApiCallFail(notificationType, null, params);
            }
        });
    }

    /**
     * Facebook login. Error code 3001: an account with the Facebook e-mail exists without a
     * Facebook link; the user is asked to link it up.
     */
    public void fbConnect(Context context, String fbID, String email, String displayName,
                          boolean skipAutoReg) {
        DebugLogger.i("fbConnect");
        // Posts the Facebook ID, e-mail and display name to fbConnect, plus the same device,
        // language, push-token and location fields as the other sign-in calls.
        final ApiNotification notificationType = ApiNotification.ApiFbConnectResponse;
        final String apiUrl = String.format("%sfbConnect", AppSession.getApiDomain(context));
        final Map<String, Object> params = new HashMap<String, Object>();

        GeneralUtils.locationUtils.startLocationUpdates();

        params.put("fbID", checkInputIsEmpty(fbID));
        params.put("email", checkInputIsEmpty(email));
        params.put("displayName", checkInputIsEmpty(displayName));
        params.put("skipReg", skipAutoReg ? "0" : "1");
        params.put("platform", "android");
        params.put("deviceOSVersion", ApiConfig.SYSTEM_VERSION);
        params.put("appVersion", ApiConfig.APP_VERSION);
        params.put("remarks", "");
        params.put("language", AppSession.getAppLanguage(context).toString());
        params.put("pushToken", AppSession.getGCMRegistrationId(context));
        params.put("UUID", Installation.id(context));

        Location location = GeneralUtils.locationUtils.getCurrentLocation();
        if (location != null) {
            params.put("latitude", String.valueOf(location.getLatitude()));
            params.put("longitude", String.valueOf(location.getLongitude()));
        }

        GeneralUtils.locationUtils.stopLocationUpdates();

        onPrepareProgressDialog(notificationType);
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                onApiCallStart(notificationType, params);
                try {
                    HttpResponse httpResponse = HttpConnectionHelper.getHttpPostResponse(apiUrl,
                            params);
                    if (httpResponse != null) {
                        JSONObject json = HttpConnectionHelper
                                .getJSONFromHttpResponse(httpResponse);
                        if (json != null) {
                            if (isApiSuccess(json)) {
                                try {
                                    JSONObject error = json.getJSONObject("error");
                                    int errorCode = error.getInt("code");
                                    // 3001 passes isApiSuccess, so it is handled here by starting
                                    // the linking flow through the active activity. This branch
                                    // has no return, so control falls out of the try to the single
                                    // failure report at the end.
                                    if (errorCode == 3001) {
                                        String existingEmail = json.optString("items");
                                        linkUpFacebook(existingEmail, fbID, email, displayName);

                                    } else {
                                        JSONObject items = json.getJSONObject("items");
                                        token = items.getString("token");
                                        AppSession.sharedInstance().userInfo().token = token;

                                        JSONObject userInfo = items.getJSONObject("user");
                                        AppSession.sharedInstance().userInfo().memberId = userInfo
                                                .getString("MemberId");
                                        AppSession.sharedInstance().userInfo().profile = getMemberInfo(userInfo);

                                        // Unlike login and fbLinkUp, the success object is the
                                        // user JSON object rather than the token string.
                                        onApiCallSuccess(notificationType, userInfo, params);
                                        return;
                                    }
                                } catch (JSONException e) {
                                    throw e;
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    handleNetworkError(e);
                }
                onApiCallFail(notificationType, null, params);
            }
        });
    }

    /**
     * Links the Facebook ID to an existing account so it can be used for Facebook login.
     */
    public void fbLinkUp(Context context, String fbID, String email, String password) {
        DebugLogger.i("fbLinkUp");
        // Posts the Facebook ID and the stored Facebook session token along with the account's
        // e-mail and password. On success the session is filled as in login, and the token string
        // is the success object.
        final ApiNotification notificationType = ApiNotification.ApiFbLinkUpResponse;
        final String apiUrl = String.format("%sfbLinkUp", AppSession.getApiDomain(context));
        final Map<String, Object> params = new HashMap<String, Object>();

        GeneralUtils.locationUtils.startLocationUpdates();

        params.put("fbID", checkInputIsEmpty(fbID));
        // fbToken comes from the stored Facebook session and is empty when none is stored.
        params.put("fbToken", checkInputIsEmpty(AppSession.getFBSession(context)));
        params.put("email", checkInputIsEmpty(email));
        params.put("password", checkInputIsEmpty(password));
        params.put("platform", "android");
        params.put("deviceOSVersion", ApiConfig.SYSTEM_VERSION);
        params.put("appVersion", ApiConfig.APP_VERSION);
        params.put("remarks", "");
        params.put("language", AppSession.getAppLanguage(context).toString());
        params.put("pushToken", AppSession.getGCMRegistrationId(context));
        params.put("UUID", Installation.id(context));

        Location location = GeneralUtils.locationUtils.getCurrentLocation();
        if (location != null) {
            params.put("latitude", String.valueOf(location.getLatitude()));
            params.put("longitude", String.valueOf(location.getLongitude()));
        }

        GeneralUtils.locationUtils.stopLocationUpdates();

        onPrepareProgressDialog(notificationType);
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                onApiCallStart(notificationType, params);
                try {
                    HttpResponse httpResponse = HttpConnectionHelper.getHttpPostResponse(apiUrl,
                            params);
                    if (httpResponse != null) {
                        JSONObject json = HttpConnectionHelper
                                .getJSONFromHttpResponse(httpResponse);
                        if (json != null) {
                            if (isApiSuccess(json)) {
                                try {
                                    JSONObject items = json.getJSONObject("items");
                                    token = items.getString("token");
                                    AppSession.sharedInstance().userInfo().token = token;

                                    JSONObject userInfo = items.getJSONObject("user");
                                    AppSession.sharedInstance().userInfo().memberId = userInfo
                                            .getString("MemberId");
                                    AppSession.sharedInstance().userInfo().profile = getMemberInfo(userInfo);

                                    onApiCallSuccess(notificationType, token, params);
                                    return;

                                } catch (JSONException e) {
                                    throw e;
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    handleNetworkError(e);
                }
                onApiCallFail(notificationType, null, params);
            }
        });
    }

    public void logout(Context context, String token) {
        // Posts the given token to logout, with no progress dialog. Local session teardown in
        // handleLogout runs only after the server accepts, so a failed request leaves the local
        // session as it was.
        final ApiNotification notificationType = ApiNotification.ApiLogoutResponse;
        final String apiUrl = String.format("%slogout", AppSession.getApiDomain(context));
        final Map<String, Object> params = new HashMap<String, Object>();
        params.put("token", token);
        params.put("platform", "android");
        params.put("deviceOSVersion", ApiConfig.SYSTEM_VERSION);
        params.put("appVersion", ApiConfig.APP_VERSION);

        executorService.submit(new Runnable() {
            @Override
            public void run() {
                onApiCallStart(notificationType, params);
                try {
                    HttpResponse httpResponse = HttpConnectionHelper.getHttpPostResponse(apiUrl,
                            params);
                    if (httpResponse != null) {
                        JSONObject json = HttpConnectionHelper
                                .getJSONFromHttpResponse(httpResponse);
                        if (json != null) {
                            if (isApiSuccess(json)) {
                                // The session is cleared before listeners hear of success, so
                                // their handlers already see the logged-out state.
                                handleLogout();
                                onApiCallSuccess(notificationType, json, params);
                                return;
                            }
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    handleNetworkError(e);
                }
                onApiCallFail(notificationType, null, params);
            }
        });
    }

    public void updateLanguage(Context context, AppSession.SupportedLanguage language) {
        // Sends the chosen language with the token field. On success the language value itself is
        // the object passed to listeners.
        final ApiNotification notificationType = ApiNotification.ApiUpdateLanguageResponse;
        final String apiUrl = String.format("%supdateMemberLang", AppSession.getApiDomain(context));
        final Map<String, Object> params = new HashMap<String, Object>();

        params.put("lang", language.toString());
        params.put("token", token);
        params.put("platform", "android");
        params.put("deviceOSVersion", ApiConfig.SYSTEM_VERSION);
        params.put("appVersion", ApiConfig.APP_VERSION);

        onPrepareProgressDialog(notificationType);
        // Without a token the call fails at once on the caller's thread. No request is made and
        // onApiCallStart is never sent, so listeners get a failure with no preceding start.
        if (TextUtils.isEmpty(token)) {
            onApiCallFail(notificationType, null, params);
        } else {
            executorService.execute(new Runnable() {
                @Override
                public void run() {
                    onApiCallStart(notificationType, params);
                    try {
                        HttpResponse httpResponse = HttpConnectionHelper.getHttpPostResponse(apiUrl,
                                params);
                        if (httpResponse != null) {
                            JSONObject json = HttpConnectionHelper.getJSONFromHttpResponse(httpResponse);
                            if (json != null) {
                                if (isApiSuccess(json)) {
                                    // Listeners get back the language they asked for; nothing is
                                    // read from the reply body.
                                    onApiCallSuccess(notificationType, language, params);
                                    return;
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        handleNetworkError(e);
                    }
                    onApiCallFail(notificationType, null, params);
                }
            });
        }
    }

    /**
     * The caller picks the notification type. Only ApiGetLookIndexResponse makes
     * internal_getWallPost cache pages and extend them under the filter key; any other type
     * returns just the single page.
     */
    public void getLookIndex(Context context, ApiNotification notificationType, String filter,
                             String page, String offset) {
        final String apiUrl = String.format("%sgetLookIndex", AppSession.getApiDomain(context));
        final Map<String, Object> params = new HashMap<String, Object>();

        params.put("filter", checkInputIsEmpty(filter));
        params.put("token", checkInputIsEmpty(token));
        params.put("page", checkInputIsEmpty(page));
        // For the look-index type, page must be a decimal integer because internal_getWallPost
        // parses it. An empty or non-numeric page throws there, and the call fails.
        params.put("offset", checkInputIsEmpty(offset));
        params.put("platform", "android");
        params.put("deviceOSVersion", ApiConfig.SYSTEM_VERSION);
        params.put("appVersion", ApiConfig.APP_VERSION);

        internal_getWallPost(notificationType, apiUrl, params);
    }

    /**
     * Loads a list of looks; look index results are also cached per filter.
     */
    private void internal_getWallPost(final ApiNotification notificationType, final String apiUrl,
                                      final Map<String, Object> params) {

        // Shared by getLookIndex, getUserLook, getUserTickedLook and getRelatedLooks. The success
        // object is a map holding total (a string, default 0) and list (an ArrayList of PostItem).
        onPrepareProgressDialog(notificationType);
        executorService.execute(new Runnable() {

            @Override
            public void run() {
                onApiCallStart(notificationType, params);
                try {
                    HttpResponse httpResponse = HttpConnectionHelper.getHttpPostResponse(apiUrl, params);
                    if (httpResponse != null) {
                        JSONObject json = HttpConnectionHelper
                                .getJSONFromHttpResponse(httpResponse);
                        if (json != null) {
                            if (isApiSuccess(json)) {

                                ArrayList<PostItem> wallPosts;

                                // Paging for the look index: a page below 2 starts a new list, and
                                // any later page copies the cached list and appends to the copy.
                                // Example: with 20 posts cached and a page 3 reply of 10,
                                // listeners get 30 posts and the cache then holds that 30-item
                                // list.
                                if (notificationType == ApiNotification.ApiGetLookIndexResponse) {
                                    String type = (String) params.get("filter");
                                    // Integer.parseInt throws on an empty or non-numeric page. The
                                    // exception reaches the outer catch, and the call fails.
                                    int pageNumber = Integer.parseInt((String) params.get("page"));

                                    synchronized (discoverPostsByCat) {
                                        // Only the lookup is done under the lock. The next lines
                                        // always build a new list, so appends never change a
                                        // cached list in place.
                                        wallPosts = discoverPostsByCat.get(type);
                                    }
                                    if (wallPosts != null) {
                                        if (pageNumber < 2) {
                                            wallPosts = new ArrayList<PostItem>();
                                        } else {
                                            wallPosts = new ArrayList<PostItem>(wallPosts);
                                        }
                                    } else {
                                        wallPosts = new ArrayList<PostItem>();
                                    }
                                } else {
                                    wallPosts = new ArrayList<PostItem>();
                                }

                                try {
                                    String total = json.optString("total", "0");

                                    JSONArray items = json.getJSONArray("items");
                                    // getPostItem does not throw JSONException for missing fields,
                                    // so one sparse look does not drop the page. A non-object
                                    // entry in items still aborts the whole call.
                                    for (int index = 0; index < items.length(); ++index) {
                                        JSONObject look = items.getJSONObject(index);
                                        wallPosts.add(getPostItem(look));
                                    }

                                    if (notificationType == ApiNotification.ApiGetLookIndexResponse) {
                                        String type = (String) params.get("filter");
                                        synchronized (discoverPostsByCat) {
                                            // The same list object is both cached and handed to
                                            // listeners, so a listener that modifies it also
                                            // changes the cache.
                                            discoverPostsByCat.put(type, wallPosts);
                                        }
                                    }

                                    HashMap<String, Object> data = new HashMap<String, Object>();
                                    data.put("total", total);
                                    data.put("list", wallPosts);

                                    onApiCallSuccess(notificationType, data, params);
                                    return;

                                } catch (JSONException e) {
                                    throw e;
                                }
                            }
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    handleNetworkError(e);
                }
                onApiCallFail(notificationType, null, params);
            }
        });
    }

    /**
     * Fetches one look with its tags, tickers and neighbour ids; listType is sent to the server as
     * filter.
     */
    public void getLookDetail(ApiNotification notificationType, Context context, String lookID,
                              String listType) {

        final String apiUrl = String.format("%sgetLookDetail", AppSession.getApiDomain(context));
        final Map<String, Object> params = new HashMap<String, Object>();

        params.put("theLookId", checkInputIsEmpty(lookID));
        params.put("filter", checkInputIsEmpty(listType));
        params.put("token", checkInputIsEmpty(token));
        params.put("platform", "android");
        params.put("deviceOSVersion", ApiConfig.SYSTEM_VERSION);
        params.put("appVersion", ApiConfig.APP_VERSION);

        internal_getLookDetail(notificationType, apiUrl, params);
    }

    /**
     * Same request as the overload above, with a search keyword added.
     */
    public void getLookDetail(ApiNotification notificationType, Context context, String lookID,
                              String listType, String keyword) {

        final String apiUrl = String.format("%sgetLookDetail", AppSession.getApiDomain(context));
        final Map<String, Object> params = new HashMap<String, Object>();

        params.put("theLookId", checkInputIsEmpty(lookID));
        params.put("filter", checkInputIsEmpty(listType));
        params.put("keyword", checkInputIsEmpty(keyword));
        params.put("token", checkInputIsEmpty(token));
        params.put("platform", "android");
        params.put("deviceOSVersion", ApiConfig.SYSTEM_VERSION);
        params.put("appVersion", ApiConfig.APP_VERSION);

        internal_getLookDetail(notificationType, apiUrl, params);
    }

    /**
     * The success object is a PostItem whose PostDetail carries the tag and ticker lists. Previous
     * and next look ids are set only when the reply includes them.
     */
    public void internal_getLookDetail(final ApiNotification notificationType,
                                       final String apiUrl, final Map<String, Object> params) {
        onPrepareProgressDialog(notificationType);
        executorService.execute(new Runnable() {

            @Override
            public void run() {
                onApiCallStart(notificationType, params);
                try {
                    HttpResponse httpResponse = HttpConnectionHelper.getHttpPostResponse(apiUrl,
                            params);
                    if (httpResponse != null) {
                        JSONObject json = HttpConnectionHelper
                                .getJSONFromHttpResponse(httpResponse);
                        if (json != null) {
                            if (isApiSuccess(json)) {
                                try {
                                    // get Tag List
                                    JSONObject items = json.getJSONObject("items");
                                    // items.tags and items.looktickers must be arrays and
                                    // items.lookinfo an object. If any of them is missing,
                                    // getJSONArray or getJSONObject throws and the whole call
                                    // fails.
                                    JSONArray tags = items.getJSONArray("tags");
                                    ArrayList<TagItem> tagList = new ArrayList<TagItem>();

                                    TagItem tagItem;
                                    for (int index = 0; index < tags.length(); ++index) {
                                        // Each tag has its own try, so a tag that lacks a required
                                        // key is logged and skipped while the rest load. Number
                                        // parsing errors are not JSONException and abort the whole
                                        // call instead.
                                        try {
                                            JSONObject tag = tags.getJSONObject(index);
                                            tagItem = new TagItem();

                                            // Positions arrive as strings and are parsed with
                                            // Float.valueOf.
                                            float x = Float.valueOf(tag.getString("PosX"));
                                            float y = Float.valueOf(tag.getString("PosY"));
                                            tagItem.setTagPoint(new Point(x, y));

                                            Orientation orientation;
                                            // Only the exact string right maps to Right_To_Left;
                                            // anything else, including left, becomes
                                            // Left_To_Right. getTagsArrString writes the same two
                                            // strings back.
                                            if (tag.getString("Dir").equals("right")) {
                                                orientation = Orientation.Right_To_Left;
                                            } else {
                                                orientation = Orientation.Left_To_Right;
                                            }
                                            tagItem.setTagOrientation(orientation);

                                            String itemId = tag.getString("TheLookItemMasterId");
                                            // An empty id is stored as -1; a non-empty one must
                                            // parse as an integer.
                                            tagItem.setItemId(TextUtils.isEmpty(itemId) ? -1
                                                    : Integer.valueOf(itemId));

                                            tagItem.setItemName(tag.getString("ItemName"));
                                            tagItem.setItemGroupName(tag.getString("Group"));

                                            String brandId = tag.getString("BrandMasterId");
                                            tagItem.setBrandId(TextUtils.isEmpty(brandId) ? -1
                                                    : Integer.valueOf(brandId));

                                            tagItem.setBrandName(tag.getString("BrandName"));
                                            tagItem.setColorCode(tag.getString("Color"));
                                            // ParentFont is optional and defaults to an empty
                                            // string.
                                            tagItem.setIconFont(tag.optString("ParentFont", ""));

                                            String link = tag.getString("TheLookItemLink");
                                            link = TextUtils.isEmpty(link) ? "" : link;
                                            tagItem.setItemLink(link);

                                            tagList.add(tagItem);

                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    // get Ticker List
                                    JSONArray lookTickers = items.getJSONArray("looktickers");
                                    ArrayList<TickerItem> tickerItems = new ArrayList<TickerItem>();

                                    TickerItem tickerItem;
                                    for (int index = 0; index < lookTickers.length(); ++index) {
                                        // Each ticker has its own try and follows the same
                                        // skip-on-error rule as the tags.
                                        try {
                                            JSONObject ticker = lookTickers.getJSONObject(index);
                                            tickerItem = new TickerItem();
                                            tickerItem.setUserName(ticker.getString("Username"));
                                            tickerItem.setDisplayName(ticker
                                                    .getString("DisplayName"));
                                            tickerItem.setMemberId(ticker.getString("MemberId"));
                                            tickerItem.setSex(ticker.getString("Sex"));
                                            tickerItem.setProfilePath(
                                                    GeneralUtils.stringByTrimmingSpaceCharacter(
                                                            ticker.getString("ProfilePath")));

                                            tickerItems.add(tickerItem);

                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    // get other info
                                    JSONObject lookinfo = items.getJSONObject("lookinfo");
                                    // lookinfo is parsed with the same builder as list items, and
                                    // the tag and ticker lists are then attached to its detail.
                                    PostItem postItem = getPostItem(lookinfo);
                                    PostDetail postDetail = postItem.getPostDetail();
                                    postDetail.setTagsList(tagList);
                                    postDetail.setTickersList(tickerItems);

                                    // prevLook and nextLook are each optional. A present object
                                    // without TheLookId gives an empty id.
                                    if (items.has("prevLook")) {
                                        JSONObject prevLook = items.getJSONObject("prevLook");
                                        String prevLookId = prevLook.optString("TheLookId");
                                        postItem.setPrevLookId(prevLookId);
                                    }

                                    if (items.has("nextLook")) {
                                        JSONObject nextLook = items.getJSONObject("nextLook");
                                        String nextLookId = nextLook.optString("TheLookId");
                                        postItem.setNextLookId(nextLookId);
                                    }

                                    onApiCallSuccess(notificationType, postItem, params);
                                    return;

                                } catch (JSONException e) {
                                    throw e;
                                }
                            }
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    handleNetworkError(e);
                }
                onApiCallFail(notificationType, null, params);
            }
        });
    }

    /**
     * Loads one member's looks through internal_getWallPost. Its type is not the look-index type,
     * so pages are neither cached nor merged.
     */
    public void getUserLook(Context context, String memberId, String page, String offset) {
        final ApiNotification notificationType = ApiNotification.ApiGetUserLooksResponse;
        final String apiUrl = String.format("%sgetUserLook", AppSession.getApiDomain(context));
        final Map<String, Object> params = new HashMap<String, Object>();

        params.put("token", checkInputIsEmpty(token));
        params.put("memberId", checkInputIsEmpty(memberId));
        params.put("page", checkInputIsEmpty(page));
        params.put("offset", checkInputIsEmpty(offset));
        params.put("platform", "android");
        params.put("deviceOSVersion", ApiConfig.SYSTEM_VERSION);
        params.put("appVersion", ApiConfig.APP_VERSION);

        internal_getWallPost(notificationType, apiUrl, params);
    }

    /**
     * Same as getUserLook but for the looks the member has ticked, also uncached.
     */
    public void getUserTickedLook(Context context, String memberId, String page, String offset) {
        final ApiNotification notificationType = ApiNotification.ApiGetTickedLooksResponse;
        final String apiUrl = String.format("%sgetUserTickedLook", AppSession.getApiDomain(context));
        final Map<String, Object> params = new HashMap<String, Object>();

        params.put("token", checkInputIsEmpty(token));
        params.put("memberId", checkInputIsEmpty(memberId));
        params.put("page", checkInputIsEmpty(page));
        params.put("offset", checkInputIsEmpty(offset));
        params.put("platform", "android");
        params.put("deviceOSVersion", ApiConfig.SYSTEM_VERSION);
        params.put("appVersion", ApiConfig.APP_VERSION);

        internal_getWallPost(notificationType, apiUrl, params);
    }

    /**
     * Builds a PostItem from a look object using opt getters, so absent keys give empty strings
     * and empty counts give 0.
     */
    private PostItem getPostItem(JSONObject look) {
        PostItem postItem = new PostItem();
        PostDetail postDetail = new PostDetail();

        try {
            postItem.setLookId(look.optString("TheLookId"));
            postItem.setMemberId(look.optString("MemberId"));
            postItem.setUserName(look.optString("Username"));
            postItem.setDisplayName(look.optString("DisplayName"));
            postItem.setUserThumbnailPath(GeneralUtils.stringByTrimmingSpaceCharacter(
                    look.optString("ProfilePath")));
            postItem.setSex(look.optString("Sex"));
            postItem.setPostThumbnailPath(GeneralUtils.stringByTrimmingSpaceCharacter(
                    look.optString("ImagePath")));

            // Empty descriptions and the literal text NULL are both stored as empty text.
            String description = look.optString("Description");
            postDetail.setDescription(
                    (TextUtils.isEmpty(description) || description.equals("NULL")) ? ""
                            : look.getString("Description"));
            // Ticked is read only when present. A value getBoolean cannot read throws into the
            // catch below, which returns the item filled only up to that point.
            if (look.has("Ticked")) {
                postDetail.setTicked(look.getBoolean("Ticked"));
            }
            postItem.setPostDetail(postDetail);

            String noOfView = look.optString("NoOfView");
            // Integer.valueOf throws NumberFormatException for non-numeric counts. That exception
            // is not caught here and propagates to the request task's catch-all.
            postItem.setViewCount(TextUtils.isEmpty(noOfView) ? 0 : Integer.valueOf(noOfView));

            String noOfTick = look.optString("NoOfTick");
            postItem.setTickCount(TextUtils.isEmpty(noOfTick) ? 0 : Integer.valueOf(noOfTick));

            String noOfComment = look.optString("NoOfComment");
            postItem.setCommentCount(
                    TextUtils.isEmpty(noOfComment) ? 0 : Integer.valueOf(noOfComment));

            postItem.setUpdateTime(look.optString("CreateDate"));
            postItem.setAllowDelete(look.optBoolean("allowDelete", false));

            return postItem;

        } catch (JSONException e) {
            // Any JSONException leaves the fields set so far and returns the partial item.
            e.printStackTrace();
        }
        return postItem;
    }

    public void getLookComment(Context context, String lookID, String page, String offset) {
        // Loads a page of comments for a look. The success object is a CommentListItem holding the
        // total and the parsed comments.
        final ApiNotification notificationType = ApiNotification.ApiGetLookCommentResponse;
        final String apiUrl = String.format("%sgetLookComment", AppSession.getApiDomain(context));
        final Map<String, Object> params = new HashMap<String, Object>();

        params.put("token", checkInputIsEmpty(token));
        params.put("theLookId", checkInputIsEmpty(lookID));
        params.put("page", checkInputIsEmpty(page));
        params.put("offset", checkInputIsEmpty(offset));
        params.put("platform", "android");
        params.put("deviceOSVersion", ApiConfig.SYSTEM_VERSION);
        params.put("appVersion", ApiConfig.APP_VERSION);

        onPrepareProgressDialog(notificationType);
        executorService.execute(new Runnable() {

            @Override
            public void run() {
                onApiCallStart(notificationType, params);
                try {
                    HttpResponse httpResponse = HttpConnectionHelper.getHttpPostResponse(apiUrl,
                            params);
                    if (httpResponse != null) {
                        JSONObject json = HttpConnectionHelper
                                .getJSONFromHttpResponse(httpResponse);
                        if (json != null) {
                            if (isApiSuccess(json)) {
                                try {
                                    JSONArray items = json.getJSONArray("items");

                                    // total defaults to 0 when absent. A non-numeric total makes
                                    // Integer.valueOf throw, and the call fails.
                                    String totalComment = json.has("total") ? json.getString("total")
                                            : "0";

                                    CommentListItem commentListItem = new CommentListItem();
                                    commentListItem.setTotalComment(Integer.valueOf(totalComment));

                                    ArrayList<CommentItem> commentList = new ArrayList<CommentItem>();
                                    for (int index = 0; index < items.length(); ++index) {
                                        // Each comment has its own try so one bad entry is
                                        // skipped; getCommentItem itself already swallows field
                                        // errors.
                                        try {
                                            JSONObject comment = items.getJSONObject(index);
                                            commentList.add(getCommentItem(comment));

                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    commentListItem.setCommentList(commentList);
                                    onApiCallSuccess(notificationType, commentListItem, params);
                                    return;

                                } catch (JSONException e) {
                                    throw e;
                                }
                            }
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    handleNetworkError(e);
                }
                onApiCallFail(notificationType, null, params);
            }
        });
    }

    public void addComment(Context context, String lookID, String token, String comment) {
        // Posts a new comment. The reply's items object is parsed into the CommentItem passed to
        // listeners.
        final ApiNotification notificationType = ApiNotification.ApiAddCommentResponse;
        final String apiUrl = String.format("%saddComment", AppSession.getApiDomain(context));
        final Map<String, Object> params = new HashMap<String, Object>();

        params.put("theLookId", checkInputIsEmpty(lookID));
        // This call uses its own token argument, not the shared field.
        params.put("token", checkInputIsEmpty(token));
        params.put("comment", checkInputIsEmpty(comment));
        params.put("platform", "android");
        params.put("deviceOSVersion", ApiConfig.SYSTEM_VERSION);
        params.put("appVersion", ApiConfig.APP_VERSION);

        onPrepareProgressDialog(notificationType);
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                onApiCallStart(notificationType, params);
                try {
                    HttpResponse httpResponse = HttpConnectionHelper.getHttpPostResponse(apiUrl,
                            params);
                    if (httpResponse != null) {
                        JSONObject json = HttpConnectionHelper
                                .getJSONFromHttpResponse(httpResponse);
                        if (json != null) {
                            if (isApiSuccess(json)) {
                                try {
                                    JSONObject items = json.getJSONObject("items");

                                    CommentItem commentItem = getCommentItem(items);
                                    onApiCallSuccess(notificationType, commentItem, params);
                                    return;

                                } catch (JSONException e) {
                                    throw e;
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    handleNetworkError(e);
                }
                onApiCallFail(notificationType, null, params);
            }
        });
    }

    /**
     * Builds a comment from opt getters. The only lookup that can throw, getInt on allowDelete, is
     * caught, and the item is then returned as filled so far.
     */
    private CommentItem getCommentItem(JSONObject comment) {
        CommentItem commentItem = new CommentItem();

        try {
            commentItem.setCommentId(comment.optString("TheLookCommentId"));
            commentItem.setMemberId(comment.optString("MemberId"));
            commentItem.setUserName(comment.optString("Username"));
            commentItem.setDisplayName(comment.optString("DisplayName"));
            commentItem.setThumbnailUrl(GeneralUtils.stringByTrimmingSpaceCharacter(
                    comment.optString("ProfilePath")));
            commentItem.setMessage(comment.optString("Message"));
            commentItem.setCreateDate(comment.optString("CreateDate"));

            // allowDelete is read as an int: 1 means deletable, and any other or absent value
            // means not. The edit panel starts hidden for every parsed comment.
            int allowDeleteInt = (comment.has("allowDelete")) ? comment.getInt("allowDelete") : 0;
            commentItem.setAllowDelete(allowDeleteInt == 1 ? true : false);
            commentItem.setEditPanelShown(false);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return commentItem;
    }

    public void deleteComment(Context context, String lookCommentID, String token) {
        // Deletes a comment by id. Success carries an empty string, and the comment id stays
        // available to listeners in apiParams under theLookCommentId.
        final ApiNotification notificationType = ApiNotification.ApiDeleteCommentResponse;
        final String apiUrl = String.format("%sdelLookComment", AppSession.getApiDomain(context));
        final Map<String, Object> params = new HashMap<String, Object>();

        params.put("theLookCommentId", checkInputIsEmpty(lookCommentID));
        params.put("token", checkInputIsEmpty(token));
        params.put("platform", "android");
        params.put("deviceOSVersion", ApiConfig.SYSTEM_VERSION);
        params.put("appVersion", ApiConfig.APP_VERSION);

        onPrepareProgressDialog(notificationType);
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                onApiCallStart(notificationType, params);
                try {
                    HttpResponse httpResponse = HttpConnectionHelper.getHttpPostResponse(apiUrl,
                            params);
                    if (httpResponse != null) {
                        JSONObject json = HttpConnectionHelper
                                .getJSONFromHttpResponse(httpResponse);
                        if (json != null) {
                            if (isApiSuccess(json)) {
                                // An empty string rather than null, so listeners can tell a
                                // success object apart from the null passed on failure.
                                onApiCallSuccess(notificationType, "", params);
                                return;
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    handleNetworkError(e);
                }
                onApiCallFail(notificationType, null, params);
            }
        });
    }

    public void reportSpamComment(Context context, String lookCommentID, String token) {
        final ApiNotification notificationType = ApiNotification.ApiReportSpamCommentResponse;
        // The URL comes from a format string in ApiConfig, filled with the API domain, unlike the
        // inline endpoint names elsewhere. The request and reply handling match deleteComment.
        final String apiUrl = String.format(ApiConfig.API_REPORT_SPAM_COMMENT, AppSession.getApiDomain(context));
        final Map<String, Object> params = new HashMap<String, Object>();

        params.put("theLookCommentId", checkInputIsEmpty(lookCommentID));
        params.put("token", checkInputIsEmpty(token));
        params.put("platform", "android");
        params.put("deviceOSVersion", ApiConfig.SYSTEM_VERSION);
        params.put("appVersion", ApiConfig.APP_VERSION);

        onPrepareProgressDialog(notificationType);
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                onApiCallStart(notificationType, params);
                try {
                    HttpResponse httpResponse = HttpConnectionHelper.getHttpPostResponse(apiUrl,
                            params);
                    if (httpResponse != null) {
                        JSONObject json = HttpConnectionHelper
                                .getJSONFromHttpResponse(httpResponse);
                        if (json != null) {
                            if (isApiSuccess(json)) {
                                onApiCallSuccess(notificationType, "", params);
                                return;
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    handleNetworkError(e);
                }
                onApiCallFail(notificationType, null, params);
            }
        });
    }

    public void tickLook(Context context, String token, String lookID, String action) {
        // action is passed through unchanged. The reply's items gives the resulting state as a
        // number string, where 1 means ticked.
        final ApiNotification notificationType = ApiNotification.ApiTickLookResponse;
        final String apiUrl = String.format("%stickLook", AppSession.getApiDomain(context));
        final Map<String, Object> params = new HashMap<String, Object>();

        params.put("token", checkInputIsEmpty(token));
        params.put("theLookId", checkInputIsEmpty(lookID));
        params.put("action", checkInputIsEmpty(action));
        params.put("platform", "android");
        params.put("deviceOSVersion", ApiConfig.SYSTEM_VERSION);
        params.put("appVersion", ApiConfig.APP_VERSION);

        onPrepareProgressDialog(notificationType);
        executorService.execute(new Runnable() {

            @Override
            public void run() {
                onApiCallStart(notificationType, params);
                try {
                    HttpResponse httpResponse = HttpConnectionHelper.getHttpPostResponse(apiUrl,
                            params);
                    if (httpResponse != null) {
                        JSONObject json = HttpConnectionHelper
                                .getJSONFromHttpResponse(httpResponse);
                        if (json != null) {
                            if (isApiSuccess(json)) {
                                try {
                                    // An absent items counts as not ticked, and a non-numeric
                                    // value throws so the call fails. Example: items "1" gives
                                    // true and "0" gives false.
                                    int tickInt = (json.has("items"))
                                            ? Integer.valueOf(json.getString("items")) : 0;
                                    boolean isTicked = tickInt == 1 ? true : false;

                                    onApiCallSuccess(notificationType, isTicked, params);
                                    return;

                                } catch (JSONException e) {
                                    throw e;
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    handleNetworkError(e);
                }
                onApiCallFail(notificationType, null, params);
            }
        });
    }

    public void deleteLook(Context context, String token, String lookId) {
        // Deletes a look. The success object is an empty string, and the look id is in apiParams
        // under theLookId.
        final ApiNotification notificationType = ApiNotification.ApiDeleteLookResponse;
        final String apiUrl = String.format("%sdelLook", AppSession.getApiDomain(context));
        final Map<String, Object> params = new HashMap<String, Object>();

        params.put("token", checkInputIsEmpty(token));
        params.put("theLookId", checkInputIsEmpty(lookId));
        params.put("platform", "android");
        params.put("deviceOSVersion", ApiConfig.SYSTEM_VERSION);
        params.put("appVersion", ApiConfig.APP_VERSION);

        onPrepareProgressDialog(notificationType);
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                onApiCallStart(notificationType, params);
                try {
                    HttpResponse httpResponse = HttpConnectionHelper.getHttpPostResponse(apiUrl,
                            params);
                    if (httpResponse != null) {
                        JSONObject json = HttpConnectionHelper
                                .getJSONFromHttpResponse(httpResponse);
                        if (json != null) {
                            if (isApiSuccess(json)) {
                                onApiCallSuccess(notificationType, "", params);
                                return;
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    handleNetworkError(e);
                }
                onApiCallFail(notificationType, null, params);
            }
        });
    }

    public void uploadLook(Context context, String token, byte[] imageData, String description,
                           String tags, String sex, UploadStatusCallBack callback) {
        // Uploads the image bytes as a multipart part named image, with description and tags. The
        // reply is read from a raw stream rather than an HttpResponse.
        final ApiNotification notificationType = ApiNotification.ApiUploadLookResponse;
        final String apiUrl = String.format("%suploadLook", AppSession.getApiDomain(context));
        final Map<String, Object> params = new HashMap<String, Object>();

        params.put("token", checkInputIsEmpty(token));
        params.put("platform", "android");
        params.put("deviceOSVersion", ApiConfig.SYSTEM_VERSION);
        params.put("appVersion", ApiConfig.APP_VERSION);
        params.put("description", checkInputIsEmpty(description));
        params.put("tags", checkInputIsEmpty(tags));
        // sex is added only when non-empty, so the key is absent rather than blank otherwise.
        if (!TextUtils.isEmpty(sex)) {
            params.put("sex", sex);
        }

        onPrepareProgressDialog(notificationType);
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                onApiCallStart(notificationType, params);
                // Notifies the caller every 30 seconds while the upload is still running
                Thread countDownThread = new Thread() {
                    @Override
                    public void run() {
                        try {
                            // Loops until interrupted: the interrupt lands during sleep and raises
                            // InterruptedException, which the catch below turns into the thread's
                            // exit. The first reminder comes 30 seconds after the thread starts.
                            do {
                                Thread.sleep(30000);
                                callback.showToast();

                                Log.e("!!!!!!!!!!!!", " 1 min 1 min 1 min 1 min 1 min 1 min 1 min");
                            } while (true);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                };
                // Started before the blocking upload, so reminders fire while the upload runs.
                countDownThread.start();
                try {
                    InputStream is = HttpConnectionHelper.postMultipartImageRequest(apiUrl, params,
                            "image", imageData);
                    // A null stream or unparseable JSON falls through to the interrupt and the
                    // failure report at the end.
                    if (is != null) {
                        JSONObject json = HttpConnectionHelper.getJSONFromInputStream(is);
                        if (json != null) {
                            if (isApiSuccess(json)) {
                                onApiCallSuccess(notificationType, "", params);
                                // Each exit path interrupts the reminder thread; the isAlive check
                                // only skips the call once the thread has already ended.
                                if (countDownThread.isAlive())
                                    countDownThread.interrupt();
                                return;
                            } else {
                                onApiCallFail(notificationType, null, params);
                                if (countDownThread.isAlive())
                                    countDownThread.interrupt();
                                return;
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    handleNetworkError(e);
                    if (countDownThread.isAlive())
                        countDownThread.interrupt();
                }
                if (countDownThread.isAlive())
                    countDownThread.interrupt();
                onApiCallFail(notificationType, null, params);
            }
        });
    }

    /**
     * showToast is called from the reminder thread, not the UI thread, once every 30 seconds while
     * an upload is pending.
     */
    public interface UploadStatusCallBack {
        public void showToast();
    }

    /**
     * Serialises tags into the JSON array text that uploadLook sends as tags, converting on-screen
     * points back to image coordinates by dividing by scale. Returns an empty string for a null or
     * empty list, and a tag whose JSON building fails is left out.
     */
    public String getTagsArrString(Context context, int imageWidth, int imageHeight,
                                   ArrayList<TagItem> tagItems, float scale) {
        String tagStr = "";
        if (tagItems != null && tagItems.size() > 0) {
            JSONArray tagsArr = new JSONArray();
            for (TagItem tag : tagItems) {
                try {
                    JSONObject tagObj = new JSONObject();
                    Point point = tag.getTagPoint();
                    Orientation orientation = tag.getTagOrientation();
                    // A fixed tag height of 30 dip, converted to pixels.
                    int tagHeight = GeneralUtils
                            .convertDipToPixels(30.0F);
                    // The Y position is shifted by half of the tag height.
                    float x = (float) point.x / scale;
                    // Example: if 30 dip is 60 px, scale is 2 and the point is (100, 200), then x
                    // = 100 / 2 = 50 and y = (200 + 30) / 2 = 115.
                    float y = ((point.y + (float) tagHeight / 2)) / scale;

                    // Right-to-left tags are shifted by the width of the brand text
                    if (orientation == Orientation.Right_To_Left) {
                        // A TagView is built here only to measure the brand text with the paint
                        // that view uses.
                        TagView tagView = new TagView(context, orientation, tag);
                        Rect bounds = new Rect();
                        Paint textPaint = tagView.getTextView().getPaint();
                        textPaint.getTextBounds(tagView.getBrandName(), 0,
                                tagView.getBrandName().length(), bounds);

                        int margin = GeneralUtils.convertDipToPixels(10);
                        // The text width is divided by scale and the margin is added in pixels as
                        // it is. Example: 80 px of text, scale 2 and a 20 px margin give x += 80 /
                        // 2 + 20 = 60.
                        float tagWidth = bounds.width() / scale + margin;
                        x += tagWidth;
                    }

                    tagObj.put("x", Float.toString(x));
                    tagObj.put("y", Float.toString(y));
                    // The image size is sent with each tag, alongside the image-space coordinates.
                    tagObj.put("img_width", imageWidth);
                    tagObj.put("img_height", imageHeight);
                    tagObj.put("type", tag.getItemId());
                    // dir uses the same right and left strings that internal_getLookDetail reads
                    // back.
                    tagObj.put("dir",
                            orientation == Orientation.Right_To_Left ? "right" : "left");
                    tagObj.put("brand", tag.getBrandName());
                    tagObj.put("color", tag.getColorCode());
                    tagObj.put("url", tag.getItemLink());

                    tagsArr.put(tagObj);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // JSONArray.toString gives compact JSON text, the form sent as the tags field.
            tagStr = tagsArr.toString();
        }
        return tagStr;
    }

    public void getRelatedLooks(Context context, String memberId, String page, String offset,
                                String excludeTheLookId) {
        // Related looks for a member, leaving out excludeTheLookId. It is sent without a token,
        // and its pages are not cached.
        final ApiNotification notificationType = ApiNotification.ApiGetRelatedLooksResponse;
        final String apiUrl = String.format("%sgetRelatedLook", AppSession.getApiDomain(context));
        final Map<String, Object> params = new HashMap<String, Object>();

        params.put("memberId", checkInputIsEmpty(memberId));
        params.put("page", checkInputIsEmpty(page));
        params.put("offset", checkInputIsEmpty(offset));
        params.put("excludeTheLookId", checkInputIsEmpty(excludeTheLookId));
        params.put("platform", "android");
        params.put("deviceOSVersion", ApiConfig.SYSTEM_VERSION);
        params.put("appVersion", ApiConfig.APP_VERSION);

        internal_getWallPost(notificationType, apiUrl, params);
    }

    public void getHighLightIndex(Context context) {
        // Loads the highlight screen in one request. The success object is a HighLightData filled
        // from six sections of the reply.
        final ApiNotification notificationType = ApiNotification.ApiGetHighLightIndexResponse;
        final String apiUrl = String.format("%sgetHighLightIndex", AppSession.getApiDomain(context));
        final Map<String, Object> params = new HashMap<String, Object>();
        params.put("platform", "android");
        params.put("deviceOSVersion", ApiConfig.SYSTEM_VERSION);
        params.put("appVersion", ApiConfig.APP_VERSION);

        onPrepareProgressDialog(notificationType);
        executorService.execute(new Runnable() {

            @Override
            public void run() {
                onApiCallStart(notificationType, params);
                try {
                    HttpResponse httpResponse = HttpConnectionHelper.getHttpPostResponse(apiUrl,
                            params);
                    if (httpResponse != null) {
                        JSONObject json = HttpConnectionHelper
                                .getJSONFromHttpResponse(httpResponse);
                        if (json != null) {
                            if (isApiSuccess(json)) {
                                try {
                                    HighLightData hlData = new HighLightData();

                                    // Get Article list
                                    ArrayList<ArticleDetail> articleList = new ArrayList<ArticleDetail>();
                                    // Each section object must exist, or getJSONObject throws and
                                    // the whole call fails. A section without items still sets an
                                    // empty list with a total of 0.
                                    JSONObject articleIndex = json.getJSONObject("articleIndex");
                                    int totalArticle = 0;
                                    int totalPage = 0;
                                    if (articleIndex.has("items")) {
                                        JSONArray articleItem = articleIndex.getJSONArray("items");
                                        // Once items is present, totalArticle and totalPage are
                                        // required.
                                        totalArticle = articleIndex.getInt("totalArticle");
                                        totalPage = articleIndex.getInt("totalPage");
                                        for (int i = 0; i < articleItem.length(); ++i) {
                                            JSONObject article = articleItem.getJSONObject(i);
                                            articleList.add(getArticleData(article));
                                        }
                                    }
                                    // Set even when the section had no items, so the data object
                                    // gets a list for every section, possibly empty.
                                    hlData.setArticleDetail(articleList, totalArticle, totalPage);

                                    // Get HL Parties list
                                    ArrayList<HLPartiesDetail> hlPartiesList = new ArrayList<HLPartiesDetail>();
                                    JSONObject hghLightParties = json
                                            .getJSONObject("hghLightParties");
                                    int totalHLParties = 0;
                                    if (hghLightParties.has("items")) {
                                        JSONArray hghLightPartiesItem = hghLightParties
                                                .getJSONArray("items");
                                        // total is required once items exists; the same rule holds
                                        // for every section below.
                                        totalHLParties = hghLightParties.getInt("total");
                                        for (int i = 0; i < hghLightPartiesItem.length(); ++i) {
                                            JSONObject parties = hghLightPartiesItem
                                                    .getJSONObject(i);
                                            hlPartiesList.add(getPartiesDetail(parties));
                                        }
                                    }
                                    hlData.setHLPartiesDetail(hlPartiesList, totalHLParties);

                                    // Get popular Parties
                                    JSONArray popularPartiesItem;
                                    ArrayList<PartiesData> partiesList = new ArrayList<PartiesData>();
                                    JSONObject popularParties = json
                                            .getJSONObject("popularParties");
                                    int totalPopularParties = 0;
                                    if (popularParties.has("items")) {
                                        popularPartiesItem = popularParties.getJSONArray("items");
                                        totalPopularParties = popularParties.getInt("total");
                                        for (int i = 0; i < popularPartiesItem.length(); ++i) {
                                            JSONObject parties = popularPartiesItem
                                                    .getJSONObject(i);

                                            // Popular parties are built inline. Each party needs
                                            // Tag, name, highlightPartyId and an items array of
                                            // looks.
                                            PartiesData partiesData = new PartiesData();
                                            partiesData.setTag(parties.getString("Tag"));
                                            partiesData.setName(parties.getString("name"));
                                            partiesData.setPartyId(
                                                    parties.getString("highlightPartyId"));

                                            JSONArray lookItem = parties.getJSONArray("items");

                                            ArrayList<PostItem> lookList = new ArrayList<PostItem>();
                                            for (int j = 0; j < lookItem.length(); ++j) {
                                                JSONObject look = lookItem.getJSONObject(j);
                                                lookList.add(getPostItem(look));
                                            }
                                            partiesData.setLookList(lookList);
                                            partiesList.add(partiesData);
                                        }
                                    }
                                    hlData.setPartiesData(partiesList, totalPopularParties);

                                    // Get HL Brand List
                                    ArrayList<HLBrandDetail> hlBrandList = new ArrayList<HLBrandDetail>();
                                    JSONObject highlightBrand = json.getJSONObject("highlightBrand");
                                    int totalHLBrand = 0;
                                    if (highlightBrand.has("items")) {
                                        JSONArray highlightBrandItem = highlightBrand
                                                .getJSONArray("items");
                                        totalHLBrand = highlightBrand.getInt("total");
                                        for (int i = 0; i < highlightBrandItem.length(); ++i) {
                                            JSONObject brand = highlightBrandItem.getJSONObject(i);
                                            HLBrandDetail hlBrandDetail = new HLBrandDetail();
                                            // MemberId is read with getInt here, so it must be a
                                            // number or a numeric string, unlike the string ids
                                            // read elsewhere.
                                            hlBrandDetail.setMemberId(brand.getInt("MemberId"));
                                            hlBrandDetail.setDisplayName(
                                                    brand.getString("DisplayName"));
                                            hlBrandDetail
                                                    .setUserName(brand.getString("Username"));
                                            hlBrandDetail
                                                    .setProfilePath(
                                                            GeneralUtils
                                                                    .stringByTrimmingSpaceCharacter(
                                                                            brand.getString(
                                                                                    "ProfilePath")));
                                            hlBrandDetail.setSex(brand.getString("Sex"));
                                            hlBrandList.add(hlBrandDetail);
                                        }
                                    }
                                    hlData.setHLBrandDetail(hlBrandList, totalHLBrand);

                                    // Get Ticked Look List
                                    ArrayList<PostItem> mostTickedLookList = new ArrayList<PostItem>();
                                    JSONObject mostTickedLook = json.getJSONObject("mostTickedLook");
                                    int totalMostTicked = 0;
                                    if (mostTickedLook.has("items")) {
                                        JSONArray mostTickedLookItem = mostTickedLook
                                                .getJSONArray("items");
                                        totalMostTicked = mostTickedLook.getInt("total");
                                        for (int i = 0; i < mostTickedLookItem.length(); ++i) {
                                            JSONObject look = mostTickedLookItem.getJSONObject(i);
                                            mostTickedLookList.add(getPostItem(look));
                                        }
                                    }
                                    hlData.setMostTickedLook(mostTickedLookList, totalMostTicked);

                                    // Get Editor's Choice List
                                    ArrayList<PostItem> editorsPickList = new ArrayList<PostItem>();
                                    JSONObject editorsPick = json.getJSONObject("editorsPick");
                                    int totalEditorsPick = 0;
                                    if (editorsPick.has("items")) {
                                        JSONArray editorsPickItem = editorsPick
                                                .getJSONArray("items");
                                        totalEditorsPick = editorsPick.getInt("total");
                                        for (int i = 0; i < editorsPickItem.length(); ++i) {
                                            JSONObject pick = editorsPickItem.getJSONObject(i);
                                            editorsPickList.add(getPostItem(pick));
                                        }
                                    }
                                    hlData.setEditorsPick(editorsPickList, totalEditorsPick);

                                    onApiCallSuccess(notificationType, hlData, params);
                                    return;

                                } catch (JSONException e) {
                                    throw e;
                                }
                            }
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    handleNetworkError(e);
                }
                onApiCallFail(notificationType, null, params);
            }
        });
    }

    public void getArticleIndex(Context context, String page, String offset) {
        // The success object is a map with totalPage (a string) and list (ArticleDetail items).
        // The token field is put raw and may be null.
        final ApiNotification notificationType = ApiNotification.ApiGetArticleIndexResponse;
        final String apiUrl = String.format("%sgetArticleIndex", AppSession.getApiDomain(context));
        final Map<String, Object> params = new HashMap<String, Object>();

        params.put("token", token);
        params.put("page", checkInputIsEmpty(page));
        params.put("offset", checkInputIsEmpty(offset));
        params.put("platform", "android");
        params.put("deviceOSVersion", ApiConfig.SYSTEM_VERSION);
        params.put("appVersion", ApiConfig.APP_VERSION);

        onPrepareProgressDialog(notificationType);
        executorService.execute(new Runnable() {

            @Override
            public void run() {
                onApiCallStart(notificationType, params);
                try {
                    HttpResponse httpResponse = HttpConnectionHelper.getHttpPostResponse(apiUrl,
                            params);
                    if (httpResponse != null) {
                        JSONObject json = HttpConnectionHelper
                                .getJSONFromHttpResponse(httpResponse);
                        if (json != null) {
                            if (isApiSuccess(json)) {
                                try {
                                    JSONArray items = json.getJSONArray("items");
                                    // totalPage is required. getString returns a numeric value in
                                    // its string form.
                                    String totalPage = json.getString("totalPage");

                                    HashMap<String, Object> data = new HashMap<String, Object>();
                                    data.put("totalPage", totalPage);

                                    ArrayList<ArticleDetail> articleArr = new ArrayList<ArticleDetail>();
                                    for (int i = 0; i < items.length(); i++) {
                                        JSONObject article = items.getJSONObject(i);
                                        articleArr.add(getArticleData(article));
                                    }
                                    data.put("list", articleArr);

                                    onApiCallSuccess(notificationType, data, params);
                                    return;

                                } catch (JSONException e) {
                                    throw e;
                                }
                            }
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    handleNetworkError(e);
                }
                onApiCallFail(notificationType, null, params);
            }
        });
    }

    /**
     * ArticleId and ImagePath are required and throw to the caller when absent; the other fields
     * default to empty. An absent IsActive or a value of 0 means inactive, and any other integer
     * means active.
     */
    private ArticleDetail getArticleData(JSONObject article) throws JSONException {
        ArticleDetail articleDetail = new ArticleDetail();
        try {
            articleDetail.setArticleId(article.getInt("ArticleId"));
            int isActiveInt = article.has("IsActive") ? article.getInt("IsActive") : 0;
            articleDetail.setIsActive(isActiveInt == 0 ? false : true);
            articleDetail.setCreateDate(article.optString("CreateDate"));
            articleDetail.setImagePath(GeneralUtils
                    .stringByTrimmingSpaceCharacter(article.getString("ImagePath")));
            articleDetail.setLastUpdate(article.optString("LastUpdate"));
            articleDetail.setLastUpdateBy(article.optString("LastUpdateBy"));
            articleDetail.setPhotographer(article.optString("Photographer"));
            articleDetail.setPostDate(article.optString("PostDate"));
            articleDetail.setReporter(article.optString("Reporter"));
            articleDetail.setSubTitle(article.optString("SubTitle"));
            articleDetail.setTitle(article.optString("Title"));
            articleDetail.setArticleLink(article.optString("link"));

            return articleDetail;

        } catch (JSONException e) {
            throw e;
        }
    }

    public void getPopularParties(Context context, String page, String offset) {
        // The success object is a map with total and a list of PartiesData, each carrying its own
        // look list. Every party must have Tag, name, highlightPartyId and items.
        final ApiNotification notificationType = ApiNotification.ApiGetPopularPartiesResponse;
        final String apiUrl = String.format("%sgetPopularParties", AppSession.getApiDomain(context));
        final Map<String, Object> params = new HashMap<String, Object>();

        params.put("token", token);
        params.put("page", checkInputIsEmpty(page));
        params.put("offset", checkInputIsEmpty(offset));
        params.put("platform", "android");
        params.put("deviceOSVersion", ApiConfig.SYSTEM_VERSION);
        params.put("appVersion", ApiConfig.APP_VERSION);

        onPrepareProgressDialog(notificationType);
        executorService.execute(new Runnable() {

            @Override
            public void run() {
                onApiCallStart(notificationType, params);
                try {
                    HttpResponse httpResponse = HttpConnectionHelper.getHttpPostResponse(apiUrl,
                            params);
                    if (httpResponse != null) {
                        JSONObject json = HttpConnectionHelper
                                .getJSONFromHttpResponse(httpResponse);
                        if (json != null) {
                            if (isApiSuccess(json)) {
                                try {
                                    HashMap<String, Object> data = new HashMap<String, Object>();
                                    ArrayList<PartiesData> partiesList = new ArrayList<PartiesData>();

                                    // total is required here; a missing value fails the call.
                                    String totalParties = json.getString("total");
                                    data.put("total", totalParties);

                                    JSONArray partiesItem = json.getJSONArray("items");
                                    for (int i = 0; i < partiesItem.length(); ++i) {
                                        JSONObject partry = partiesItem.getJSONObject(i);
                                        PartiesData partiesData = new PartiesData();
                                        partiesData.setTag(partry.getString("Tag"));
                                        partiesData.setName(partry.getString("name"));
                                        partiesData.setPartyId(partry.getString("highlightPartyId"));

                                        JSONArray partryItem = partry.getJSONArray("items");
                                        ArrayList<PostItem> lookList = new ArrayList<PostItem>();
                                        for (int j = 0; j < partryItem.length(); ++j) {
                                            JSONObject look = partryItem.getJSONObject(j);
                                            lookList.add(getPostItem(look));
                                        }
                                        partiesData.setLookList(lookList);
                                        partiesList.add(partiesData);
                                    }
                                    data.put("list", partiesList);

                                    onApiCallSuccess(notificationType, data, params);
                                    return;

                                } catch (JSONException e) {
                                    throw e;
                                }
                            }
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    handleNetworkError(e);
                }
                onApiCallFail(notificationType, null, params);
            }
        });
    }

    public void getHighLightPartyDetail(Context context, String partyId) {
        // Sent with no token. The reply's items object holds both the look page and the party's
        // own fields, so the same object feeds getPartiesDetail.
        final ApiNotification notificationType = ApiNotification.ApiGetHighLightPartyDetailResponse;
        final String apiUrl = String.format("%sgetHighLightPartyDetail",
                AppSession.getApiDomain(context));
        final Map<String, Object> params = new HashMap<String, Object>();

        params.put("highlightPartyId", checkInputIsEmpty(partyId));
        params.put("platform", "android");
        params.put("deviceOSVersion", ApiConfig.SYSTEM_VERSION);
        params.put("appVersion", ApiConfig.APP_VERSION);

        onPrepareProgressDialog(notificationType);
        executorService.execute(new Runnable() {

            @Override
            public void run() {
                onApiCallStart(notificationType, params);
                try {
                    HttpResponse httpResponse = HttpConnectionHelper.getHttpPostResponse(apiUrl,
                            params);
                    if (httpResponse != null) {
                        JSONObject json = HttpConnectionHelper
                                .getJSONFromHttpResponse(httpResponse);
                        if (json != null) {
                            if (isApiSuccess(json)) {
                                try {
                                    PartyDetail partyDetail = new PartyDetail();
                                    JSONObject items = json.getJSONObject("items");

                                    JSONObject lookObj = items.getJSONObject("look");
                                    // look.total arrives as a string and is parsed; non-numeric
                                    // text fails the call.
                                    int totalLook = Integer.valueOf(lookObj.getString("total"));
                                    partyDetail.setTotalLook(totalLook);

                                    JSONArray lookItem = lookObj.getJSONArray("items");
                                    ArrayList<PostItem> partyLookList = new ArrayList<PostItem>();
                                    for (int i = 0; i < lookItem.length(); ++i) {
                                        JSONObject look = lookItem.getJSONObject(i);
                                        partyLookList.add(getPostItem(look));
                                    }
                                    partyDetail.setLookList(partyLookList);

                                    // The party fields are read from items itself, alongside the
                                    // look object.
                                    HLPartiesDetail partiesDetail = getPartiesDetail(items);
                                    partyDetail.setPartiesDetail(partiesDetail);

                                    onApiCallSuccess(notificationType, partyDetail, params);
                                    return;

                                } catch (JSONException e) {
                                    throw e;
                                }
                            }
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    handleNetworkError(e);
                }
                onApiCallFail(notificationType, null, params);
            }
        });
    }

    /**
     * Field errors are logged and the partly filled object is returned, so a caller can get a
     * party with only the fields read before the bad key. MemberId defaults to -1, and an IsActive
     * of 0 means inactive.
     */
    private HLPartiesDetail getPartiesDetail(JSONObject parties) {
        HLPartiesDetail hlPartiesDetail = new HLPartiesDetail();
        try {
            String memberId = parties.has("MemberId") ? parties.getString("MemberId") : "-1";
            // Integer.valueOf throws NumberFormatException for a non-numeric MemberId, and the
            // JSONException catch below does not cover it.
            hlPartiesDetail.setMemberId(Integer.valueOf(memberId));

            int isActiveInt = parties.has("IsActive") ? parties.getInt("IsActive") : 0;
            hlPartiesDetail.setIsActive(isActiveInt == 0 ? false : true);

            hlPartiesDetail.setCreateDate(parties.getString("CreateDate"));
            hlPartiesDetail
                    .setDescription(parties.has("Description") ? parties.getString("Description")
                            : "");
            hlPartiesDetail.setEndDate(parties.getString("EndDate"));
            hlPartiesDetail.setStartDate(parties.getString("StartDate"));
            hlPartiesDetail.setUpdateDate(parties.getString("UpdateDate"));
            hlPartiesDetail.setImagePath(GeneralUtils
                    .stringByTrimmingSpaceCharacter(parties.getString("ImagePath")));
            hlPartiesDetail.setHLPartyId(parties.getInt("HighlightPartyId"));
            hlPartiesDetail.setTitle(parties.getString("Title"));
            hlPartiesDetail.setTag(parties.getString("Tag"));

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return hlPartiesDetail;
    }

    public void getMemberRanking(Context context, String page, String offset, String memberId,
                                 String type) {
        // With a memberId, the reply's items is a single object and the list has one entry;
        // without one, items is an array of rankings. Either way, listeners get an ArrayList of
        // MemberRankingData.
        final ApiNotification notificationType = ApiNotification.ApiGetMemberRankingResponse;
        final String apiUrl = String.format("%sgetMemberRanking", AppSession.getApiDomain(context));
        final Map<String, Object> params = new HashMap<String, Object>();

        params.put("token", token);
        params.put("platform", "android");
        params.put("deviceOSVersion", ApiConfig.SYSTEM_VERSION);
        params.put("appVersion", ApiConfig.APP_VERSION);
        params.put("page", checkInputIsEmpty(page));
        params.put("offset", checkInputIsEmpty(offset));
        params.put("memberId", checkInputIsEmpty(memberId));
        params.put("type", checkInputIsEmpty(type));

        onPrepareProgressDialog(notificationType);
        executorService.execute(new Runnable() {

            @Override
            public void run() {
                onApiCallStart(notificationType, params);
                try {
                    HttpResponse httpResponse = HttpConnectionHelper.getHttpPostResponse(apiUrl,
                            params);
                    if (httpResponse != null) {
                        JSONObject json = HttpConnectionHelper
                                .getJSONFromHttpResponse(httpResponse);
                        if (json != null) {
                            if (isApiSuccess(json)) {
                                try {
                                    ArrayList<MemberRankingData> rankingList = new ArrayList<MemberRankingData>();

                                    // memberId here is the method argument captured by the task,
                                    // and it decides which reply shape is expected.
                                    if (!TextUtils.isEmpty(memberId)) {
                                        // get Member Ranking
                                        JSONObject rankItem = json.getJSONObject("items");
                                        rankingList.add(getRankingData(rankItem));

                                        onApiCallSuccess(notificationType, rankingList, params);
                                        return;

                                    } else {
                                        // get all ranking list
                                        JSONArray items = json.getJSONArray("items");

                                        for (int i = 0; i < items.length(); ++i) {
                                            JSONObject rankItem = items.getJSONObject(i);
                                            rankingList.add(getRankingData(rankItem));
                                        }
                                        onApiCallSuccess(notificationType, rankingList, params);
                                        return;
                                    }

                                } catch (JSONException e) {
                                    throw e;
                                }
                            }
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    handleNetworkError(e);
                }
                onApiCallFail(notificationType, null, params);
            }
        });
    }

    public void getUserRankingRange(Context context, String rank, String token, String offset,
                                    String type) {
        // Loads rankings around a given rank, with offset and type, using the token argument
        // rather than the field.
        final ApiNotification notificationType = ApiNotification.ApiGetUserRankingResponse;
        final String apiUrl = String.format("%sgetMemberRankingRange",
                AppSession.getApiDomain(context));
        final Map<String, Object> params = new HashMap<String, Object>();

        params.put("token", token);
        params.put("platform", "android");
        params.put("deviceOSVersion", ApiConfig.SYSTEM_VERSION);
        params.put("appVersion", ApiConfig.APP_VERSION);
        params.put("offset", checkInputIsEmpty(offset));
        params.put("rank", checkInputIsEmpty(rank));
        params.put("type", checkInputIsEmpty(type));

        onPrepareProgressDialog(notificationType);
        executorService.execute(new Runnable() {

            @Override
            public void run() {
                onApiCallStart(notificationType, params);
                try {
                    HttpResponse httpResponse = HttpConnectionHelper.getHttpPostResponse(apiUrl,
                            params);
                    if (httpResponse != null) {
                        JSONObject json = HttpConnectionHelper
                                .getJSONFromHttpResponse(httpResponse);
                        if (json != null) {
                            if (isApiSuccess(json)) {
                                try {
                                    ArrayList<MemberRankingData> rankingList = new ArrayList<MemberRankingData>();
                                    // get all ranking list
                                    JSONArray items = json.getJSONArray("items");

                                    for (int i = 0; i < items.length(); ++i) {
                                        JSONObject rankItem = items.getJSONObject(i);
                                        rankingList.add(getRankingData(rankItem));
                                    }
                                    onApiCallSuccess(notificationType, rankingList, params);
                                    return;

                                } catch (JSONException e) {
                                    throw e;
                                }
                            }
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    handleNetworkError(e);
                }
                onApiCallFail(notificationType, null, params);
            }
        });
    }

    /**
     * Reads every field with opt getters so none can throw, and keeps counts and rank as strings.
     * Followed defaults to false.
     */
    private MemberRankingData getRankingData(JSONObject rankItem) {
        MemberRankingData rankingData = new MemberRankingData();
        rankingData.setMemberId(rankItem.optString("MemberId"));
        rankingData.setUserThumbnailPath(GeneralUtils.stringByTrimmingSpaceCharacter(
                rankItem.optString("ProfilePath")));
        rankingData.setDisplayName(rankItem.optString("DisplayName"));
        rankingData.setUserName(rankItem.optString("Username"));
        rankingData.setSex(rankItem.optString("Sex"));
        rankingData.setNoOfFollower(rankItem.optString("NoOfFollower"));
        rankingData.setNoOfLook(rankItem.optString("NoOfLook"));
        rankingData.setNoOfTickEarn(rankItem.optString("NoOfTick"));
        rankingData.setRank(rankItem.optString("Rank"));
        rankingData.setScore(rankItem.optString("Score"));

        boolean isFollowed = rankItem.optBoolean("Followed", false);
        rankingData.setFollowed(isFollowed);

        return rankingData;
    }

    public void followUser(Context context, String token, String action, String requestedId,
                           FollowUserCallBack callback) {
        // The callback's onStart, onFinish and onFail run on the pool thread around the request,
        // in addition to the registered listeners, so callback must not be null. Success passes
        // requestedId as the object.
        final ApiNotification notificationType = ApiNotification.ApiFollowUserResponse;
        final String apiUrl = String.format("%sfollowUser", AppSession.getApiDomain(context));
        final Map<String, Object> params = new HashMap<String, Object>();

        params.put("token", checkInputIsEmpty(token));
        params.put("platform", "android");
        params.put("deviceOSVersion", ApiConfig.SYSTEM_VERSION);
        params.put("appVersion", ApiConfig.APP_VERSION);
        params.put("action", checkInputIsEmpty(action));
        params.put("requesteeId", checkInputIsEmpty(requestedId));

        onPrepareProgressDialog(notificationType);
        executorService.execute(new Runnable() {

            @Override
            public void run() {
                onApiCallStart(notificationType, params);
                // onStart fires before the HTTP call, even when that call later fails on the
                // network.
                callback.onStart(requestedId);

                try {
                    HttpResponse httpResponse = HttpConnectionHelper.getHttpPostResponse(apiUrl,
                            params);
                    if (httpResponse != null) {
                        JSONObject json = HttpConnectionHelper
                                .getJSONFromHttpResponse(httpResponse);
                        if (json != null) {
                            if (isApiSuccess(json)) {
                                // onFinish runs before the listeners' success handlers.
                                callback.onFinish(requestedId);
                                onApiCallSuccess(notificationType, requestedId, params);

                            } else {
                                callback.onFail(requestedId);
                                onApiCallFail(notificationType, null, params);
                            }
                            // Once JSON was parsed, exactly one outcome is sent and the method
                            // returns. A null response or null JSON reaches the failure pair at
                            // the end.
                            return;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    handleNetworkError(e);
                }

                callback.onFail(requestedId);
                onApiCallFail(notificationType, null, params);
            }
        });
    }

    /**
     * Each method receives the id of the member being followed or unfollowed.
     */
    public interface FollowUserCallBack {
        public void onStart(String memberID);

        public void onFinish(String memberID);

        public void onFail(String memberId);
    }

    public void getBrandTag(Context context) {
        // The success object is a list of brand names; entries without Name are skipped.
        final ApiNotification notificationType = ApiNotification.ApiGetBrandTagResponse;
        final String apiUrl = String.format("%sgetSuggestionBrandTag",
                AppSession.getApiDomain(context));
        final Map<String, Object> params = new HashMap<String, Object>();

        params.put("token", checkInputIsEmpty(token));
        params.put("platform", "android");
        params.put("deviceOSVersion", ApiConfig.SYSTEM_VERSION);
        params.put("appVersion", ApiConfig.APP_VERSION);

        onPrepareProgressDialog(notificationType);
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                onApiCallStart(notificationType, params);
                try {
                    HttpResponse httpResponse = HttpConnectionHelper.getHttpPostResponse(apiUrl,
                            params);
                    if (httpResponse != null) {
                        JSONObject json = HttpConnectionHelper
                                .getJSONFromHttpResponse(httpResponse);
                        if (json != null) {
                            if (isApiSuccess(json)) {
                                try {
                                    ArrayList<String> tagList = new ArrayList<String>();
                                    JSONArray items = json.getJSONArray("items");
                                    for (int i = 0; i < items.length(); ++i) {
                                        JSONObject nameItem = items.getJSONObject(i);
                                        if (nameItem.has("Name")) {
                                            tagList.add(nameItem.getString("Name"));
                                        }
                                    }
                                    onApiCallSuccess(notificationType, tagList, params);
                                    return;

                                } catch (JSONException e) {
                                    throw e;
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    handleNetworkError(e);
                }
                onApiCallFail(notificationType, null, params);
            }
        });
    }

    public void getSuggestionParty(Context context, String page, String offset) {
        // Each item becomes text and gets a leading # when it contains none anywhere. Example:
        // summer becomes #summer, while #summer and a#b stay unchanged.
        final ApiNotification notificationType = ApiNotification.ApiGetSuggestionPartyResponse;
        final String apiUrl = String.format("%sgetSuggestionParty",
                AppSession.getApiDomain(context));
        final Map<String, Object> params = new HashMap<String, Object>();

        params.put("token", checkInputIsEmpty(token));
        params.put("platform", "android");
        params.put("deviceOSVersion", ApiConfig.SYSTEM_VERSION);
        params.put("appVersion", ApiConfig.APP_VERSION);
        params.put("page", checkInputIsEmpty(page));
        params.put("offset", checkInputIsEmpty(offset));

        onPrepareProgressDialog(notificationType);
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                onApiCallStart(notificationType, params);
                try {
                    HttpResponse httpResponse = HttpConnectionHelper.getHttpPostResponse(apiUrl,
                            params);
                    if (httpResponse != null) {
                        JSONObject json = HttpConnectionHelper
                                .getJSONFromHttpResponse(httpResponse);
                        if (json != null) {
                            if (isApiSuccess(json)) {
                                try {
                                    ArrayList<String> list = new ArrayList<String>();
                                    JSONArray items = json.getJSONArray("items");
                                    for (int i = 0; i < items.length(); ++i) {
                                        // toString turns any JSON value, string or number, into
                                        // text.
                                        String tag = items.get(i).toString();
                                        if (!tag.contains("#")) {
                                            tag = "#" + tag;
                                        }
                                        list.add(tag);
                                    }
                                    onApiCallSuccess(notificationType, list, params);
                                    return;

                                } catch (JSONException e) {
                                    throw e;
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    handleNetworkError(e);
                }
                onApiCallFail(notificationType, null, params);
            }
        });
    }

    public void getAllBrands(Context context, String page, String offset) {
        // Brands come back as member records, parsed through getUserList.
        final ApiNotification notificationType = ApiNotification.ApiGetAllBrandsResponse;
        final String apiUrl = String.format("%sgetAllBrand", AppSession.getApiDomain(context));
        final Map<String, Object> params = new HashMap<String, Object>();

        params.put("token", checkInputIsEmpty(token));
        params.put("platform", "android");
        params.put("deviceOSVersion", ApiConfig.SYSTEM_VERSION);
        params.put("appVersion", ApiConfig.APP_VERSION);
        params.put("page", checkInputIsEmpty(page));
        params.put("offset", checkInputIsEmpty(offset));

        getUserList(notificationType, apiUrl, params);
    }

    public void getSuggestUser(Context context, String type, String page, String offset) {
        // Suggested users of the given type, parsed through getUserList.
        final ApiNotification notificationType = ApiNotification.ApiGetSuggestUserResponse;
        final String apiUrl = String.format("%sgetSuggestUser", AppSession.getApiDomain(context));
        final Map<String, Object> params = new HashMap<String, Object>();

        params.put("token", checkInputIsEmpty(token));
        params.put("platform", "android");
        params.put("deviceOSVersion", ApiConfig.SYSTEM_VERSION);
        params.put("appVersion", ApiConfig.APP_VERSION);
        params.put("type", checkInputIsEmpty(type));
        params.put("page", checkInputIsEmpty(page));
        params.put("offset", checkInputIsEmpty(offset));

        getUserList(notificationType, apiUrl, params);
    }

    public void getUserFollowers(Context context, String memberId, String page, String offset) {
        // A member's followers, paged and parsed through getUserList.
        final ApiNotification notificationType = ApiNotification.ApiGetUserFollowersResponse;
        final String apiUrl = String.format("%sgetUserFollowers", AppSession.getApiDomain(context));
        final Map<String, Object> params = new HashMap<String, Object>();

        params.put("token", checkInputIsEmpty(token));
        params.put("platform", "android");
        params.put("deviceOSVersion", ApiConfig.SYSTEM_VERSION);
        params.put("appVersion", ApiConfig.APP_VERSION);
        params.put("memberId", checkInputIsEmpty(memberId));
        params.put("page", checkInputIsEmpty(page));
        params.put("offset", checkInputIsEmpty(offset));

        getUserList(notificationType, apiUrl, params);
    }

    public void getUserFollowing(Context context, String memberId, String page, String offset) {
        // The members this member follows, paged and parsed through getUserList.
        final ApiNotification notificationType = ApiNotification.ApiGetUserFollowingResponse;
        final String apiUrl = String.format("%sgetUserFollowing", AppSession.getApiDomain(context));
        final Map<String, Object> params = new HashMap<String, Object>();

        params.put("token", checkInputIsEmpty(token));
        params.put("platform", "android");
        params.put("deviceOSVersion", ApiConfig.SYSTEM_VERSION);
        params.put("appVersion", ApiConfig.APP_VERSION);
        params.put("memberId", checkInputIsEmpty(memberId));
        params.put("page", checkInputIsEmpty(page));
        params.put("offset", checkInputIsEmpty(offset));

        getUserList(notificationType, apiUrl, params);
    }

    /**
     * Shared by the brand, suggested-user, follower and following lists. The success object is a
     * map holding total (a required string) and a list of TALMember. getMemberInfo replaces the
     * session profile if the list includes the logged-in member.
     */
    private void getUserList(final ApiNotification notificationType, final String apiUrl,
                             final Map<String, Object> params) {
        onPrepareProgressDialog(notificationType);
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                onApiCallStart(notificationType, params);
                try {
                    HttpResponse httpResponse = HttpConnectionHelper.getHttpPostResponse(apiUrl,
                            params);
                    if (httpResponse != null) {
                        JSONObject json = HttpConnectionHelper
                                .getJSONFromHttpResponse(httpResponse);
                        if (json != null) {
                            if (isApiSuccess(json)) {
                                try {
                                    HashMap<String, Object> data = new HashMap<String, Object>();
                                    ArrayList<TALMember> usersArr = new ArrayList<TALMember>();

                                    String total = json.getString("total");
                                    JSONArray items = json.getJSONArray("items");
                                    for (int i = 0; i < items.length(); ++i) {
                                        JSONObject info = items.getJSONObject(i);
                                        TALMember member = getMemberInfo(info);
                                        usersArr.add(member);
                                    }

                                    data.put("total", total);
                                    data.put("list", usersArr);

                                    onApiCallSuccess(notificationType, data, params);
                                    return;

                                } catch (JSONException e) {
                                    throw e;
                                }
                            }
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    handleNetworkError(e);
                }
                onApiCallFail(notificationType, null, params);
            }
        });
    }

    public void getLookItemTag(Context context) {
        // The success object is a list of LookItemTag, one per key of items whose value is an
        // array; other values are ignored. The list order follows the JSONObject's key iteration.
        final ApiNotification notificationType = ApiNotification.ApiGetLookItemTagResponse;
        final String apiUrl = String.format("%sgetLookItemTag", AppSession.getApiDomain(context));
        final Map<String, Object> params = new HashMap<String, Object>();

        params.put("platform", "android");
        params.put("deviceOSVersion", ApiConfig.SYSTEM_VERSION);
        params.put("appVersion", ApiConfig.APP_VERSION);

        onPrepareProgressDialog(notificationType);
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                onApiCallStart(notificationType, params);
                try {
                    HttpResponse httpResponse = HttpConnectionHelper.getHttpPostResponse(apiUrl,
                            params);
                    if (httpResponse != null) {
                        JSONObject json = HttpConnectionHelper
                                .getJSONFromHttpResponse(httpResponse);
                        if (json != null) {
                            if (isApiSuccess(json)) {
                                try {
                                    ArrayList<LookItemTag> tagData = new ArrayList<LookItemTag>();
                                    JSONObject items = json.getJSONObject("items");
                                    Iterator<?> keys = items.keys();
                                    while (keys.hasNext()) {
                                        String key = (String) keys.next();
                                        // Keys whose values are not arrays are skipped.
                                        if (items.get(key) instanceof JSONArray) {
                                            LookItemTag itemTag = new LookItemTag();
                                            JSONArray tagArr = items.getJSONArray(key);
                                            itemTag.setGroup(key);
                                            itemTag.setTagType(getTagType(tagArr));
                                            tagData.add(itemTag);
                                        }
                                    }
                                    onApiCallSuccess(notificationType, tagData, params);
                                    return;

                                } catch (JSONException e) {
                                    throw e;
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    handleNetworkError(e);
                }
                onApiCallFail(notificationType, null, params);
            }
        });
    }

    /**
     * ItemId defaults to -1 when absent and is parsed with Integer.valueOf, so a non-numeric id
     * throws NumberFormatException. Name and Font default to empty.
     */
    private ArrayList<TagType> getTagType(JSONArray arr) throws JSONException {
        ArrayList<TagType> tagList = new ArrayList<TagType>();
        try {
            for (int i = 0; i < arr.length(); ++i) {
                JSONObject item = arr.getJSONObject(i);
                int id = Integer.valueOf(item.optString("ItemId", "-1"));
                String name = item.optString("Name", "");
                String font = item.optString("Font", "");
                tagList.add(new TagType(id, name, font));
            }

        } catch (JSONException e) {
            throw e;
        }

        return tagList;
    }

    public void getActivity(Context context, String memberId, String page, String offset) {
        // Loads a page of activity notices for a member. The success object is a map with total
        // and a list of NotificationData.
        final ApiNotification notificationType = ApiNotification.ApiGetActivityResponse;
        final String apiUrl = String.format("%sgetActivity", AppSession.getApiDomain(context));
        final Map<String, Object> params = new HashMap<String, Object>();

        params.put("token", checkInputIsEmpty(token));
        params.put("memberId", checkInputIsEmpty(memberId));
        params.put("page", checkInputIsEmpty(page));
        params.put("offset", checkInputIsEmpty(offset));
        params.put("platform", "android");
        params.put("deviceOSVersion", ApiConfig.SYSTEM_VERSION);
        params.put("appVersion", ApiConfig.APP_VERSION);

        onPrepareProgressDialog(notificationType);
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                onApiCallStart(notificationType, params);
                try {
                    HttpResponse httpResponse = HttpConnectionHelper.getHttpPostResponse(apiUrl,
                            params);
                    if (httpResponse != null) {
                        JSONObject json = HttpConnectionHelper
                                .getJSONFromHttpResponse(httpResponse);
                        if (json != null) {
                            if (isApiSuccess(json)) {
                                try {
                                    JSONArray items = json.getJSONArray("items");
                                    // total is required; a missing value fails the call.
                                    String total = json.getString("total");
                                    HashMap<String, Object> data = new HashMap<String, Object>();
                                    data.put("total", total);

                                    ArrayList<NotificationData> noticeArr = new ArrayList<NotificationData>();
                                    for (int i = 0; i < items.length(); ++i) {
                                        JSONObject notice = items.getJSONObject(i);
                                        NotificationData noticeData = new NotificationData();
                                        noticeData
                                                .setActivityId(notice.optString("ActivityId", ""));
                                        noticeData
                                                .setCreateDate(notice.optString("CreateDate", ""));
                                        noticeData.setDisplayMessage(
                                                notice.optString("DisplayMessage", ""));
                                        noticeData.setMemberId(notice.optString("MemberId", ""));
                                        noticeData
                                                .setDisplayName(notice.optString("DisplayName", ""));
                                        noticeData.setMessage(notice.optString("Message", ""));

                                        // TheLookId is read first and then replaced by
                                        // LookData.TheLookId when LookData exists. LookData also
                                        // supplies the trimmed post thumbnail.
                                        noticeData.setLookId(notice.optString("TheLookId", ""));
                                        if (notice.has("LookData")) {
                                            JSONObject lookData = notice.getJSONObject("LookData");
                                            noticeData.setLookId(lookData.optString("TheLookId", ""));
                                            noticeData.setPostThumbnailPath(
                                                    GeneralUtils.stringByTrimmingSpaceCharacter(
                                                            lookData.optString(
                                                                    "ImagePath")));
                                        }
                                        noticeData.setSex(notice.optString("Sex", ""));
                                        noticeData.setType(notice.optString("Type", ""));
                                        noticeData.setUserName(notice.optString("Username", ""));
                                        noticeData
                                                .setUserThumbnail(notice.optString("ProfilePath", ""));

                                        noticeArr.add(noticeData);
                                    }
                                    data.put("list", noticeArr);

                                    onApiCallSuccess(notificationType, data, params);
                                    return;

                                } catch (JSONException e) {
                                    throw e;
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    handleNetworkError(e);
                }
                onApiCallFail(notificationType, null, params);
            }
        });
    }

    public String getFacebookId() {
        String fbId = "";
        return fbId;
    }

    /**
     * Both profile calls go through getProfile. A profile of the logged-in member also refreshes
     * AppSession through getMemberInfo.
     */
    public void getUserProfile(Context context, String token, String memberId) {
        DebugLogger.i("getSelfProfile");
        final ApiNotification notificationType = ApiNotification.ApiGetUserProfileResponse;
        final String apiUrl = String.format("%sgetUserPublicInfo", AppSession.getApiDomain(context));
        final Map<String, Object> params = new HashMap<String, Object>();

        params.put("token", checkInputIsEmpty(token));
        params.put("memberId", checkInputIsEmpty(memberId));
        params.put("platform", "android");
        params.put("deviceOSVersion", ApiConfig.SYSTEM_VERSION);
        params.put("appVersion", ApiConfig.APP_VERSION);

        getProfile(notificationType, apiUrl, params);
    }

    /**
     * Same parsing as getUserProfile, for the member identified by the token alone.
     */
    public void getSelfProfile(Context context, String token) {
        DebugLogger.i("getSelfProfile");
        final ApiNotification notificationType = ApiNotification.ApiGetSelfProfileResponse;
        final String apiUrl = String.format("%sgetUserSelfInfo", AppSession.getApiDomain(context));
        final Map<String, Object> params = new HashMap<String, Object>();

        params.put("token", checkInputIsEmpty(token));
        params.put("platform", "android");
        params.put("deviceOSVersion", ApiConfig.SYSTEM_VERSION);
        params.put("appVersion", ApiConfig.APP_VERSION);

        getProfile(notificationType, apiUrl, params);
    }

    /**
     * The success object is a ProfileDetail. Every section getMemberProfile requires must be
     * present in items, or the call fails.
     */
    private void getProfile(final ApiNotification notificationType, final String apiUrl,
                            final Map<String, Object> params) {
        onPrepareProgressDialog(notificationType);
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                onApiCallStart(notificationType, params);
                try {
                    HttpResponse httpResponse = HttpConnectionHelper.getHttpPostResponse(apiUrl,
                            params);
                    if (httpResponse != null) {
                        JSONObject json = HttpConnectionHelper
                                .getJSONFromHttpResponse(httpResponse);
                        if (json != null) {
                            if (isApiSuccess(json)) {
                                try {
                                    ProfileDetail profile = getMemberProfile(
                                            json.getJSONObject("items"));

                                    onApiCallSuccess(notificationType, profile, params);
                                    return;

                                } catch (JSONException e) {
                                    throw e;
                                }
                            }
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    handleNetworkError(e);
                }
                onApiCallFail(notificationType, null, params);
            }
        });
    }

    public void getUserParties(Context context, String memberId, String page, String offset) {
        // Lists parties for a member. The success map holds total and a list of HLPartiesDetail.
        final ApiNotification notificationType = ApiNotification.ApiGetUserPartiesResponse;
        final String apiUrl = String.format("%sgetUserParties", AppSession.getApiDomain(context));
        final Map<String, Object> params = new HashMap<String, Object>();

        params.put("token", checkInputIsEmpty(token));
        params.put("memberId", checkInputIsEmpty(memberId));
        params.put("page", checkInputIsEmpty(page));
        params.put("offset", checkInputIsEmpty(offset));
        params.put("platform", "android");
        params.put("deviceOSVersion", ApiConfig.SYSTEM_VERSION);
        params.put("appVersion", ApiConfig.APP_VERSION);

        onPrepareProgressDialog(notificationType);
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                onApiCallStart(notificationType, params);
                try {
                    HttpResponse httpResponse = HttpConnectionHelper.getHttpPostResponse(apiUrl,
                            params);
                    if (httpResponse != null) {
                        JSONObject json = HttpConnectionHelper
                                .getJSONFromHttpResponse(httpResponse);
                        if (json != null) {
                            if (isApiSuccess(json)) {
                                // Read directly inside the outer try, with no inner catch, so any
                                // JSON error here goes to handleNetworkError as a try-again
                                // message.
                                JSONArray items = json.getJSONArray("items");
                                String total = json.getString("total");

                                HashMap<String, Object> data = new HashMap<String, Object>();
                                data.put("total", total);

                                ArrayList<HLPartiesDetail> hlPartiesList = new ArrayList<HLPartiesDetail>();

                                for (int i = 0; i < items.length(); ++i) {
                                    JSONObject parties = items.getJSONObject(i);
                                    hlPartiesList.add(getPartiesDetail(parties));
                                }
                                data.put("list", hlPartiesList);
                                onApiCallSuccess(notificationType, data, params);
                                return;
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    handleNetworkError(e);
                }
                onApiCallFail(notificationType, null, params);
            }
        });
    }

    /**
     * Builds a follow entry using only opt getters, so missing keys give empty strings and
     * Followed defaults to false.
     */
    private FollowDetail getFollowItem(JSONObject item) {
        FollowDetail data = new FollowDetail();
        data.setMemberId(item.optString("MemberId"));
        data.setUserName(item.optString("Username"));
        data.setDisplayName(item.optString("DisplayName"));
        data.setProfilePath(
                GeneralUtils.stringByTrimmingSpaceCharacter(item.optString("ProfilePath")));
        data.setSex(item.optString("Sex"));
        data.setNumOfLook(item.optString("NoOfLook"));
        data.setNumOfTick(item.optString("NoOfTick"));
        data.setNumOfFollower(item.optString("NoOfFollower"));

        boolean isFollowed = item.optBoolean("Followed", false);
        data.setFollowed(isFollowed);

        return data;
    }

    /**
     * Most fields fall back to empty, null, 0 or false when absent, and MemberType defaults to M.
     */
    private TALMember getMemberInfo(JSONObject info) throws JSONException {
        TALMember member = new TALMember();
        try {
            String memberType = info.optString("MemberType", "M");
            member.setMemberType(memberType);

            // BigImagePath is null rather than empty when absent, and its width and height default
            // to 0.
            member.setBigImagePath(info.has("BigImagePath")
                    ? GeneralUtils.stringByTrimmingSpaceCharacter(info.getString("BigImagePath"))
                    : null);
            member.setBigImageWidth(info.has("BigImagePathWidth") ? info.getInt("BigImagePathWidth")
                    : 0);
            member.setBigImageHeight(
                    info.has("BigImagePathHeight") ? info.getInt("BigImagePathHeight") : 0);

            member.setEmail(info.optString("Email"));
            member.setUserName(info.optString("Username"));
            member.setUserThumbnail(GeneralUtils.stringByTrimmingSpaceCharacter(
                    info.optString("ProfilePath")));
            // getString throws when DisplayName is absent, and that fails the caller.
            member.setDisplayName(info.getString("DisplayName"));
            member.setDescription(
                    info.has("Description") ? info.getString("Description") : "");
            member.setAge(info.optString("Age"));
            member.setBlogUrl(GeneralUtils.stringByTrimmingSpaceCharacter(info.optString("BlogUrl")));
            member.setWeiboUrl(GeneralUtils.stringByTrimmingSpaceCharacter(info.optString("Weibo")));
            member.setTwitterUrl(
                    GeneralUtils.stringByTrimmingSpaceCharacter(info.optString("Twitter")));
            member.setCountry(info.optString("Country"));
            member.setProfileUrl(
                    GeneralUtils.stringByTrimmingSpaceCharacter(info.optString("ProfileUrl")));
            member.setOccupation(info.optString("Occupation"));
            member.setSex(info.optString("Sex"));
            member.setFollowed(info.optBoolean("Followed", false));

            int newNotifyInt, toTickLookInt, allowCommentInt, toPostLookInt;
            // Settings flags arrive as number strings: an absent flag or 0 means off, and any
            // other integer means on. Example: "1" gives true. A non-numeric flag throws
            // NumberFormatException.
            if (info.has("setting")) {

                JSONObject setting = info.getJSONObject("setting");
                toPostLookInt = Integer.valueOf(setting.optString("self_post_look", "0"));
                member.setToPostLook(toPostLookInt == 0 ? false : true);

                allowCommentInt = Integer.valueOf(setting.optString("allow_comment", "0"));
                member.setIsAllowComment(allowCommentInt == 0 ? false : true);

                toTickLookInt = Integer.valueOf(setting.optString("self_ticked_look", "0"));
                member.setToTickLook(toTickLookInt == 0 ? false : true);

                newNotifyInt = Integer.valueOf(setting.optString("is_news_notify", "0"));
                member.setShowNewNotify(newNotifyInt == 0 ? false : true);
            }

            // optInt also accepts numeric strings and falls back to 0.
            member.setNumOfLook(info.optInt("NoOfLook", 0));
            member.setNumOfTick(info.optInt("NoOfTick", 0));
            member.setNumOfFollower(info.optInt("NoOfFollower", 0));
            member.setYearOfBirth(info.optString("YearOfBirth"));
            member.setZodiac(info.optString("Zodiac"));

            // Required; a missing MemberId throws.
            member.setMemberId(info.getString("MemberId"));

            // allowEditPass defaults to true when absent, the only flag here with that default.
            member.setAllowEditPass(info.optBoolean("allowEditPass", true));

            // Check if need to update the self Profile
            boolean isSelfProfile;
            // Compared against the session memberId, so callers that set memberId first (login and
            // the other sign-in calls) also get the session profile replaced here.
            isSelfProfile = info.getString("MemberId")
                    .equals(AppSession.sharedInstance().userInfo().memberId);

            if (isSelfProfile) {
                // The assignment is made while holding the session user-info object's monitor.
                synchronized (AppSession.sharedInstance().userInfo()) {
                    AppSession.sharedInstance().userInfo().profile = member;
                }
            }

            return member;

        } catch (JSONException e) {
            throw e;
        }
    }

    /**
     * Requires look, lookticked, following, follower and info objects, each section with items and
     * total; a missing one throws to the caller. parties is read only for members of type C.
     */
    private ProfileDetail getMemberProfile(JSONObject item) throws JSONException {
        ProfileDetail profile = new ProfileDetail();
        try {
            // Parse the look content
            JSONArray items;
            ArrayList<PostItem> looksArr = new ArrayList<PostItem>();
            JSONObject lookInfo = item.getJSONObject("look");
            items = lookInfo.getJSONArray("items");
            int totalLook = lookInfo.getInt("total");
            for (int i = 0; i < items.length(); ++i) {
                JSONObject look = items.getJSONObject(i);
                looksArr.add(getPostItem(look));
            }
            profile.setLooksArr(looksArr, totalLook);

            // Parse the ticked look content
            ArrayList<PostItem> tickedArr = new ArrayList<PostItem>();
            JSONObject tickedInfo = item.getJSONObject("lookticked");
            items = tickedInfo.getJSONArray("items");
            int totalTickedLook = tickedInfo.getInt("total");
            for (int i = 0; i < items.length(); ++i) {
                JSONObject look = items.getJSONObject(i);
                tickedArr.add(getPostItem(look));
            }
            profile.setTickedArr(tickedArr, totalTickedLook);

            // Parse the following list
            ArrayList<FollowDetail> followingArr = new ArrayList<FollowDetail>();
            JSONObject followingInfo = item.getJSONObject("following");
            items = followingInfo.getJSONArray("items");
            int totalFollowing = followingInfo.getInt("total");
            for (int i = 0; i < items.length(); ++i) {
                JSONObject following = items.getJSONObject(i);
                followingArr.add(getFollowItem(following));
            }
            profile.setFollowingArr(followingArr, totalFollowing);

            // Parse the follower list
            ArrayList<FollowDetail> followerArr = new ArrayList<FollowDetail>();
            JSONObject followerInfo = item.getJSONObject("follower");
            items = followerInfo.getJSONArray("items");
            int totalFollower = followerInfo.getInt("total");
            for (int i = 0; i < items.length(); ++i) {
                JSONObject follower = items.getJSONObject(i);
                followerArr.add(getFollowItem(follower));
            }
            profile.setFollowerArr(followerArr, totalFollower);

            // Parse the Member Info
            JSONObject info = item.getJSONObject("info");
            // getMemberInfo may also replace the session profile when this is the logged-in
            // member.
            profile.setMemberInfo(getMemberInfo(info));

            // Parse hl parties
            String memberType = info.optString("MemberType", "M");
            // MemberType is read again from info, with the same M default as in getMemberInfo.
            if (memberType.equals("C") && item.has("parties")) {
                ArrayList<HLPartiesDetail> hlPartiesList = new ArrayList<HLPartiesDetail>();
                JSONObject partiesInfo = item.getJSONObject("parties");
                int totalHLParties = 0;
                if (partiesInfo.has("items")) {
                    JSONArray partiesItem = partiesInfo.getJSONArray("items");
                    totalHLParties = partiesInfo.getInt("total");
                    for (int i = 0; i < partiesItem.length(); ++i) {
                        JSONObject parties = partiesItem.getJSONObject(i);
                        hlPartiesList.add(getPartiesDetail(parties));
                    }
                }
                // Set only for type C; the parties of other profiles are left unset.
                profile.setPartiesArr(hlPartiesList, totalHLParties);
            }

            return profile;

        } catch (JSONException e) {
            throw e;
        }
    }

    /**
     * Shared by the country, zodiac and colour lists. The success object is a list of
     * GeneralTagItem.
     */
    private void getGeneralTag(final ApiNotification notificationType, final String apiUrl,
                               final Map<String, Object> params) {
        onPrepareProgressDialog(notificationType);
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                onApiCallStart(notificationType, params);
                try {
                    HttpResponse httpResponse = HttpConnectionHelper.getHttpPostResponse(apiUrl,
                            params);
                    if (httpResponse != null) {
                        JSONObject json = HttpConnectionHelper
                                .getJSONFromHttpResponse(httpResponse);
                        if (json != null) {
                            if (isApiSuccess(json)) {
                                try {
                                    ArrayList<GeneralTagItem> countryArr = new ArrayList<GeneralTagItem>();
                                    JSONArray items = json.getJSONArray("items");
                                    for (int i = 0; i < items.length(); ++i) {
                                        // A cast rather than getJSONObject: a non-object entry
                                        // throws ClassCastException, which the outer catch also
                                        // handles.
                                        JSONObject obj = (JSONObject) items.get(i);
                                        GeneralTagItem item = new GeneralTagItem();
                                        item.setValue(obj.getString("value"));
                                        // All three localised labels are required for each item,
                                        // along with value.
                                        item.setItemStr(obj.getString("en"), obj.getString("zh"),
                                                obj.getString("cn"));
                                        countryArr.add(item);
                                    }
                                    onApiCallSuccess(notificationType, countryArr, params);
                                    return;

                                } catch (JSONException e) {
                                    throw e;
                                }
                            }
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    handleNetworkError(e);
                }
                onApiCallFail(notificationType, null, params);
            }
        });
    }

    /**
     * POST to <b>/getGeneralTag</b> with parameter 'type' = 'country'
     */
    public void getCountryList(Context context) {
        // Sent without a token; the parsing is shared through getGeneralTag.
        final ApiNotification notificationType = ApiNotification.ApiGetCountryListResponse;
        final String apiUrl = String.format("%sgetGeneralTag", AppSession.getApiDomain(context));
        final Map<String, Object> params = new HashMap<String, Object>();
        params.put("type", "country");
        params.put("platform", "android");
        params.put("deviceOSVersion", ApiConfig.SYSTEM_VERSION);
        params.put("appVersion", ApiConfig.APP_VERSION);
        getGeneralTag(notificationType, apiUrl, params);
    }

    /**
     * POST to <b>/getGeneralTag</b> with parameter 'type' = 'zodiac'
     */
    public void getZodiacList(Context context) {
        final ApiNotification notificationType = ApiNotification.ApiGetZodiacListResponse;
        final String apiUrl = String.format("%sgetGeneralTag", AppSession.getApiDomain(context));
        final Map<String, Object> params = new HashMap<String, Object>();
        params.put("type", "zodiac");
        params.put("platform", "android");
        params.put("deviceOSVersion", ApiConfig.SYSTEM_VERSION);
        params.put("appVersion", ApiConfig.APP_VERSION);
        getGeneralTag(notificationType, apiUrl, params);
    }

    /**
     * POST to <b>/getGeneralTag</b> with parameter 'type' = 'color'
     */
    public void getColorList(Context context) {
        final ApiNotification notificationType = ApiNotification.ApiGetColorListResponse;
        final String apiUrl = String.format("%sgetGeneralTag", AppSession.getApiDomain(context));
        final Map<String, Object> params = new HashMap<String, Object>();
        params.put("type", "color");
        params.put("platform", "android");
        params.put("deviceOSVersion", ApiConfig.SYSTEM_VERSION);
        params.put("appVersion", ApiConfig.APP_VERSION);
        getGeneralTag(notificationType, apiUrl, params);
    }

    public void updateProfile(Context context, TALMember profile) {
        DebugLogger.i("updateProfile");
        // Sends every editable profile field, with empty strings for unset ones, and the two share
        // flags as 1 or 0. On success the token field is the object passed, and the session
        // profile is not touched here.
        final ApiNotification notificationType = ApiNotification.ApiUpdateProfileResponse;
        final String apiUrl = String.format("%supdateProfile", AppSession.getApiDomain(context));
        final Map<String, Object> params = new HashMap<String, Object>();

        params.put("token", checkInputIsEmpty(token));
        params.put("displayName", checkInputIsEmpty(profile.getDisplayName()));
        params.put("email", checkInputIsEmpty(profile.getEmail()));
        params.put("yearOfBirth", checkInputIsEmpty(profile.getYearOfBirth()));
        params.put("sex", checkInputIsEmpty(profile.getSex()));
        params.put("country", checkInputIsEmpty(profile.getCountry()));
        params.put("zodiac", checkInputIsEmpty(profile.getZodiac()));
        params.put("occupation", checkInputIsEmpty(profile.getOccupation()));
        params.put("profileUrl", checkInputIsEmpty(profile.getProfileUrl()));
        params.put("blogUrl", checkInputIsEmpty(profile.getBlogUrl()));
        params.put("twitter", checkInputIsEmpty(profile.getTwitterUrl()));
        params.put("weibo", checkInputIsEmpty(profile.getWeiboUrl()));
        params.put("description", checkInputIsEmpty(profile.getDescription()));
        // Example: toTickLook true and toPostLook false send tickToShare 1 and postToShare 0.
        params.put("tickToShare", profile.toTickLook() ? "1" : "0");
        params.put("postToShare", profile.toPostLook() ? "1" : "0");
        params.put("platform", "android");
        params.put("deviceOSVersion", ApiConfig.SYSTEM_VERSION);
        params.put("appVersion", ApiConfig.APP_VERSION);

        onPrepareProgressDialog(notificationType);
        executorService.execute(new Runnable() {

            @Override
            public void run() {
                onApiCallStart(notificationType, params);
                try {
                    HttpResponse httpResponse = HttpConnectionHelper.getHttpPostResponse(apiUrl,
                            params);
                    if (httpResponse != null) {
                        JSONObject json = HttpConnectionHelper
                                .getJSONFromHttpResponse(httpResponse);
                        if (json != null) {
                            if (isApiSuccess(json)) {
                                onApiCallSuccess(notificationType, token, params);
                                return;
                            }
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    handleNetworkError(e);
                }
                onApiCallFail(notificationType, null, params);
            }
        });
    }

    public void updateProfilePicture(Context context, String token, byte[] imageData) {
        // Uploads the picture as a multipart part named image. The success object is
        // items.realPath with surrounding spaces trimmed, or empty when absent.
        final ApiNotification notificationType = ApiNotification.ApiUploadProfilePictResponse;
        final String apiUrl = String.format("%supdateProfilePicture",
                AppSession.getApiDomain(context));
        final Map<String, Object> params = new HashMap<String, Object>();

        params.put("token", checkInputIsEmpty(token));
        params.put("platform", "android");
        params.put("deviceOSVersion", ApiConfig.SYSTEM_VERSION);
        params.put("appVersion", ApiConfig.APP_VERSION);

        onPrepareProgressDialog(notificationType);
        executorService.execute(new Runnable() {

            @Override
            public void run() {
                onApiCallStart(notificationType, params);
                try {
                    InputStream is = HttpConnectionHelper.postMultipartImageRequest(apiUrl, params,
                            "image",
                            imageData);
                    if (is != null) {
                        JSONObject json = HttpConnectionHelper.getJSONFromInputStream(is);
                        if (json != null) {
                            if (isApiSuccess(json)) {
                                try {
                                    String url = GeneralUtils.stringByTrimmingSpaceCharacter(
                                            json.getJSONObject("items").optString("realPath"));
                                    onApiCallSuccess(notificationType, url, params);
                                    return;

                                } catch (JSONException e) {
                                    throw e;
                                }
                            }
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    handleNetworkError(e);
                }
                onApiCallFail(notificationType, null, params);
            }
        });
    }

    /**
     * POST to <b>/changePass</b>; both passwords are sent as MD5, as login sends its password. On
     * success the new password is stored for the next automatic log-in.
     */
    public void changePass(Context context, String token, String oldPassword, String newPassword) {
        final ApiNotification notificationType = ApiNotification.ApiChangePwdResponse;
        final String apiUrl = String.format("%schangePass", AppSession.getApiDomain(context));
        final Map<String, Object> params = new HashMap<String, Object>();

        params.put("token", checkInputIsEmpty(token));
        params.put("oldPassword", checkPasswordIsEmpty(oldPassword));
        params.put("newPassword", checkPasswordIsEmpty(newPassword));
        params.put("platform", "android");
        params.put("deviceOSVersion", ApiConfig.SYSTEM_VERSION);
        params.put("appVersion", ApiConfig.APP_VERSION);

        onPrepareProgressDialog(notificationType);
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                onApiCallStart(notificationType, params);
                try {
                    HttpResponse httpResponse = HttpConnectionHelper.getHttpPostResponse(apiUrl,
                            params);
                    if (httpResponse != null) {
                        JSONObject json = HttpConnectionHelper
                                .getJSONFromHttpResponse(httpResponse);
                        if (json != null) {
                            if (isApiSuccess(json)) {
                                // Runs on the pool thread only after the server accepts. It
                                // receives the newPassword argument as passed in, not its digest.
                                AppSession.setAccountPassword(context, newPassword);
                                onApiCallSuccess(notificationType, "", params);
                                return;
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    handleNetworkError(e);
                }
                onApiCallFail(notificationType, null, params);
            }
        });
    }

    public void search(Context context, SearchActivity.SearchMode mode, String type, String page,
                       String offset, String keyword) {
        // One endpoint serves every search kind, and mode picks the parser: users and brands
        // become TALMember, articles become ArticleDetail, and anything else becomes PostItem. The
        // success map holds total and list.
        final ApiNotification notificationType = ApiNotification.ApiSearchResponse;
        final String apiUrl = String.format("%ssearch", AppSession.getApiDomain(context));
        final Map<String, Object> params = new HashMap<String, Object>();

        params.put("token", checkInputIsEmpty(token));
        params.put("type", checkInputIsEmpty(type));
        params.put("page", checkInputIsEmpty(page));
        params.put("offset", checkInputIsEmpty(offset));
        params.put("keyword", checkInputIsEmpty(keyword));
        params.put("platform", "android");
        params.put("deviceOSVersion", ApiConfig.SYSTEM_VERSION);
        params.put("appVersion", ApiConfig.APP_VERSION);

        onPrepareProgressDialog(notificationType);
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                onApiCallStart(notificationType, params);
                try {
                    HttpResponse httpResponse = HttpConnectionHelper.getHttpPostResponse(apiUrl,
                            params);
                    if (httpResponse != null) {
                        JSONObject json = HttpConnectionHelper
                                .getJSONFromHttpResponse(httpResponse);
                        if (json != null) {
                            if (isApiSuccess(json)) {
                                // items and total are required. No inner catch wraps this parsing,
                                // so a JSON error goes to the outer catch.
                                JSONArray items = json.getJSONArray("items");
                                String total = json.getString("total");
                                HashMap<String, Object> data = new HashMap<String, Object>();
                                data.put("total", total);

                                if (mode == SearchMode.USERS || mode == SearchMode.BRANDS) {
                                    ArrayList<TALMember> usersArr = new ArrayList<TALMember>();
                                    for (int i = 0; i < items.length(); ++i) {
                                        JSONObject info = items.getJSONObject(i);
                                        // getMemberInfo can also refresh the session profile if
                                        // the logged-in member appears in the results.
                                        TALMember member = getMemberInfo(info);
                                        usersArr.add(member);
                                    }
                                    data.put("list", usersArr);

                                } else if (mode == SearchMode.ARTICLES) {
                                    ArrayList<ArticleDetail> articleArr = new ArrayList<ArticleDetail>();
                                    for (int i = 0; i < items.length(); i++) {
                                        JSONObject article = items.getJSONObject(i);
                                        articleArr.add(getArticleData(article));
                                    }
                                    data.put("list", articleArr);

                                } else {
                                    ArrayList<PostItem> lookArr = new ArrayList<PostItem>();
                                    for (int index = 0; index < items.length(); ++index) {
                                        JSONObject look = items.getJSONObject(index);
                                        lookArr.add(getPostItem(look));
                                    }
                                    data.put("list", lookArr);
                                }
                                onApiCallSuccess(notificationType, data, params);
                                return;
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    handleNetworkError(e);
                }
                onApiCallFail(notificationType, null, params);
            }
        });
    }

    public void searchPartiesMatch(Context context, String page, String offset, String keyword) {
        // Searches parties by hashtag, with the type string taken from resources. The reply's
        // items is an object keyed by tag, and each value holds its own total and look array.
        final ApiNotification notificationType = ApiNotification.ApiSearchPartiesMatchResponse;
        final String apiUrl = String.format("%ssearch", AppSession.getApiDomain(context));
        final Map<String, Object> params = new HashMap<String, Object>();

        params.put("token", checkInputIsEmpty(token));
        // The type value comes from string resources instead of a caller argument.
        params.put("type", context.getString(R.string.search_hashtagterm_type));
        params.put("page", checkInputIsEmpty(page));
        params.put("offset", checkInputIsEmpty(offset));
        params.put("keyword", checkInputIsEmpty(keyword));
        params.put("platform", "android");
        params.put("deviceOSVersion", ApiConfig.SYSTEM_VERSION);
        params.put("appVersion", ApiConfig.APP_VERSION);

        onPrepareProgressDialog(notificationType);
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                onApiCallStart(notificationType, params);
                try {
                    HttpResponse httpResponse = HttpConnectionHelper.getHttpPostResponse(apiUrl,
                            params);
                    if (httpResponse != null) {
                        JSONObject json = HttpConnectionHelper
                                .getJSONFromHttpResponse(httpResponse);
                        if (json != null) {
                            if (isApiSuccess(json)) {
                                // total is optional. When absent it becomes an empty string and is
                                // treated as 0, so items is not read at all. Example: a missing
                                // total or "0" gives an empty list.
                                String totalStr =
                                        json.has("total") ? json.getString("total") : "";

                                HashMap<String, Object> data = new HashMap<String, Object>();
                                data.put("total", totalStr);

                                ArrayList<HashMap<String, Object>> partiesArr =
                                        new ArrayList<HashMap<String, Object>>();

                                // Integer.valueOf on a non-numeric total throws, and the call
                                // fails.
                                int total =
                                        TextUtils.isEmpty(totalStr) ? 0 : Integer.valueOf(totalStr);

                                if (total > 0) {
                                    JSONObject items = json.getJSONObject("items");
                                    Iterator<?> keys = items.keys();
                                    while (keys.hasNext()) {
                                        String key = (String) keys.next();
                                        // Values that are not objects are skipped. Each party
                                        // becomes a map with the keys tag, total and list.
                                        if (items.get(key) instanceof JSONObject) {
                                            HashMap<String, Object> partyData =
                                                    new HashMap<String, Object>();
                                            // The tag is the key in items, not a field of the
                                            // value.
                                            partyData.put("tag", key);

                                            JSONObject parties = items.getJSONObject(key);
                                            String partyLookTotal = parties.getString("total");
                                            partyData.put("total", partyLookTotal);

                                            JSONArray partiesItems = parties.getJSONArray("items");
                                            ArrayList<PostItem> lookArr = new ArrayList<PostItem>();
                                            for (int partiesIndex = 0; partiesIndex < partiesItems
                                                    .length(); ++partiesIndex) {
                                                JSONObject look =
                                                        partiesItems.getJSONObject(partiesIndex);
                                                lookArr.add(getPostItem(look));
                                            }

                                            partyData.put("list", lookArr);
                                            partiesArr.add(partyData);
                                        }
                                    }
                                }
                                data.put("list", partiesArr);
                                onApiCallSuccess(notificationType, data, params);
                                return;
                            }
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    handleNetworkError(e);
                }
                onApiCallFail(notificationType, null, params);
            }
        });
    }

    public void searchItem(Context context, String brandMasterId, String lookItemMasterId,
                           String page, String offset) {
        // Searches looks that contain a given brand and item. The success map holds total and a
        // list of PostItem.
        final ApiNotification notificationType = ApiNotification.ApiSearchItemResponse;
        final String apiUrl = String.format("%ssearchItem", AppSession.getApiDomain(context));
        final Map<String, Object> params = new HashMap<String, Object>();

        params.put("token", checkInputIsEmpty(token));
        params.put("brandMasterId", checkInputIsEmpty(brandMasterId));
        params.put("theLookItemMasterId", checkInputIsEmpty(lookItemMasterId));
        params.put("page", checkInputIsEmpty(page));
        params.put("offset", checkInputIsEmpty(offset));
        params.put("platform", "android");
        params.put("deviceOSVersion", ApiConfig.SYSTEM_VERSION);
        params.put("appVersion", ApiConfig.APP_VERSION);

        onPrepareProgressDialog(notificationType);
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                onApiCallStart(notificationType, params);
                try {
                    HttpResponse httpResponse = HttpConnectionHelper.getHttpPostResponse(apiUrl,
                            params);
                    if (httpResponse != null) {
                        JSONObject json = HttpConnectionHelper
                                .getJSONFromHttpResponse(httpResponse);
                        if (json != null) {
                            if (isApiSuccess(json)) {
                                JSONArray items = json.getJSONArray("items");
                                String total = json.getString("total");
                                HashMap<String, Object> data = new HashMap<String, Object>();
                                data.put("total", total);

                                ArrayList<PostItem> lookArr = new ArrayList<PostItem>();
                                for (int index = 0; index < items.length(); ++index) {
                                    JSONObject look = items.getJSONObject(index);
                                    lookArr.add(getPostItem(look));
                                }
                                data.put("list", lookArr);
                                onApiCallSuccess(notificationType, data, params);
                                return;
                            }
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    handleNetworkError(e);
                }
                onApiCallFail(notificationType, null, params);
            }
        });
    }

    public void nominateUserSuggestion(Context context, String displayName, String page,
                                       String offset, String excludeMemberId) {
        // Suggests members by display name while excluding one id. Each list entry is a
        // three-element String array of member id, display name and profile path, in that order.
        final ApiNotification notificationType = ApiNotification.ApiGetUserSuggestionResponse;
        final String apiUrl = String.format("%snominateUserSuggestion",
                AppSession.getApiDomain(context));
        final Map<String, Object> params = new HashMap<String, Object>();

        params.put("token", checkInputIsEmpty(token));
        params.put("displayName", checkInputIsEmpty(displayName));
        params.put("page", checkInputIsEmpty(page));
        params.put("offset", checkInputIsEmpty(offset));
        params.put("exclude", checkInputIsEmpty(excludeMemberId));
        params.put("platform", "android");
        params.put("deviceOSVersion", ApiConfig.SYSTEM_VERSION);
        params.put("appVersion", ApiConfig.APP_VERSION);

        onPrepareProgressDialog(notificationType);
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                onApiCallStart(notificationType, params);
                try {
                    HttpResponse httpResponse = HttpConnectionHelper.getHttpPostResponse(apiUrl,
                            params);
                    if (httpResponse != null) {
                        JSONObject json = HttpConnectionHelper
                                .getJSONFromHttpResponse(httpResponse);
                        if (json != null) {
                            if (isApiSuccess(json)) {
                                JSONArray items = json.getJSONArray("items");
                                String total = json.getString("total");
                                HashMap<String, Object> data = new HashMap<String, Object>();
                                data.put("total", total);

                                ArrayList<String[]> userData = new ArrayList<String[]>();
                                for (int index = 0; index < items.length(); ++index) {
                                    JSONObject userInfo = items.getJSONObject(index);
                                    // opt getters give empty strings for missing fields, so every
                                    // array has three non-null entries.
                                    String memberId = userInfo.optString("MemberId");
                                    String displayName = userInfo.optString("DisplayName");
                                    String profilePath = userInfo.optString("ProfilePath");

                                    String[] info = {memberId, displayName, profilePath};
                                    userData.add(info);
                                }
                                data.put("list", userData);
                                onApiCallSuccess(notificationType, data, params);
                                return;
                            }
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    handleNetworkError(e);
                }
                onApiCallFail(notificationType, null, params);
            }
        });
    }

    public void getBanner(Context context) {
        // Replaces the banner cache. Listeners get an empty string and read banners through
        // getBannerListByCat or getBannerListByType.
        final ApiNotification notificationType = ApiNotification.ApiGetBannerResponse;
        final String apiUrl = String.format("%sgetBanner", AppSession.getApiDomain(context));
        final Map<String, Object> params = new HashMap<String, Object>();

        params.put("token", checkInputIsEmpty(token));
        // device is sent as the fixed value mobile.
        params.put("device", "mobile");
        params.put("platform", "android");
        params.put("deviceOSVersion", ApiConfig.SYSTEM_VERSION);
        params.put("appVersion", ApiConfig.APP_VERSION);

        onPrepareProgressDialog(notificationType);
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                onApiCallStart(notificationType, params);
                try {
                    HttpResponse httpResponse = HttpConnectionHelper.getHttpPostResponse(apiUrl,
                            params);
                    if (httpResponse != null) {
                        JSONObject json = HttpConnectionHelper
                                .getJSONFromHttpResponse(httpResponse);
                        if (json != null) {
                            if (isApiSuccess(json)) {
                                JSONArray items = json.getJSONArray("items");

                                ArrayList<DFPBannerData> newBannerList = new ArrayList<DFPBannerData>();
                                for (int index = 0; index < items.length(); ++index) {
                                    JSONObject bannerinfo = items.getJSONObject(index);

                                    DFPBannerData banner = new DFPBannerData();
                                    // Key, BannerId, Type and Category are required. A single
                                    // banner missing any of them fails the whole call and keeps
                                    // the previous list.
                                    banner.setBannerKey(bannerinfo.getString("Key"));
                                    banner.setBannerId(bannerinfo.getString("BannerId"));
                                    banner.setBannerType(bannerinfo.getString("Type"));
                                    banner.setBannerCatType(bannerinfo.getString("Category"));

                                    // Width, Height and Row default to 0 when empty; non-numeric
                                    // text throws and fails the call.
                                    String width = bannerinfo.optString("Width");
                                    banner.setBannerWidth(TextUtils.isEmpty(width) ? 0 :
                                            Integer.valueOf(width));

                                    String height = bannerinfo.optString("Height");
                                    banner.setBannerHeight(TextUtils.isEmpty(height) ? 0 :
                                            Integer.valueOf(height));

                                    String row = bannerinfo.optString("Row");
                                    banner.setRow(TextUtils.isEmpty(row) ? 0 : Integer.valueOf(
                                            row));

                                    String isActive = bannerinfo.optString("IsActive");
                                    int isActiveBool = TextUtils.isEmpty(isActive) ?
                                            0 : Integer.valueOf(isActive);

                                    // An IsActive above 0 enables the banner. Example: "1" enables
                                    // it, while "0" or a missing value disables it.
                                    banner.setEnable(isActiveBool > 0);
                                    newBannerList.add(banner);
                                }
                                // A single assignment of the fully built list, so readers see
                                // either the old list or the complete new one.
                                bannerList = newBannerList;
                                onApiCallSuccess(notificationType, "", params);
                                return;
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    handleNetworkError(e);
                }
                onApiCallFail(notificationType, null, params);
            }
        });
    }

    /***********************************************************
     ********************** ApiStatus ************************
     ***********************************************************/
    public static class ApiStatus {
        /**
         * Both fields are package-private. Every failure report in this class passes null instead
         * of an ApiStatus.
         */
        int errorCode;
        String errorMsg;

        public ApiStatus() {
        }

        public ApiStatus(int errorCode, String errorMsg) {
            this.errorCode = errorCode;
            this.errorMsg = errorMsg;
        }

        /**
         * Only code 1 counts here, while isApiSuccess also accepts 3001.
         */
        public boolean isSuccess() {
            return errorCode == 1;
        }
    }

    /***********************************************************
     *********************** Handler **************************
     ***********************************************************/
    private boolean isApiSuccess(JSONObject json) {
        // Runs on the pool thread for each parsed reply and returns true only for codes 1 and
        // 3001. Side effects by code: 3003 shows a dialog whose button logs out, 9999 with items
        // shows a two-button prompt, and other codes show the server message. A reply lacking
        // error, code or msg returns false silently.
        DebugLogger.e("||||||||||||||||||||| isApiSuccess |||||||||||||||||||||");
        boolean apiSuccess = false;
        String errorMsg;
        try {
            JSONObject error = json.getJSONObject("error");
            DebugLogger.e("error = " + error.toString());

            // code and msg are both required; missing either jumps to the catch, and no alert is
            // shown.
            final int errorCode = error.getInt("code");
            errorMsg = error.getString("msg");

            // Fetched once. The dialog listeners below capture it, so they act on the activity
            // that was active when the reply arrived.
            final BaseFragmentActivity activeActivity = GeneralUtils.tickalookApp.getActiveActivity();

            switch (errorCode) {
                case 1:
                case 3001:
                    apiSuccess = true;
                    break;

                // Returns straight away, so the generic alert at the end is not shown as well.
                case 3003:
                    // With no live activity nothing is shown, and the call still fails.
                    if (activeActivity != null && !activeActivity.isFinishing()) {
                        DialogInterface.OnClickListener posClick = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (activeActivity != null && !activeActivity.isFinishing()) {
                                    // Runs on the UI thread when the button is pressed and
                                    // re-checks the activity, which may have finished while the
                                    // dialog was open.
                                    activeActivity.logout(activeActivity.apiCallback);
                                }
                            }
                        };

                        String okBtnTxt = activeActivity.getString(R.string.ok);
                        // Only a positive button is passed; the negative label and listener are
                        // null.
                        showCustomAlertDialog(errorMsg, okBtnTxt, posClick, null, null);
                    }

                    return false;

                case 9999:
                    // Without items the reply fails silently, with no dialog.
                    if (!json.has("items")) {
                        return false;
                    } else {
                        JSONObject item = json.getJSONObject("items");
                        String url = item.optString("path");
                        String btnTxt = item.optString("text");
                        String cancelBtnTxt = item.optString("cancelText");

                        // With no live activity this leaves the switch, and the generic alert at
                        // the end shows errorMsg instead.
                        if (activeActivity == null || activeActivity.isFinishing()) {
                            break;
                        } else {
                            if (TextUtils.isEmpty(btnTxt)) {
                                btnTxt = activeActivity.getString(R.string.ok);
                            }

                            // The button labelled with cancelText dismisses the dialog and reopens
                            // the current activity. The button labelled with text (OK when empty)
                            // opens items.path in a browser and only then dismisses.
                            DialogInterface.OnClickListener posClick = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    if (activeActivity != null && !activeActivity.isFinishing()) {
                                        activeActivity.reopenActivity();
                                    }
                                }
                            };
                            DialogInterface.OnClickListener negClick = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // When the path is empty or the activity has finished, nothing
                                    // happens and the dialog stays open.
                                    if (!TextUtils.isEmpty(url) && activeActivity != null && !activeActivity.isFinishing()) {
                                        activeActivity.openUrlInBrowser(url);
                                        dialog.dismiss();
                                    }
                                }
                            };

                            showCustomAlertDialog(errorMsg, cancelBtnTxt, posClick, btnTxt, negClick);
                            return false;
                        }
                    }
                // 9999 with a live activity has already returned, so only the no-activity case
                // reaches this point.
                default:
                    break;
            }

        } catch (JSONException e) {
            // A reply missing error, code or msg lands here. errorMsg is emptied so that no alert
            // follows.
            DebugLogger.e("JSONException = " + e.getMessage());
            errorMsg = "";
        }

        // Shown for any non-success code not handled above, as long as the server sent a message.
        if (!apiSuccess && !TextUtils.isEmpty(errorMsg)) {
            showAlertMessage(errorMsg);
        }

        return apiSuccess;
    }

    /**
     * Clears the session using the application context. Then, if an activity is live, it signs out
     * of Facebook and has the activity re-check the session.
     */
    private void handleLogout() {
        AppSession.sharedInstance().logout(GeneralUtils.applicationContext);

        BaseFragmentActivity activeActivity = GeneralUtils.tickalookApp.getActiveActivity();
        if (activeActivity != null && !activeActivity.isFinishing()) {
            activeActivity.logoutFacebook();
            activeActivity.checkIfAppSessionValid();
        }
    }

    /**
     * Hands the linking flow to the active activity, passing an empty string when the server gave
     * no existing e-mail.
     */
    private void linkUpFacebook(String existingEmail, String fbID, String email,
                                String displayName) {
        BaseFragmentActivity activeActivity = GeneralUtils.tickalookApp.getActiveActivity();
        activeActivity.toLinkUp(TextUtils.isEmpty(existingEmail) ? "" : existingEmail, fbID, email,
                displayName);
    }

    private void showCustomAlertDialog(final String alertMsg, final String posStr,
                                       final DialogInterface.OnClickListener posClick, final String negStr,
                                       final DialogInterface.OnClickListener negClick) {

        // Posts to the UI thread when an activity is live, and checks isFinishing again there
        // because the activity can finish before the post runs. Both fallbacks start
        // AlertDialogActivity with only the message, so the button labels and listeners are
        // dropped.
        final BaseFragmentActivity activeActivity = GeneralUtils.tickalookApp.getActiveActivity();
        if (activeActivity != null && !activeActivity.isFinishing()) {
            activeActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!activeActivity.isFinishing()) {
                        activeActivity.showCustomAlertDialog(alertMsg, posStr, posClick, negStr,
                                negClick);
                    } else {
                        Intent intent = new Intent(GeneralUtils.applicationContext,
                                AlertDialogActivity.class);
                        intent.putExtra("EXTRA_INTENT_MESSAGE", alertMsg);
                        // FLAG_ACTIVITY_NEW_TASK is required when an activity is started from the
                        // application context rather than from an activity.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        GeneralUtils.applicationContext.startActivity(intent);
                    }
                }
            });

        } else {
            Intent intent = new Intent(GeneralUtils.applicationContext, AlertDialogActivity.class);
            intent.putExtra("EXTRA_INTENT_MESSAGE", alertMsg);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            GeneralUtils.applicationContext.startActivity(intent);
        }
    }

    private void showAlertMessage(final String alertMsg) {

        // Same routing as showCustomAlertDialog, for a plain alert with one message.
        final BaseFragmentActivity activeActivity = GeneralUtils.tickalookApp.getActiveActivity();
        if (activeActivity != null && !activeActivity.isFinishing()) {
            activeActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!activeActivity.isFinishing()) {
                        activeActivity.showAlertDialog(alertMsg);
                    } else {
                        Intent intent = new Intent(GeneralUtils.applicationContext,
                                AlertDialogActivity.class);
                        intent.putExtra("EXTRA_INTENT_MESSAGE", alertMsg);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        GeneralUtils.applicationContext.startActivity(intent);
                    }
                }
            });

        } else {
            Intent intent = new Intent(GeneralUtils.applicationContext, AlertDialogActivity.class);
            intent.putExtra("EXTRA_INTENT_MESSAGE", alertMsg);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            GeneralUtils.applicationContext.startActivity(intent);
        }
    }

    /**
     * Picks the message by exception type: timeouts give the network-instability text and JSON
     * errors give try-again. Any other exception gives check-network if the device is offline, and
     * try-again otherwise.
     */
    private void handleNetworkError(Exception e) {
        String errorMsg = "";
        DebugLogger.e("handleNetworkError = " + e.getMessage());

        if (e instanceof SocketTimeoutException || e instanceof ConnectTimeoutException) {
            DebugLogger.e("SocketTimeoutException || ConnectTimeoutException");
            errorMsg = GeneralUtils.applicationContext.getString(R.string.network_instability);

        } else if (e instanceof JSONException) {
            DebugLogger.e("JSONException");
            errorMsg = GeneralUtils.applicationContext.getString(R.string.try_again);

        } else {
            DebugLogger.e("Exception");
            // Online status is checked only for exceptions that are neither timeouts nor JSON
            // errors.
            if (!GeneralUtils.isDeviceOnline(GeneralUtils.applicationContext)) {
                errorMsg = GeneralUtils.applicationContext.getString(R.string.check_network);
            } else {
                errorMsg = GeneralUtils.applicationContext.getString(R.string.try_again);
            }
        }

        // With a live activity the message is not shown directly: the activity re-downloads the
        // app config file, passing a listener built from the message. Otherwise
        // AlertDialogActivity shows the message.
        final BaseFragmentActivity activeActivity = GeneralUtils.tickalookApp.getActiveActivity();
        if (activeActivity != null && !activeActivity.isFinishing()) {
            final String alertMessage = errorMsg;
            activeActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!activeActivity.isFinishing()) {
                        activeActivity.downloadAppConfFile(
                                activeActivity.newAppConfChangeListener(alertMessage));
                    }
                }
            });

        } else {
            Intent intent = new Intent(GeneralUtils.applicationContext, AlertDialogActivity.class);
            intent.putExtra("EXTRA_INTENT_MESSAGE", errorMsg);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            GeneralUtils.applicationContext.startActivity(intent);
        }
    }

    /***********************************************************
     ******************** Callback Abstract ******************
     ***********************************************************/
    public static abstract class Callback {
        /**
         * Weak, so a callback held in the singleton's listener map does not stop its activity from
         * being garbage collected. Once the reference is cleared, the dialog methods do nothing.
         */
        private WeakReference<BaseFragmentActivity> activity = null;
        /**
         * Set on the UI thread when a dialog is shown and never reset here; dismissProgressDialog
         * checks it before hiding.
         */
        boolean progressDialogShown;

        public Callback() {
            // A callback built without an activity never shows or hides a progress dialog.
            this.activity = new WeakReference<BaseFragmentActivity>(null);
        }

        public Callback(BaseFragmentActivity activity) {
            this.activity = new WeakReference<BaseFragmentActivity>(activity);
        }

        /**
         * Called by onPrepareProgressDialog on the caller's thread. The show itself is posted to
         * the UI thread, which checks isFinishing again before showing.
         */
        public void showProgressDialog() {
            final BaseFragmentActivity activity = this.activity.get();
            if (activity != null && !activity.isFinishing()) {
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (!activity.isFinishing()) {
                            activity.showProgressDialog();
                            progressDialogShown = true;
                        }
                    }
                });
            }
        }

        /**
         * Called from the pool thread before each success or failure handler. It hides the dialog
         * only if this callback has shown one.
         */
        public void dismissProgressDialog() {
            if (progressDialogShown) {
                final BaseFragmentActivity activity = this.activity.get();
                if (activity != null && !activity.isFinishing()) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!activity.isFinishing()) {
                                activity.hideProgressDialog();
                            }
                        }
                    });
                }
            }
        }

        // When Call API, if need to show progress dialog return true
        public boolean doPrepareProgressDialog() {
            // The default opts out. A subclass returns true to have a progress dialog shown when a
            // call of a type it is registered for is made.
            return false;
        }

        // notify the target when the API call starts
        abstract public void onApiCallStart(ApiNotification type, Map<String, Object> apiParams);

        // When Call API and Success
        abstract public void onApiCallSuccess(ApiNotification type, Object object,
                                              Map<String, Object> apiParams);

        // When Call API and Failed
        abstract public void onApiCallFail(ApiNotification type, ApiStatus status,
                                           Map<String, Object> apiParams);
    }
}
