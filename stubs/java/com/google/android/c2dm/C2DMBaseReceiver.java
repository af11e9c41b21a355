/*
 * STAND-IN: the C2DM client library's com.google.android.c2dm.C2DMBaseReceiver (not served). An
 * IntentService that takes the push service's intents: REGISTRATION (a registration id, an
 * unregistration or an error) and RECEIVE (a message), keeps the registration id for
 * C2DMessaging.getRegistrationId and calls the app's handlers.
 */
package com.google.android.c2dm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.IOException;

public abstract class C2DMBaseReceiver extends IntentService {

	private static final String TAG = "C2DMBaseReceiver";

	public C2DMBaseReceiver(String senderId) {
		super(senderId);
	}

	protected abstract void onMessage(Context context, Intent intent);

	public abstract void onError(Context context, String errorId);

	public void onRegistered(Context context, String registrationId) throws IOException {
	}

	public void onUnregistered(Context context) {
	}

	@Override
	protected final void onHandleIntent(Intent intent) {
		if (C2DMessaging.ACTION_REGISTRATION.equals(intent.getAction())) {
			String registrationId = intent.getStringExtra(C2DMessaging.EXTRA_REGISTRATION_ID);
			String error = intent.getStringExtra(C2DMessaging.EXTRA_ERROR);
			if (error != null) {
				// Every error only reaches onError; the client library also retries
				// SERVICE_NOT_AVAILABLE later.
				onError(this, error);
			} else if (intent.getStringExtra(C2DMessaging.EXTRA_UNREGISTERED) != null) {
				C2DMessaging.setRegistrationId(this, "");
				onUnregistered(this);
			} else if (registrationId != null) {
				C2DMessaging.setRegistrationId(this, registrationId);
				try {
					onRegistered(this, registrationId);
				} catch (IOException e) {
					Log.e(TAG, "onRegistered failed", e);
				}
			}
		} else if (C2DMessaging.ACTION_RECEIVE.equals(intent.getAction())) {
			onMessage(this, intent);
		}
	}
}
