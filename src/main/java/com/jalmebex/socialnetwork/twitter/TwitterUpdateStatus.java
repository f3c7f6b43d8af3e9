/*
 * Posts a message with an image to Twitter, taking the image from a local file path or downloading
 * it from a URL. Each share method stores the message, the image location and the image mode in
 * fields, then either posts at once when a token exists or starts authorization. In the second
 * case the login listener posts the stored values once login completes. The updateStatus task
 * shows a progress dialog, builds the StatusUpdate off the UI thread, calls
 * TwitterHandler.updateStatus, and reports the returned string as a toast.
 */
package com.jalmebex.socialnetwork.twitter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.StrictMode;
import android.text.TextUtils;
import android.util.Log;

import com.jalmebex.socialnetwork.util.GeneralUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import twitter4j.StatusUpdate;
import twitter4j.conf.ConfigurationBuilder;

public class TwitterUpdateStatus {

    private final Activity activity;
    private final TwitterHandler mTwitter;
    private ProgressDialog pDialog;
    /**
     * Read later in doInBackground to decide whether args[1] is downloaded as a URL or opened as a
     * File.
     */
    private boolean isUrlImage;
    /**
     * Kept in a field so the login listener can post it after authorization. It stays empty until
     * a share method runs.
     */
    private String[] statusArg = new String[]{};
    private String consumerKey;
    private String consumerSecret = "";

    public TwitterUpdateStatus(Activity act, String consumerKey, String consumerSecret) {
        this.activity = act;

        this.consumerKey = consumerKey;
        this.consumerSecret = consumerSecret;

        mTwitter = new TwitterHandler(activity, consumerKey, consumerSecret);
    }

    public void shareImage(String msg, Uri imageUri) {
        this.isUrlImage = false;
        // Only the Uri's path is kept, and doInBackground opens it as a File, so the Uri must name
        // a file on disk.
        this.statusArg = new String[]{msg, imageUri.getPath()};

        mTwitter.setListener(mTwLoginDialogListener);

        // With a token the post starts immediately. Otherwise authorize runs, and
        // mTwLoginDialogListener.onComplete posts statusArg afterwards.
        if (mTwitter.hasAccessToken()) {
            toUpdateStatus(statusArg);
        } else {
            mTwitter.authorize();
        }
    }

    public void shareImageUrl(String msg, String imageUrl) {
        this.isUrlImage = true;
        this.statusArg = new String[]{msg, imageUrl};

        mTwitter.setListener(mTwLoginDialogListener);

        if (mTwitter.hasAccessToken()) {
            toUpdateStatus(statusArg);
        } else {
            mTwitter.authorize();
        }
    }

    private void toUpdateStatus(String[] arg) {
        new updateStatus().execute(arg);
    }

    private final TwitterHandler.TwDialogListener mTwLoginDialogListener = new TwitterHandler.TwDialogListener() {
        @Override
        public void onComplete(String value) {
            // This reads statusArg and isUrlImage at callback time, so it posts whatever the most
            // recent share call stored.
            toUpdateStatus(statusArg);
        }

        @Override
        public void onError(String value) {
            GeneralUtils.showToast(activity, "Login Failed");
            mTwitter.resetAccessToken();
        }
    };

    /**
     * onPreExecute and onPostExecute run on the UI thread around doInBackground, which makes the
     * network call.
     */
    class updateStatus extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(activity);
            pDialog.setMessage("Updating to twitter...");
            pDialog.setIndeterminate(false);
            // Because the dialog can't be cancelled, it stays until onPostExecute dismisses it.
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected String doInBackground(String... args) {
            Log.d("Tweet Text", "> " + args[0]);
            Log.d("Tweet Image", "> " + args[1]);

            String status = args[0];
            String imgPath = args[1];
            // This stays null if the download throws IOException, and onPostExecute then shows the
            // failure toast.
            String response = null;

            ConfigurationBuilder builder = new ConfigurationBuilder();
            builder.setOAuthConsumerKey(consumerKey);
            builder.setOAuthConsumerSecret(consumerSecret);

            if (isUrlImage) {
                try {
                    // Allow network access on this thread
                    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                    StrictMode.setThreadPolicy(policy);
                    // Url Connection
                    URL url = new URL(imgPath);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    try {
                        conn.setDoInput(true);
                        conn.connect();
                        // Reading data from url
                        InputStream is = conn.getInputStream();
                        // The nested finally blocks close the stream first and then disconnect,
                        // even when updateStatus throws.
                        try {
                            StatusUpdate statusUpdate = new StatusUpdate(status);
                            statusUpdate.setMedia("", is);
                            response = mTwitter.updateStatus(statusUpdate);
                        } finally {
                            is.close();
                        }
                    } finally {
                        conn.disconnect();
                    }

                } catch (IOException e) {
                    Log.e("IOException", "IOException" + e.getMessage());
                }
            } else {
                File fileImage = new File(imgPath);
                StatusUpdate statusUpdate = new StatusUpdate(status);
                statusUpdate.setMedia(fileImage);
                response = mTwitter.updateStatus(statusUpdate);
            }
            return response;
        }

        @Override
        protected void onPostExecute(final String response) {
            pDialog.dismiss();

            // A null or empty response, such as after a failed download, skips logging and goes
            // straight to the failure toast.
            if (!TextUtils.isEmpty(response)) {
                Log.e("onPostExecute", response.toString());
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only the exact string RESPONE_SUCCESS returned by updateStatus counts as
                        // success. Any other non-empty text shows the failure message.
                        String RESPONSE_TEXT = response.equals("RESPONE_SUCCESS") ? "Status tweeted successfully."
                                : "Sorry, status tweeted failed.";
                        GeneralUtils.showToast(activity, RESPONSE_TEXT);
                    }
                });

            } else {
                GeneralUtils.showToast(activity, "Sorry, status tweeted failed.");
            }
        }

    }


}
