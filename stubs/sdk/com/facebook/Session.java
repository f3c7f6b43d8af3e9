package com.facebook;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the Facebook SDK 3.x Session. No network and no Facebook app: signing in opens the
 * session as the account that signedInUser names, or ends as a cancelled login when it is null.
 * The access token is made on the device.
 */
public class Session {

	/**
	 * The setting: the Facebook account signed in on this device, a graph user object with "id",
	 * "name", "email" and "gender". Null makes every sign-in end as cancelled.
	 */
	public static JSONObject signedInUser;

	private static Session activeSession;

	private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
	private SessionState state = SessionState.CREATED;
	private String accessToken;
	JSONObject user;

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	/**
	 * Opens a new active session. As after the SDK's login screen, the outcome reaches the
	 * callbacks later, on the main thread.
	 */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, List<String> permissions, StatusCallback callback) {
		final Session session = new Session();
		activeSession = session;
		session.addCallback(callback);
		final JSONObject account = signedInUser;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (account == null) {
					session.setState(SessionState.CLOSED_LOGIN_FAILED, new Exception("Log in attempt was cancelled."));
				} else {
					session.user = account;
					session.accessToken = UUID.randomUUID().toString();
					session.setState(SessionState.OPENED, null);
				}
			}
		});
		return session;
	}

	public void addCallback(StatusCallback callback) {
		if (callback != null && !callbacks.contains(callback)) {
			callbacks.add(callback);
		}
	}

	public void removeCallback(StatusCallback callback) {
		callbacks.remove(callback);
	}

	public boolean isOpened() {
		return state == SessionState.OPENED;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void closeAndClearTokenInformation() {
		accessToken = null;
		user = null;
		setState(SessionState.CLOSED, null);
	}

	private void setState(SessionState newState, Exception exception) {
		state = newState;
		for (StatusCallback callback : new ArrayList<StatusCallback>(callbacks)) {
			callback.call(this, newState, exception);
		}
	}
}
