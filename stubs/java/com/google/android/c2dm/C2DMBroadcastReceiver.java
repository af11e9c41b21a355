/*
 * STAND-IN: the C2DM client library's com.google.android.c2dm.C2DMBroadcastReceiver (not served).
 * The receiver the app's manifest declares for the push service's REGISTRATION and RECEIVE
 * broadcasts to the app's package; it hands each one to the app's C2DMReceiver service (named, as
 * the client library expects, <package>.C2DMReceiver).
 */
package com.google.android.c2dm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class C2DMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public final void onReceive(Context context, Intent intent) {
		// Takes no wake lock, unlike the library's receiver.
		context.startService(new Intent(intent).setClassName(context, context.getPackageName() + ".C2DMReceiver"));
	}
}
