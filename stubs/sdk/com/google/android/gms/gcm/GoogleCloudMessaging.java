package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for Play services' GoogleCloudMessaging (GCM). No push service is reached: register
 * hands back the registration id made on the device, the same on every call, as GCM gives one app
 * instance the same id. A push is the intent the app's GCM receiver gets; its
 * "message_type" extra tells send errors and deletions from messages, as GCM's does.
 */
public class GoogleCloudMessaging {

	private static GoogleCloudMessaging instance;

	private final String registrationId = UUID.randomUUID().toString();

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleCloudMessaging();
		}
		return instance;
	}

	public String register(String... senderIds) throws IOException {
		return registrationId;
	}

	public String getMessageType(Intent intent) {
		String type = intent.getStringExtra("message_type");
		return type != null ? type : "gcm";
	}
}
