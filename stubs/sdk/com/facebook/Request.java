package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import org.json.JSONObject;

/**
 * Stand-in for the Facebook SDK 3.x Request, the "me" request only: answers, without network,
 * with the account the session was opened as (null for a session that is not open).
 */
public class Request {

	private final Session session;
	private final GraphUserCallback callback;

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	private Request(Session session, GraphUserCallback callback) {
		this.session = session;
		this.callback = callback;
	}

	public static Request newMeRequest(Session session, GraphUserCallback callback) {
		return new Request(session, callback);
	}

	// Like the SDK, the answer comes later, on the main thread.
	public void executeAsync() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				final JSONObject json = session.user;
				GraphUser user = json == null ? null : new GraphUser() {
					@Override
					public String getId() {
						return json.optString("id");
					}

					@Override
					public String getName() {
						return json.optString("name");
					}

					@Override
					public JSONObject getInnerJSONObject() {
						return json;
					}
				};
				callback.onCompleted(user, new Response());
			}
		});
	}
}
