package com.jalmebex.socialnetwork.util;

import android.app.Activity;
import android.widget.Toast;

public class GeneralUtils {

    /**
     * Shows a short toast on the activity's UI thread, so it may be called from any thread.
     */
    public static void showToast(final Activity activity, final String text) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
