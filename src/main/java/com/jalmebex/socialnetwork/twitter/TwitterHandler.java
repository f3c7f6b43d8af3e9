package com.jalmebex.socialnetwork.twitter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Signs in to Twitter with OAuth in a web dialog and tweets through twitter4j. The access token
 * is kept in SharedPreferences, so a new handler finds the token an earlier one got. twitter4j
 * takes its server addresses from twitter4j.properties on the class path.
 */
public class TwitterHandler {

    public interface TwDialogListener {
        void onComplete(String value);

        void onError(String value);
    }

    private static final String PREFS_NAME = "twitter_access_token";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_SECRET = "secret";
    /** Twitter sends the sign-in page here once the user allows the app; the dialog stops it. */
    private static final String CALLBACK_URL = "twitter-callback://authorized";

    private final Activity activity;
    private final Twitter twitter;
    private final SharedPreferences prefs;
    private TwDialogListener listener;

    public TwitterHandler(Activity act, String consumerKey, String consumerSecret) {
        this.activity = act;
        prefs = act.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        twitter = new TwitterFactory(new ConfigurationBuilder()
                .setOAuthConsumerKey(consumerKey)
                .setOAuthConsumerSecret(consumerSecret).build()).getInstance();
        if (hasAccessToken()) {
            twitter.setOAuthAccessToken(new AccessToken(prefs.getString(KEY_TOKEN, ""), prefs.getString(KEY_SECRET, "")));
        }
    }

    public void setListener(TwDialogListener l) {
        listener = l;
    }

    public boolean hasAccessToken() {
        return prefs.contains(KEY_TOKEN);
    }

    public void resetAccessToken() {
        prefs.edit().clear().commit();
        twitter.setOAuthAccessToken(null);
    }

    /**
     * Gets a request token, lets the user sign in on Twitter's page, then trades the verifier
     * for an access token and stores it. The listener hears the outcome on the UI thread.
     */
    public void authorize() {
        new Thread() {
            @Override
            public void run() {
                try {
                    final RequestToken requestToken = twitter.getOAuthRequestToken(CALLBACK_URL);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showSignInPage(requestToken);
                        }
                    });
                } catch (Exception e) {
                    reportError(e.getMessage());
                }
            }
        }.start();
    }

    private void showSignInPage(final RequestToken requestToken) {
        final Dialog dialog = new Dialog(activity);
        WebView webView = new WebView(activity);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (!url.startsWith(CALLBACK_URL)) {
                    return false;
                }
                dialog.dismiss();
                // Twitter sends "denied" instead of a verifier when the user refuses.
                String verifier = Uri.parse(url).getQueryParameter("oauth_verifier");
                if (verifier == null) {
                    reportError("Denied");
                } else {
                    getAccessToken(requestToken, verifier);
                }
                return true;
            }
        });
        dialog.setContentView(webView);
        dialog.show();
        webView.loadUrl(requestToken.getAuthenticationURL());
    }

    private void getAccessToken(final RequestToken requestToken, final String verifier) {
        new Thread() {
            @Override
            public void run() {
                try {
                    final AccessToken token = twitter.getOAuthAccessToken(requestToken, verifier);
                    prefs.edit().putString(KEY_TOKEN, token.getToken()).putString(KEY_SECRET, token.getTokenSecret()).commit();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onComplete(token.getScreenName());
                        }
                    });
                } catch (Exception e) {
                    reportError(e.getMessage());
                }
            }
        }.start();
    }

    private void reportError(final String message) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listener.onError(message);
            }
        });
    }

    /**
     * Tweets on the calling thread with the stored access token. Returns "RESPONE_SUCCESS" (the
     * string TwitterUpdateStatus compares) or the error.
     */
    public String updateStatus(StatusUpdate su) {
        try {
            twitter.updateStatus(su);
            return "RESPONE_SUCCESS";
        } catch (TwitterException e) {
            return e.getMessage();
        }
    }
}
