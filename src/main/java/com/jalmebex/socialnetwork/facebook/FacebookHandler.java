package com.jalmebex.socialnetwork.facebook;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.facebook.widget.FacebookDialog;

import org.json.JSONObject;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Signs in to Facebook, reports the signed-in user and token, and shares photos through the
 * Facebook share dialog. The host activity forwards its lifecycle to a UiLifecycleHelper built
 * with callback, and its activity results with dialogCallback.
 */
public class FacebookHandler {

    /**
     * Implemented by the host. After a sign-in, facebookLoginSuccess comes first, then
     * facebookTokenUpdated(true).
     */
    public interface uiHelpCallback {
        void trackPendingDialogCall(FacebookDialog.PendingCall pendingCall);

        void facebookLoginSuccess(JSONObject graphResponse, GraphUser user, String fbId, String token);

        void facebookTokenUpdated(boolean isUpdate);
    }

    private static final String TAG = "FacebookHandler";
    private static final List<String> PERMISSIONS = Arrays.asList("email");

    private final Activity activity;
    private uiHelpCallback helpCallback;

    public FacebookHandler(Activity activity) {
        this.activity = activity;
    }

    public void setUiHelpCallback(uiHelpCallback cb) {
        helpCallback = cb;
    }

    /** An opened session fetches the user ("me"); a failed or cancelled sign-in is only logged. */
    public Session.StatusCallback callback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            if (state.isOpened()) {
                fetchUser(session);
            } else if (exception != null) {
                Log.d(TAG, "Login failed: " + exception.getMessage());
            }
        }
    };

    public FacebookDialog.Callback dialogCallback = new FacebookDialog.Callback() {
        @Override
        public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
            Log.d(TAG, "Share dialog completed");
        }

        @Override
        public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
            Log.d(TAG, "Share dialog failed: " + error.getMessage());
        }
    };

    public void performFacebookLogin() {
        Session.openActiveSession(activity, true, PERMISSIONS, callback);
    }

    public void logoutFacebook() {
        Session session = Session.getActiveSession();
        if (session != null) {
            session.closeAndClearTokenInformation();
        }
    }

    /**
     * Called with no stored Facebook id: signs in first. The host shares once it hears
     * facebookTokenUpdated(true).
     */
    public void shareImage(String pathOrUrl) {
        performFacebookLogin();
    }

    public void postPhoto(String filePath) {
        present(new FacebookDialog.PhotoShareDialogBuilder(activity)
                .addPhotoFiles(Collections.singletonList(new File(filePath))).build());
    }

    public void postPhotoURL(String imageUrl) {
        present(new FacebookDialog.ShareDialogBuilder(activity).setPicture(imageUrl).build());
    }

    private void present(FacebookDialog dialog) {
        FacebookDialog.PendingCall pendingCall = dialog.present();
        if (helpCallback != null) {
            helpCallback.trackPendingDialogCall(pendingCall);
        }
    }

    private void fetchUser(final Session session) {
        Request.newMeRequest(session, new Request.GraphUserCallback() {
            @Override
            public void onCompleted(GraphUser user, Response response) {
                if (user == null || helpCallback == null) {
                    return;
                }
                helpCallback.facebookLoginSuccess(user.getInnerJSONObject(), user, user.getId(), session.getAccessToken());
                helpCallback.facebookTokenUpdated(true);
            }
        }).executeAsync();
    }
}
