/*
 * Keeps the app's per-user and per-device settings in one place. It has three parts: a
 * process-wide singleton that holds the current UserInfo, static in-memory fields for screen
 * state, and static accessors that read and write keys in a private SharedPreferences file.
 * Account email and password go to a second preferences file, opened through an
 * ObscuredSharedPreferences wrapper. Tag, color, brand, country and zodiac lists are turned into
 * strings by SerializeObject and written to their own named files. Every static accessor is
 * synchronized on the class, opens the preferences afresh and commits each write before it
 * returns, while logout clears in-memory state, the API token and cache, and the login and
 * preference keys.
 */
package com.weldevan.tickalook.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.weldevan.tickalook.R;
import com.weldevan.tickalook.api.ApiManager;
import com.weldevan.tickalook.camera.FlashLight;
import com.weldevan.tickalook.utils.DebugLogger;
import com.weldevan.tickalook.utils.GeneralUtils;
import com.weldevan.tickalook.utils.ObscuredSharedPreferences;
import com.weldevan.tickalook.utils.SerializeObject;
import com.weldevan.tickalook.view.CameraControl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class AppSession {
    /**
     * Keys within the FILE_NAME preferences, except EMAIL and PASSWORD, which are only ever stored
     * in the SECURE_FILE_NAME file.
     */
    private static final String FB_SESSION = "FacebookSession";
    private static final String EMAIL = "EMAIL";
    private static final String PASSWORD = "PASSWORD";
    private static final String FacebookId = "FacebookId";
    private static final String IS_POST_SHARING_ENABLE = "IS_POST_SHARING_ENABLE";
    private static final String IS_TICK_SHARING_ENABLE = "IS_TICK_SHARING_ENABLE";
    private static final String PUSH_NUMBER = "PUSH_NUMBER";
    private static final String APP_LANGUAGE = "APP_LANGUAGE";
    private static final String APP_VERSION = "APP_VERSION";
    private static final String FIRST_RUN_APP = "FIRST_RUN_APP";
    private static final String FLASH_LIGHT_MODE = "FLASH_LIGHT_MODE";
    private static final String COUNTDOWN_MODE = "COUNTDOWN_MODE";
    /**
     * Name of the plain preferences file used by most accessors below, including the date and
     * boolean entries stored under keys supplied by callers.
     */
    private static final String FILE_NAME = "Tickalook_Session_Data";
    private static final String SECURE_FILE_NAME = "Tickalook_Secure_Data";
    /**
     * File names handed to SerializeObject for the serialized lists; they name files, not
     * SharedPreferences keys.
     */
    private static final String ZODIAC_FILE_NAME = "Tickalook_Zodiac_Data";
    private static final String TAG_ITEM_FILE_NAME = "Tickalook_Tag_Data";
    private static final String BRANDS_FILE_NAME = "Tickalook_Brands_Data";
    private static final String COUNTRY_FILE_NAME = "Tickalook_Country_Data";
    private static final String COLOR_FILE_NAME = "Tickalook_Color_Data";
    /**
     * A preferences key in FILE_NAME despite its name; the value stored under it is a path string.
     */
    private static final String TAG_ICON_FILE_PATH = "TAG_ICON_FILE_PATH";
    private static final String GCM_REGISTRATION_ID = "GCM_REGISTRATION_ID";
    private static final String GCM_REGISTRATION_EXPIRY_TIME =
            "GCM_REGISTRATION_EXPIRY_TIME";
    private static final String API_DOMAIN = "API_DOMAIN";

    public static final String CONFIG_APP_VERSION = "CONFIG_APP_VERSION";
    public static final String CONFIG_API_URL = "CONFIG_API_URL";
    public static final String CONFIG_ITEM_TAG_LIST = "CONFIG_ITEM_TAG_LIST";
    public static final String CONFIG_ITEM_COLOR = "CONFIG_ITEM_COLOR";
    public static final String CONFIG_ZODIAC = "CONFIG_ZODIAC";
    public static final String CONFIG_COUNTRY = "CONFIG_COUNTRY";
    public static final String CONFIG_BRANDS_LIST = "CONFIG_BRANDS_LIST";

    public static final String ACTION_CHANGE_LANGUAGE =
            "com.weldevan.tickalook.ACTION_CHANGE_LANGUAGE";

    /**
     * Process-wide state kept only in memory, so it is lost when the process dies; logout resets
     * the two indices below but leaves these other three values as they are.
     */
    private static String profilePictURL;
    private static HashMap<String, UpdateLookData> updateLookDataArr;
    /**
     * Starts at -1 and is not reset by logout.
     */
    private static int updateCommentCount = -1;
    private static int currentMenuIndex = 0;
    /**
     * Starts at -1, the same value logout puts back, while logout returns the menu index to 0.
     */
    private static int currentTabIndex = -1;

    /**
     * Instance state of the singleton; logout replaces it with an empty UserInfo and userInfo()
     * creates one lazily.
     */
    private UserInfo userInfo;

    /**
     * Holder idiom: the JVM initializes this nested class, and so creates the single AppSession,
     * only on the first sharedInstance call, with no explicit locking needed.
     */
    private static class SingletonHolder {
        public static final AppSession INSTANCE = new AppSession();
    }

    public static synchronized void setUploadedProfilePict(String profile) {
        profilePictURL = profile;
    }

    public static synchronized String getUploadedProfilePict() {
        return profilePictURL;
    }

    /**
     * A null argument leaves an empty map rather than null; otherwise the caller's own map object
     * is stored, so later changes the caller makes to it are seen here. Before the first call the
     * getter returns null.
     */
    public static synchronized void setUpdateLookDataArr(
            HashMap<String, UpdateLookData> updateLookData) {
        updateLookDataArr = new HashMap<String, UpdateLookData>();
        if (updateLookData != null) {
            updateLookDataArr = updateLookData;
        }
    }

    public static synchronized HashMap<String, UpdateLookData> getUpdateLookDataArr() {
        return updateLookDataArr;
    }

    public static synchronized void setUpdateCommentCount(int commentCount) {
        updateCommentCount = commentCount;
    }

    public static synchronized int getUpdateCommentCount() {
        return updateCommentCount;
    }

    /**
     * In-memory only; logout sets it back to 0.
     */
    public static synchronized void setMenuIndex(int menuIndex) {
        currentMenuIndex = menuIndex;
    }

    public static synchronized int getMenuIndex() {
        return currentMenuIndex;
    }

    public static synchronized void setTabIndex(int tabIndex) {
        currentTabIndex = tabIndex;
    }

    public static synchronized int getTabIndex() {
        return currentTabIndex;
    }

    public static synchronized void setFBSession(Context context, String session) {
        SharedPreferences pref =
                context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = pref.edit();
        prefEditor.putString(FB_SESSION, session);
        // commit writes synchronously, so the value is on disk when the method returns; its
        // boolean result is ignored here, as in every setter below.
        prefEditor.commit();
    }

    public static synchronized String getFBSession(Context context) {
        SharedPreferences pref =
                context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        // Null when no session has been stored or after logout removed it.
        return pref.getString(FB_SESSION, null);
    }

    /**
     * Synchronized on the instance rather than the class, so it does not exclude the static
     * synchronized accessors running at the same time. It clears in-memory indices and the API
     * token and cache first, then removes keys from both preference files, and finally installs an
     * empty UserInfo so userInfo() keeps returning a non-null object.
     */
    public synchronized void logout(Context context) {
        GeneralUtils.cleanProfileCacheArr(null);
        currentTabIndex = -1;
        currentMenuIndex = 0;
        ApiManager.sharedInstance().token = null;

        ApiManager.sharedInstance().clearCache();

        SharedPreferences pref =
                context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = pref.edit();

        // Only these keys are removed; APP_VERSION, the GCM entries, TAG_ICON_FILE_PATH,
        // API_DOMAIN, caller-keyed dates and booleans, and the serialized list files remain. After
        // removal the getters fall back to their defaults: first run true, default language, both
        // sharing flags true, push number 0, flash and countdown mode ordinal 0.
        prefEditor.remove(FacebookId);
        prefEditor.remove(FB_SESSION);
        prefEditor.remove(IS_POST_SHARING_ENABLE);
        prefEditor.remove(IS_TICK_SHARING_ENABLE);
        prefEditor.remove(PUSH_NUMBER);
        prefEditor.remove(APP_LANGUAGE);
        prefEditor.remove(FIRST_RUN_APP);
        prefEditor.remove(FLASH_LIGHT_MODE);
        prefEditor.remove(COUNTDOWN_MODE);
        prefEditor.commit();

        // Email and password sit in the separate secure file and are removed through the same
        // wrapper that wrote them; the editor variable is reused for this second file.
        SharedPreferences securePref = new ObscuredSharedPreferences(context,
                context.getSharedPreferences(SECURE_FILE_NAME, Context.MODE_PRIVATE));

        prefEditor = securePref.edit();
        prefEditor.remove(EMAIL);
        prefEditor.remove(PASSWORD);
        prefEditor.commit();

        userInfo = new UserInfo();
    }

    /**
     * Returns the one shared instance; the static accessors do not need it, only userInfo and
     * logout work on it.
     */
    public static AppSession sharedInstance() {
        return SingletonHolder.INSTANCE;
    }

    public void setUserInfo(UserInfo info) {
        userInfo = info;
    }

    /**
     * Never returns null: creates an empty UserInfo when none is set, including after
     * setUserInfo(null). Unlike the static accessors it is not synchronized.
     */
    public UserInfo userInfo() {
        if (userInfo == null) {
            userInfo = new UserInfo();
        }

        return userInfo;
    }

    /**
     * Stores only the numeric code, not the enum name, so the codes in SupportedLanguage must stay
     * stable across releases; a null lang throws NullPointerException before anything is
     * committed.
     */
    public static synchronized void setAppLanguage(Context context,
            SupportedLanguage lang) {
        SharedPreferences pref =
                context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = pref.edit();
        prefEditor.putInt(APP_LANGUAGE, lang.getLangCode());
        prefEditor.commit();
        DebugLogger.e("changeLanguage = " + lang.getName());
    }

    public static synchronized SupportedLanguage getAppLanguage(Context context) {
        SharedPreferences pref =
                context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        // With no stored code, including after logout, this reads 0 and maps to LANGUAGE_DEFAULT;
        // an unknown stored code such as 7 also ends up as LANGUAGE_DEFAULT through getLanguage.
        int lang = pref.getInt(APP_LANGUAGE, SupportedLanguage.LANGUAGE_DEFAULT
                .getLangCode());
        return SupportedLanguage.getLanguage(lang);
    }

    public static synchronized void setFirstRun(Context context, boolean boolValue) {
        SharedPreferences pref =
                context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = pref.edit();
        prefEditor.putBoolean(FIRST_RUN_APP, boolValue);
        prefEditor.commit();
    }

    /**
     * Defaults to true, so it reports a first run until setFirstRun(context, false) is called, and
     * again after logout removes the key.
     */
    public static synchronized boolean checkFirstRun(Context context) {
        SharedPreferences pref =
                context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        return pref.getBoolean(FIRST_RUN_APP, true);
    }

    public static synchronized void setFacebookId(Context context, String facebookId) {
        SharedPreferences pref =
                context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = pref.edit();
        prefEditor.putString(FacebookId, facebookId);
        prefEditor.commit();
    }

    public static synchronized String getFacebookId(Context context) {
        SharedPreferences pref =
                context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        return pref.getString(FacebookId, null);
    }

    /**
     * Writes through ObscuredSharedPreferences on SECURE_FILE_NAME, so getAccountEmail must read
     * through the same wrapper; a missing entry reads back as null.
     */
    public static synchronized void setAccountEmail(Context context, String email) {
        SharedPreferences pref =
                new ObscuredSharedPreferences(context, context.getSharedPreferences(
                        SECURE_FILE_NAME, Context.MODE_PRIVATE));
        pref.edit().putString(EMAIL, email).commit();
    }

    public static synchronized String getAccountEmail(Context context) {
        SharedPreferences pref =
                new ObscuredSharedPreferences(context, context.getSharedPreferences(
                        SECURE_FILE_NAME, Context.MODE_PRIVATE));
        return pref.getString(EMAIL, null);
    }

    /**
     * Same storage path as the email, under the PASSWORD key; logout removes both.
     */
    public static synchronized void setAccountPassword(Context context,
            String password) {
        SharedPreferences pref =
                new ObscuredSharedPreferences(context, context.getSharedPreferences(
                        SECURE_FILE_NAME, Context.MODE_PRIVATE));
        pref.edit().putString(PASSWORD, password).commit();
    }

    public static synchronized String getAccountPassword(Context context) {
        SharedPreferences pref =
                new ObscuredSharedPreferences(context, context.getSharedPreferences(
                        SECURE_FILE_NAME, Context.MODE_PRIVATE));
        return pref.getString(PASSWORD, null);
    }

    public static synchronized void setPostSharingEnable(Context context,
            boolean enable) {
        SharedPreferences pref =
                context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = pref.edit();
        prefEditor.putBoolean(IS_POST_SHARING_ENABLE, enable);
        prefEditor.commit();
    }

    /**
     * Treated as enabled until explicitly set to false; logout removes the key, which brings back
     * true.
     */
    public static synchronized boolean isPostSharingEnable(Context context) {
        SharedPreferences pref =
                context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        return pref.getBoolean(IS_POST_SHARING_ENABLE, true);
    }

    public static synchronized void setTickSharingEnable(Context context,
            boolean enable) {
        SharedPreferences pref =
                context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = pref.edit();
        prefEditor.putBoolean(IS_TICK_SHARING_ENABLE, enable);
        prefEditor.commit();
    }

    /**
     * Same true default and logout behavior as post sharing.
     */
    public static synchronized boolean isTickSharingEnable(Context context) {
        SharedPreferences pref =
                context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        return pref.getBoolean(IS_TICK_SHARING_ENABLE, true);
    }

    /**
     * Returns an empty string rather than null when no ID has been stored; logout leaves this
     * value in place.
     */
    public static synchronized String getGCMRegistrationId(Context context) {
        SharedPreferences pref =
                context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        return pref.getString(GCM_REGISTRATION_ID, "");
    }

    public static synchronized void setGCMRegistrationId(Context context,
            String registrationId) {
        SharedPreferences pref =
                context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = pref.edit();
        prefEditor.putString(GCM_REGISTRATION_ID, registrationId);
        prefEditor.commit();
    }

    /**
     * -1 means no expiry time has been stored yet.
     */
    public static synchronized long getGCMRegistrationExpiryTime(Context context) {
        SharedPreferences pref =
                context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        return pref.getLong(GCM_REGISTRATION_EXPIRY_TIME, -1);
    }

    public static synchronized void setGCMRegistrationExpiryTime(Context context,
            long time) {
        SharedPreferences pref =
                context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = pref.edit();
        prefEditor.putLong(GCM_REGISTRATION_EXPIRY_TIME, time);
        prefEditor.commit();
    }

    /**
     * 0 when nothing is stored or after logout.
     */
    public static synchronized int getPushNumber(Context context) {
        SharedPreferences pref =
                context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        return pref.getInt(PUSH_NUMBER, 0);
    }

    public static synchronized void setPushNumber(Context context, int pushNumber) {
        SharedPreferences pref =
                context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = pref.edit();
        prefEditor.putInt(PUSH_NUMBER, pushNumber);
        prefEditor.commit();
    }

    /**
     * Null until setAppVersion is called; the value is kept across logout.
     */
    public static synchronized String getAppVersion(Context context) {
        SharedPreferences pref =
                context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        return pref.getString(APP_VERSION, null);
    }

    public static synchronized void setAppVersion(Context context, String appVersion) {
        SharedPreferences pref =
                context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = pref.edit();
        prefEditor.putString(APP_VERSION, appVersion);
        prefEditor.commit();
    }

    /**
     * Reads back the ordinal written by setFlashLightMode, with 0, the default, selecting the
     * first FlashMode constant. The stored number depends on the current order of FlashMode's
     * constants, so reordering them changes what saved values mean, and an index past the end
     * throws ArrayIndexOutOfBoundsException.
     */
    public static synchronized FlashLight.FlashMode getFlashLightMode(Context context) {
        SharedPreferences pref =
                context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        int idx = pref.getInt(FLASH_LIGHT_MODE, 0);
        return FlashLight.FlashMode.values()[idx];
    }

    public static synchronized void setFlashLightMode(Context context,
            FlashLight.FlashMode flashLightMode) {
        SharedPreferences pref =
                context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = pref.edit();
        prefEditor.putInt(FLASH_LIGHT_MODE, flashLightMode.ordinal());
        prefEditor.commit();
    }

    /**
     * Same ordinal scheme as the flash mode: 0 by default, tied to the order of CountdownMode's
     * constants.
     */
    public static synchronized CameraControl.CountdownMode getCountdownMode(Context context) {
        SharedPreferences pref =
                context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        int idx = pref.getInt(COUNTDOWN_MODE, 0);
        return CameraControl.CountdownMode.values()[idx];
    }

    public static synchronized void setCountdownMode(Context context,
            CameraControl.CountdownMode mode) {
        SharedPreferences pref =
                context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = pref.edit();
        prefEditor.putInt(COUNTDOWN_MODE, mode.ordinal());
        prefEditor.commit();
    }

    /**
     * fileName is used as a key inside the FILE_NAME preferences, not as a file, so it must not
     * clash with the fixed keys above; returns null when unset, and logout does not clear it.
     */
    public static synchronized String getUpdatedDate(Context context, String fileName) {
        SharedPreferences pref =
                context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        return pref.getString(fileName, null);
    }

    public static synchronized void setUpdatedDate(Context context,
            String updatedDate, String fileName) {
        SharedPreferences pref =
                context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = pref.edit();
        prefEditor.putString(fileName, updatedDate);
        prefEditor.commit();
    }

    /**
     * Serializes the whole list and writes it to its own file; when SerializeObject yields null or
     * an empty string, an empty string is written, so getTagItemList later returns an empty list.
     */
    public static synchronized void setTagItemList(Context context,
            ArrayList<LookItemTag> tagData) {
        String dataToStore = SerializeObject.objectToString(tagData);
        if (dataToStore != null && !dataToStore.equalsIgnoreCase("")) {
            SerializeObject.WriteSettings(context, dataToStore, TAG_ITEM_FILE_NAME);
        } else {
            SerializeObject.WriteSettings(context, "", TAG_ITEM_FILE_NAME);
        }
    }

    public static synchronized ArrayList<LookItemTag> getTagItemList(Context context) {
        // Starts from an empty list and replaces it only when the saved text is non-empty and
        // deserializes to an ArrayList, so a missing file, empty text or any other type all give
        // an empty list rather than null. The cast is unchecked, so element types are not verified
        // here.
        String tagListSaved = SerializeObject.ReadSettings(context, TAG_ITEM_FILE_NAME);
        ArrayList<LookItemTag> tagData = new ArrayList<LookItemTag>();
        if (tagListSaved != null && !tagListSaved.equalsIgnoreCase("")) {
            Object obj = SerializeObject.stringToObject(tagListSaved);
            if (obj instanceof ArrayList<?>) {
                tagData = (ArrayList<LookItemTag>) obj;
            }
        }
        return tagData;
    }

    /**
     * Same scheme as setTagItemList, written to COLOR_FILE_NAME.
     */
    public static synchronized void setTagColorList(Context context,
            ArrayList<GeneralTagItem> colorArr) {
        String dataToStore = SerializeObject.objectToString(colorArr);
        if (dataToStore != null && !dataToStore.equalsIgnoreCase("")) {
            SerializeObject.WriteSettings(context, dataToStore, COLOR_FILE_NAME);
        } else {
            SerializeObject.WriteSettings(context, "", COLOR_FILE_NAME);
        }
    }

    /**
     * Same fallbacks as getTagItemList: an empty list unless an ArrayList is read back.
     */
    public static synchronized ArrayList<GeneralTagItem> getTagColorList(
            Context context) {
        String tagListSaved = SerializeObject.ReadSettings(context, COLOR_FILE_NAME);
        ArrayList<GeneralTagItem> colorArr = new ArrayList<GeneralTagItem>();
        if (tagListSaved != null && !tagListSaved.equalsIgnoreCase("")) {
            Object obj = SerializeObject.stringToObject(tagListSaved);
            if (obj instanceof ArrayList<?>) {
                colorArr = (ArrayList<GeneralTagItem>) obj;
            }
        }
        return colorArr;
    }

    /**
     * Same serialize-or-empty write as the other lists, using BRANDS_FILE_NAME.
     */
    public static synchronized void setBrandsTagList(Context context,
            ArrayList<String> brandsTagList) {
        String dataToStore = SerializeObject.objectToString(brandsTagList);
        if (dataToStore != null && !dataToStore.equalsIgnoreCase("")) {
            SerializeObject.WriteSettings(context, dataToStore, BRANDS_FILE_NAME);
        } else {
            SerializeObject.WriteSettings(context, "", BRANDS_FILE_NAME);
        }
    }

    /**
     * Empty list on a missing, empty or non-ArrayList result; element types go unchecked.
     */
    public static synchronized ArrayList<String> getBrandsTagList(Context context) {
        String brandsListSaved =
                SerializeObject.ReadSettings(context, BRANDS_FILE_NAME);
        ArrayList<String> brandsTagList = new ArrayList<String>();
        if (brandsListSaved != null && !brandsListSaved.equalsIgnoreCase("")) {
            Object obj = SerializeObject.stringToObject(brandsListSaved);
            if (obj instanceof ArrayList<?>) {
                brandsTagList = (ArrayList<String>) obj;
            }
        }
        return brandsTagList;
    }

    /**
     * Same serialize-or-empty write, using COUNTRY_FILE_NAME.
     */
    public static synchronized void setCountryList(Context context,
            ArrayList<GeneralTagItem> countryArr) {
        String dataToStore = SerializeObject.objectToString(countryArr);
        if (dataToStore != null && !dataToStore.equalsIgnoreCase("")) {
            SerializeObject.WriteSettings(context, dataToStore, COUNTRY_FILE_NAME);
        } else {
            SerializeObject.WriteSettings(context, "", COUNTRY_FILE_NAME);
        }
    }

    /**
     * Same empty-list fallbacks as the other list getters.
     */
    public static synchronized ArrayList<GeneralTagItem> getCountryList(Context context) {
        String countryListSaved =
                SerializeObject.ReadSettings(context, COUNTRY_FILE_NAME);
        ArrayList<GeneralTagItem> countryArr = new ArrayList<GeneralTagItem>();
        if (countryListSaved != null && !countryListSaved.equalsIgnoreCase("")) {
            Object obj = SerializeObject.stringToObject(countryListSaved);
            if (obj instanceof ArrayList<?>) {
                countryArr = (ArrayList<GeneralTagItem>) obj;
            }
        }
        return countryArr;
    }

    /**
     * Same serialize-or-empty write, using ZODIAC_FILE_NAME.
     */
    public static synchronized void setZodiacList(Context context,
            ArrayList<GeneralTagItem> zodiacArr) {
        String dataToStore = SerializeObject.objectToString(zodiacArr);
        if (dataToStore != null && !dataToStore.equalsIgnoreCase("")) {
            SerializeObject.WriteSettings(context, dataToStore, ZODIAC_FILE_NAME);
        } else {
            SerializeObject.WriteSettings(context, "", ZODIAC_FILE_NAME);
        }
    }

    /**
     * Same empty-list fallbacks as the other list getters.
     */
    public static synchronized ArrayList<GeneralTagItem> getZodiacList(Context context) {
        String zodiacListSaved =
                SerializeObject.ReadSettings(context, ZODIAC_FILE_NAME);
        ArrayList<GeneralTagItem> zodiacArr = new ArrayList<GeneralTagItem>();
        if (zodiacListSaved != null && !zodiacListSaved.equalsIgnoreCase("")) {
            Object obj = SerializeObject.stringToObject(zodiacListSaved);
            if (obj instanceof ArrayList<?>) {
                zodiacArr = (ArrayList<GeneralTagItem>) obj;
            }
        }
        return zodiacArr;
    }

    /**
     * Empty string when no path has been stored; kept across logout.
     */
    public static synchronized String getTagIconPath(Context context) {
        SharedPreferences pref =
                context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        return pref.getString(TAG_ICON_FILE_PATH, "");
    }

    public static synchronized void setTagIconPath(Context context, String path) {
        SharedPreferences pref =
                context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = pref.edit();
        prefEditor.putString(TAG_ICON_FILE_PATH, path);
        prefEditor.commit();
    }

    /**
     * Returns an empty string when no domain is stored; the initial assignment is always
     * overwritten by the read.
     */
    public static synchronized String getApiDomain(Context context) {
        String domain = "";
        SharedPreferences pref =
                context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        domain = pref.getString(API_DOMAIN, "");
        return domain;
    }

    /**
     * TextUtils.isEmpty treats both null and the empty default as absent, so this is true only
     * when a non-empty domain has been stored.
     */
    public static synchronized boolean haveApiDomain(Context context) {
        SharedPreferences pref =
                context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        String apiDomain = pref.getString(API_DOMAIN, "");
        if (TextUtils.isEmpty(apiDomain)) {
            return false;
        }
        return true;
    }

    public static synchronized void setApiDomain(Context context, String path) {
        SharedPreferences pref =
                context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = pref.edit();
        prefEditor.putString(API_DOMAIN, path);
        prefEditor.commit();
    }

    /**
     * Generic boolean entry under a caller key in the FILE_NAME preferences; the key must not
     * match a fixed key above, and logout does not remove it.
     */
    public static synchronized void setKeyBooleanValuePair(Context context,
            String key, boolean value) {
        SharedPreferences pref =
                context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = pref.edit();
        prefEditor.putBoolean(key, value);
        prefEditor.commit();
    }

    /**
     * value is the default returned when key has no entry.
     */
    public static synchronized boolean getBooleanValue(Context context, String key,
            boolean value) {
        SharedPreferences pref =
                context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        return pref.getBoolean(key, value);
    }

    /**
     * Each constant's display name is looked up from string resources through
     * GeneralUtils.applicationContext when the enum class is first initialized, so that context
     * must already be set before any SupportedLanguage is touched, including through
     * getAppLanguage.
     */
    public enum SupportedLanguage {
        /**
         * DEFAULT and ENGLISH share the English locale and label but have distinct codes, so a
         * user who never chose a language (code 0) can be told apart from one who picked English
         * (code 1).
         */
        LANGUAGE_DEFAULT(0, Locale.ENGLISH, GeneralUtils.applicationContext
                .getString(R.string.language_en)),
        LANGUAGE_ENGLISH(1, Locale.ENGLISH, GeneralUtils.applicationContext
                .getString(R.string.language_en)),
        LANGUAGE_TRADITIONAL_CHINESE(2, Locale.TRADITIONAL_CHINESE, GeneralUtils.applicationContext
                .getString(R.string.language_zh)),
        LANGUAGE_SIMPLIFIED_CHINESE(3, Locale.SIMPLIFIED_CHINESE, GeneralUtils.applicationContext
                .getString(R.string.language_cn));

        private final int langCode;
        private final Locale locale;
        private final String name;

        private SupportedLanguage(int langCode, Locale locale, String name) {
            this.langCode = langCode;
            this.locale = locale;
            this.name = name;
        }

        public int getLangCode() {
            return langCode;
        }

        public Locale getLocale() {
            return locale;
        }

        /**
         * Maps a persisted code back to a constant, and any code outside 0 to 3 falls back to
         * LANGUAGE_DEFAULT. For example, 2 gives LANGUAGE_TRADITIONAL_CHINESE and -5 gives
         * LANGUAGE_DEFAULT.
         */
        public static SupportedLanguage getLanguage(int langCode) {
            switch (langCode) {
                case 0: {
                    return LANGUAGE_DEFAULT;
                }
                case 1: {
                    return LANGUAGE_ENGLISH;
                }
                case 2: {
                    return LANGUAGE_TRADITIONAL_CHINESE;
                }
                case 3: {
                    return LANGUAGE_SIMPLIFIED_CHINESE;
                }
            }
            return LANGUAGE_DEFAULT;
        }

        public String getName() {
            return name;
        }

        /**
         * Returns a short language tag instead of the constant name, so string concatenation
         * yields, for example, "cn" for code 3; code 0 falls through to "en", the same as English.
         */
        @Override
        public String toString() {
            switch (langCode) {
                case 1:
                    return "en";
                case 2:
                    return "zh";
                case 3:
                    return "cn";
            }
            return "en";
        }
    };
}
