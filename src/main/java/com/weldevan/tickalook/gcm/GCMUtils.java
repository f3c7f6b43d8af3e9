/*
 * Manages the push registration id and broadcasts badge updates. registerGCMService checks the
 * stored id through getRegistrationId and starts a background registration when none is usable.
 * setRegistrationId stores an id with an expiry seven days ahead. A stored id counts as usable
 * only while the saved app version matches ApiConfig.APP_VERSION and that expiry has not passed.
 */
package com.weldevan.tickalook.gcm;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.weldevan.tickalook.api.ApiConfig;
import com.weldevan.tickalook.data.AppSession;
import com.weldevan.tickalook.utils.DebugLogger;

import java.io.IOException;

public class GCMUtils {

    public static final String BADGE_NUMBER_UPDATE_ACTION = "com.weldevan.tickalook.gcm.BADGE_NUMBER_UPDATE_ACTION";

    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
    /**
     * 1000 × 3600 × 24 × 7 = 604,800,000 ms, which still fits in an int before widening to long.
     */
    public static final long REGISTRATION_EXPIRY_TIME_MS = 1000 * 3600 * 24 * 7; // 7 天

    public static final String EXTRA_INTENT_BADGE_NUMBER = "EXTRA_INTENT_BADGE_NUMBER";


    public static void registerGCMService(Context context) {
        String regId = getRegistrationId(context);
        if (TextUtils.isEmpty(regId)) {
            // The application context is used because the registration thread can outlive the
            // caller.
            registerBackground(context.getApplicationContext());
        }
    }

    private static void registerBackground(final Context context) {
        DebugLogger.e("GCM register");
        // gcm.register blocks on network I/O, so it runs on a new thread. An IOException is only
        // printed and is not retried.
        new Thread(new Runnable() {

            @Override
            public void run() {
                GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);

                try {
                    String regId = gcm.register(SENDER_ID);
                    setRegistrationId(context, regId);
                    DebugLogger.e("regId = " + regId);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Returns the stored id, or an empty string when there is none or it must be renewed. When
     * nothing is stored, it starts a background registration itself.
     */
    private static String getRegistrationId(Context context) {
        String registrationId = AppSession.getGCMRegistrationId(context);
        if (TextUtils.isEmpty(registrationId)) {
            DebugLogger.d("Registration id not found.");
            registerBackground(context);
            return "";
        }
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        String savedAppVersionName = AppSession.getAppVersion(context);
        // A version change or expiry wipes the stored id, so the next call sees it empty and
        // registers again.
        if (TextUtils.isEmpty(savedAppVersionName) || !savedAppVersionName.equals(ApiConfig.APP_VERSION) || isRegistrationExpired(context) ) {
            AppSession.setGCMRegistrationId(context, "");
            DebugLogger.d("App version changed or registration expired.");
            return "";
        }
        return registrationId;
    }

    private static boolean isRegistrationExpired(Context context) {
        long regExpirationTime = AppSession.getGCMRegistrationExpiryTime(context);
        long currTime = System.currentTimeMillis();
        // Expiry is strict: at exactly the stored time, the id still counts as valid.
        return currTime > regExpirationTime;
    }

    public static void setRegistrationId(Context context, String regId) {
        AppSession.setGCMRegistrationId(context, regId);
        long currTime = System.currentTimeMillis();
        // For example, a current time of 1,000,000 ms gives an expiry of 605,800,000 ms.
        long expirationTime = currTime + REGISTRATION_EXPIRY_TIME_MS;
        AppSession.setGCMRegistrationExpiryTime(context, expirationTime);
    }

    // 發送廣播更新badge number
    static void broadcastBadgeNumber(Context context, String badgeNumberStr) {
        Intent intent = new Intent(BADGE_NUMBER_UPDATE_ACTION);
        intent.putExtra(EXTRA_INTENT_BADGE_NUMBER, badgeNumberStr);
        context.sendBroadcast(intent);
    }

}
