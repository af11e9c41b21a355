/*
 * STAND-IN: the C2DM client library's com.google.android.c2dm.C2DMessaging. Google's push service
 * is not rebuilt, so this stand-in plays it too: register hands out a registration id (the one kept
 * from the last registration, else a new one) and unregister ends it, each answered with the
 * REGISTRATION intent the service would send to the app's C2DMReceiver (named, as the client
 * library expects, <package>.C2DMReceiver). C2DMBaseReceiver keeps the id in SharedPreferences.
 */
package com.google.android.c2dm;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public class C2DMessaging {

	static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	static final String EXTRA_REGISTRATION_ID = "registration_id";
	static final String EXTRA_UNREGISTERED = "unregistered";
	static final String EXTRA_ERROR = "error";

	private static final String PREFERENCES = "com.google.android.c2dm";
	private static final String KEY_REGISTRATION_ID = "registration_id";

	/** The id of the current registration, "" when not registered. */
	public static String getRegistrationId(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(KEY_REGISTRATION_ID, "");
	}

	/**
	 * senderId is ignored; the library sends it to the push service with the registration request.
	 */
	public static void register(Context context, String senderId) {
		String registrationId = getRegistrationId(context);
		if (registrationId.length() == 0) {
			registrationId = UUID.randomUUID().toString();
		}
		deliver(context, new Intent(ACTION_REGISTRATION).putExtra(EXTRA_REGISTRATION_ID, registrationId));
	}

	public static void unregister(Context context) {
		deliver(context, new Intent(ACTION_REGISTRATION).putExtra(EXTRA_UNREGISTERED, context.getPackageName()));
	}

	static void setRegistrationId(Context context, String registrationId) {
		context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
				.putString(KEY_REGISTRATION_ID, registrationId).commit();
	}

	private static void deliver(Context context, Intent intent) {
		intent.setClassName(context, context.getPackageName() + ".C2DMReceiver");
		context.startService(intent);
	}
}
