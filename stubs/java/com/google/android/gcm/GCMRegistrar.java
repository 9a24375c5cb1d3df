/*
 * Stand-in for the old GCM client library's com.google.android.gcm.GCMRegistrar, which is not
 * served here. Only the members the app calls. It plays the cloud service too: register() makes up
 * a registration id and hands it to the app through the same REGISTRATION broadcast the real
 * service sends, which GCMBroadcastReceiver passes on to the app's GCMIntentService.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {

	static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	static final String EXTRA_REGISTRATION_ID = "registration_id";

	private static final String PREFERENCES = "gcm_stand_in";
	private static final String KEY_REGISTRATION_ID = "registration_id";
	private static final String KEY_REGISTERED_ON_SERVER = "registered_on_server";

	private GCMRegistrar() {
	}

	/**
	 * Registers the app: the id it already has, or a new one, is stored and sent to the app's
	 * package as a REGISTRATION intent.
	 */
	public static void register(Context context, String... senderIds) {
		String registrationId = getRegistrationId(context);
		if (registrationId.equals("")) {
			registrationId = UUID.randomUUID().toString();
			setRegistrationId(context, registrationId);
		}
		Intent intent = new Intent(ACTION_REGISTRATION);
		intent.setPackage(context.getPackageName());
		intent.addCategory(context.getPackageName());
		intent.putExtra(EXTRA_REGISTRATION_ID, registrationId);
		context.sendBroadcast(intent);
	}

	/**
	 * The stored registration id, or "" when the app is not registered.
	 */
	public static String getRegistrationId(Context context) {
		// The id is kept across app versions, while the library's getRegistrationId gives no id
		// once the app's version code has changed.
		return preferences(context).getString(KEY_REGISTRATION_ID, "");
	}

	public static boolean isRegisteredOnServer(Context context) {
		// The flag never expires here, while the library's answer turns false once its on-server
		// lifespan has passed.
		return preferences(context).getBoolean(KEY_REGISTERED_ON_SERVER, false);
	}

	public static void setRegisteredOnServer(Context context, boolean flag) {
		preferences(context).edit().putBoolean(KEY_REGISTERED_ON_SERVER, flag).commit();
	}

	static void setRegistrationId(Context context, String registrationId) {
		preferences(context).edit().putString(KEY_REGISTRATION_ID, registrationId).commit();
	}

	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
