/*
 * Pins an image to Pinterest through the PinIt library, from either a web address or a local Uri,
 * with a link and a description. The constructor registers the partner id and stores the activity,
 * and both share methods then pass that activity to doPinIt.
 */
package com.jalmebex.socialnetwork.pinterest;

import android.app.Activity;
import android.net.Uri;

import com.pinterest.pinit.PinIt;
import com.pinterest.pinit.PinItListener;

public class PintHandler {
    /**
     * This field is static, so creating another PintHandler replaces the activity that every
     * instance pins from.
     */
    private static Activity activity;

    public PintHandler(Activity act, String clientID) {
        PintHandler.activity = act;
        PinIt.setPartnerId(clientID);
    }

    public void shareImageByUrl(String desc, String url, String imageUrl) {
        PinIt pinIt = new PinIt();
        pinIt.setImageUrl(imageUrl);
        pinIt.setUrl(url);
        pinIt.setDescription(desc);

        // The listener ignores both outcomes, so the caller gets no success or error result from
        // this method.
        pinIt.setListener(new PinItListener() {
            @Override
            public void onException(Exception e) {
            }

            @Override
            public void onComplete(boolean completed) {
            }
        });
        pinIt.doPinIt(activity);
    }

    public void shareImageByLocal(String desc, String url, Uri imageUri) {
        PinIt pinIt = new PinIt();
        pinIt.setImageUri(imageUri);
        pinIt.setUrl(url);
        pinIt.setDescription(desc);

        pinIt.setListener(new PinItListener() {
            @Override
            public void onException(Exception e) {
            }

            @Override
            public void onComplete(boolean completed) {
            }
        });
        pinIt.doPinIt(activity);
    }
}
