/*
 * Handles incoming push intents in two ways. A registration intent saves the new id through
 * GCMUtils and, when the API manager already holds a token, sends the id to the server. Send-error
 * and deleted-message types are ignored. Any other intent is read as a JSON payload whose message
 * becomes a system notification and whose badge value is both stored in AppSession and broadcast
 * through GCMUtils. Parsing failures are logged and no notification is shown.
 */
package com.weldevan.tickalook.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.weldevan.tickalook.MainActivity;
import com.weldevan.tickalook.R;
import com.weldevan.tickalook.api.ApiManager;
import com.weldevan.tickalook.data.AppSession;
import com.weldevan.tickalook.utils.DebugLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class GCMBroadcastReceiver extends BroadcastReceiver {

    public static final int NOTIFICATION_ID = 1;

    @Override
    public void onReceive(Context context, Intent intent) {
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
        String messageType = gcm.getMessageType(intent);
        // Checked before the message type, so a registration intent never reaches the payload
        // branch.
        if (intent.getAction().equals("com.google.android.c2dm.intent.REGISTRATION")) {
            String regId = intent.getStringExtra("registration_id");
            if (!TextUtils.isEmpty(regId)) {
                DebugLogger.i("[GCMBroadcastReceiver] receive gcm registration id " + regId);
                GCMUtils.setRegistrationId(context, regId);
                // The update only runs for a user with an API token; otherwise the id is just
                // stored locally through setRegistrationId.
                if (!TextUtils.isEmpty(ApiManager.sharedInstance().token)) {
                    ApiManager.sharedInstance().updatePushToken(context, regId, AppSession.sharedInstance().userInfo().token);
                }
            }
        } else if ("send_error".equals(messageType)) {
            // GCM 错误
        } else if ("deleted_messages".equals(messageType)) {
            // GCM 刪除
        } else {
            // 接收到的訊息
            try {
                // The payload is a JSON string under the extra key "0". Missing "message" or
                // "badge" keys throw JSONException. Missing extras throw in getString and land in
                // the generic catch.
                String dataStr = intent.getExtras().getString("0");
                JSONObject data = new JSONObject(dataStr);
                String msg = data.getString("message");
                String badge_str = data.getString("badge");
                // A badge that is not an integer is only logged. The notification is still sent
                // and the raw badge text is still broadcast.
                try {
                    int badge = Integer.valueOf(badge_str);
                    AppSession.setPushNumber(context, badge);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                sendNotification(context, msg, badge_str);
            } catch (JSONException e) {
                DebugLogger.e("Error parsing data " + e.toString());
            } catch (Exception e) {
                DebugLogger.e(e.getMessage());
            }
        }
    }

    /**
     * Builds and posts the notification, then broadcasts the badge text so open screens can
     * update.
     */
    private void sendNotification(Context context, String msg, String badgeStr) {
        NotificationManager mNotificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        Intent notificationIntent = new Intent(context, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity instead of stacking a new one.
        // The data URI lets the activity tell it was opened from a notification.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        String strUri = "tickalook://notification";
        notificationIntent.setData(Uri.parse(strUri));
        // Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one
        // PendingIntent, and each new message updates it in place.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        String title = context.getString(R.string.app_name);
        Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.notification_icon);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                .setLargeIcon(icon)
                .setSmallIcon(R.drawable.notification_icon)
                .setContentTitle(title)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                .setContentText(msg)
                .setContentIntent(contentIntent)
                .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
        Notification notification = mBuilder.build();
        // Auto-cancel removes the notification when tapped. Sound is added to the vibrate and
        // light defaults set on the builder.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.defaults |= Notification.DEFAULT_VIBRATE;
        // The fixed id means each new message replaces the previous notification instead of adding
        // another.
        mNotificationManager.notify(NOTIFICATION_ID, notification);
        GCMUtils.broadcastBadgeNumber(context, badgeStr);
    }

}
