package com.jalmebex.socialnetwork.weibo;

import android.content.Context;
import android.content.SharedPreferences;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;

/**
 * Keeps the Weibo access token in SharedPreferences between handlers and runs.
 */
public class AccessTokenKeeper
{
    private static final String PREFERENCES_NAME = "weibo_access_token";
    private static final String KEY_TOKEN = "access_token";
    private static final String KEY_EXPIRES_TIME = "expires_time";

    public static void writeAccessToken(Context context, Oauth2AccessToken token)
    {
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
                .putString(KEY_TOKEN, token.getToken())
                .putLong(KEY_EXPIRES_TIME, token.getExpiresTime())
                .commit();
    }

    /**
     * Never null: with nothing stored the token is empty, and so not valid.
     */
    public static Oauth2AccessToken readAccessToken(Context context)
    {
        SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        Oauth2AccessToken token = new Oauth2AccessToken();
        token.setToken(pref.getString(KEY_TOKEN, ""));
        token.setExpiresTime(pref.getLong(KEY_EXPIRES_TIME, 0));
        return token;
    }
}
