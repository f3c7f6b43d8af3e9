/*
 * Drives the app's notification features under Robolectric in three tests. The first has two
 * members act on each other through ApiManager, then checks that the notifications tab lists those
 * actions and that its rows open the look or the member. The second checks that the GCM
 * registration id is kept and sent to the server, both at sign-up and when a new id arrives. The
 * third sends a push broadcast and checks the posted notification and the badge on Home. Every
 * step changes the shared ApiManager and AppSession singletons, so the acting member is whoever
 * registered or logged in last.
 */
package com.weldevan.tickalook;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.weldevan.tickalook.api.ApiConfig.ApiNotification;
import com.weldevan.tickalook.api.ApiManager;
import com.weldevan.tickalook.data.AppSession;
import com.weldevan.tickalook.data.PostItem;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

/** The notifications tab and push messages. */
public class NotificationTest extends Screens {

	@Test
	public void notificationsOfTicksCommentsAndFollowsOpenTheLookOrTheMember() throws Exception {
		MainActivity main = main();
		ApiManager m = ApiManager.sharedInstance();
		// Registering makes Ann the session member and puts her token on the singleton, so both
		// are read before Ben's registration replaces them.
		api(ApiNotification.ApiRegisterResponse, () -> m.registerAccount(main, "ann@example.com", "secret", "Ann", "female", ""));
		String ann = AppSession.sharedInstance().userInfo().memberId, annToken = m.token;
		api(ApiNotification.ApiUploadLookResponse, () -> m.uploadLook(main, annToken, new byte[] {1, 2, 3}, "Ann in #summer blue", "", "female", () -> {}));
		Map<?, ?> looks = (Map<?, ?>) api(ApiNotification.ApiGetUserLooksResponse, () -> m.getUserLook(main, ann, "1", "20"));
		// The look id is taken from the first PostItem in the reply's "list", which is the look
		// Ann just uploaded.
		String look = ((List<?>) looks.get("list")).stream().map(p -> ((PostItem) p).getLookId()).findFirst().get();
		api(ApiNotification.ApiRegisterResponse, () -> m.registerAccount(main, "ben@example.com", "secret", "Ben", "male", ""));
		String ben = AppSession.sharedInstance().userInfo().memberId, benToken = m.token;
		// Ben ticks, then comments, then follows, all with his own token, so each notification is
		// addressed to Ann.
		api(ApiNotification.ApiTickLookResponse, () -> m.tickLook(main, benToken, look, "tick"));
		api(ApiNotification.ApiAddCommentResponse, () -> m.addComment(main, look, benToken, "Lovely"));
		api(ApiNotification.ApiFollowUserResponse, () -> m.followUser(main, benToken, "follow", ann, new ApiManager.FollowUserCallBack() {
			public void onStart(String id) {}
			public void onFinish(String id) {}
			public void onFail(String id) {}
		}));
		// Logging Ann back in makes her the member whose notifications Home loads.
		api(ApiNotification.ApiLoginResponse, () -> m.login(main, "ann@example.com", "secret"));
		HomeActivity home = open(HomeActivity.class, new Intent(main, HomeActivity.class));
		tap(home.findViewById(R.id.notifications_tab_btn));
		// The rows are expected in the reverse of the order Ben acted (tick, comment, follow), so
		// the newest comes first.
		show(home, "Ben started following you|Ben commented on your look|Ben ticked your look|");
		// The row is the text's parent, and tapping it opens the ticked look's detail.
		tap((View) text(home, "Ben ticked your look").getParent());
		assertEquals("Ann in #summer blue", look(started(home, PostDetailPagerActivity.class)).getPostDetail().getDescription());
		back(home);
		// The avatar beside the follow row opens the follower's profile, and its MEMBER_ID extra
		// must be Ben's id.
		tap(near(text(home, "Ben started following you"), v -> v.getId() == R.id.user_pic));
		assertEquals(ben, extra(started(home, ProfileActivity.class), "MEMBER_ID"));
	}

	@Test
	public void gcmRegistrationIsKeptAndSentToTheServer() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// The app's start registers with GCM, whose id goes with the sign-up.
		waitFor(() -> !AppSession.getGCMRegistrationId(app).isEmpty());
		String id = AppSession.getGCMRegistrationId(app);
		home("Rae");
		// The push token sent with the sign-up must be the id stored before it.
		assertEquals(id, sent.get("pushToken"));
		// GCM's registration broadcast with a new id: the app keeps it and hands it to the server.
		Intent registration = new Intent("com.google.android.c2dm.intent.REGISTRATION").addCategory(app.getPackageName())
				.putExtra("registration_id", "gcm-id-2");
		api(ApiNotification.ApiUpdatePushTokenResponse, () -> app.sendBroadcast(registration));
		// The new id must go out together with the current session token; joining both into one
		// string shows both values if the check fails.
		assertEquals("gcm-id-2 " + ApiManager.sharedInstance().token, sent.get("pushToken") + " " + sent.get("token"));
		assertEquals("gcm-id-2", AppSession.getGCMRegistrationId(app));
	}

	@Test
	public void aPushPostsANotificationAndSetsTheBadgeOnHome() throws Exception {
		HomeActivity home = home("Pia");
		Context app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
				.putExtra("0", "{\"message\":\"Ben ticked your look\",\"badge\":\"3\"}"));
		waitFor(() -> true);
		// The push is expected to be posted under notification id 1.
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
		assertEquals("Tickalook: Ben ticked your look", shadowOf(n).getContentTitle() + ": " + shadowOf(n).getContentText());
		Intent onTap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName() + " tickalook://notification", onTap.getComponent().getClassName() + " " + onTap.getData());
		TextView badge = home.findViewById(R.id.badge_number);
		// The badge must show the pushed count of 3 and be on screen.
		assertEquals("3 true", badge.getText() + " " + badge.isShown());
		// AppSession keeps the count as well, so it outlives the Home screen.
		assertEquals(3, AppSession.getPushNumber(app));
		// Opening the notifications tab clears the badge.
		tap(home.findViewById(R.id.notifications_tab_btn));
		assertEquals("0", badge.getText().toString());
	}
}
