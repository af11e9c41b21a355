/*
 * Exercises push messaging end to end. Home asks the user about push, and the registration id then
 * reaches the backend's push document. Pushed RECEIVE broadcasts become notifications, and a
 * notification's popup opens its section and records its queue id with the backend. A second test
 * sends a REGISTRATION broadcast that carries an error and reads the resulting toast. Broadcasts
 * go to the app's package, as the push service sends them, and Host.settle is given the condition
 * each step waits for.
 */
package com.zalralor.app_553;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.google.android.c2dm.C2DMessaging;
import com.zalralor.backend.BackendServer;
import com.zalralor.helpers.AppContext;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void stopBackend() {
		Host.stopBackend();
	}

	@Test
	public void homeRegistersForPushAndAPushedMessageShowsItsPopupWhichOpensItsSection() throws Exception {
		Host.startBackend();
		HomeTest.home();
		// The push settings question appears only after Home has started, so the test waits for a
		// dialog to exist before casting it.
		Host.settle(() -> ShadowDialog.getLatestDialog() != null);
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.push_settings), shadowOf(ask).getTitle());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// String.valueOf turns a push document that does not exist yet into "null", so the wait
		// does not throw before the first registration writes it.
		Host.settle(() -> String.valueOf(BackendServer.document("push")).contains("token"));
		String token = C2DMessaging.getRegistrationId(app);
		assertFalse(token.isEmpty());
		// The token must be stored as a plist string element of the push document.
		assertTrue(BackendServer.document("push").contains("<string>" + token + "</string>"));

		NotificationManager notes = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// After the first push, the test waits for a notification; after the second, it waits
		// until index 0 holds a different Notification object, which is then the one for the
		// second push.
		push("Tour dates announced", "moro://TourViewController", "6");
		Host.settle(() -> !shadowOf(notes).getAllNotifications().isEmpty());
		Notification first = shadowOf(notes).getAllNotifications().get(0);
		push("New album out now", "moro://NewsViewController", "7");
		Host.settle(() -> shadowOf(notes).getAllNotifications().get(0) != first);
		Notification note = shadowOf(notes).getAllNotifications().get(0);
		// Starts the popup with the intent saved in the notification's PendingIntent, as tapping
		// the notification would.
		Robolectric.buildActivity(NotificationServicePopup.class, shadowOf(note.contentIntent).getSavedIntent()).setup();
		AlertDialog popup = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Zalralor", shadowOf(popup).getTitle());
		assertEquals("New album out now", shadowOf(popup).getMessage());
		popup.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Host.settle(() -> shadowOf(app).peekNextStartedActivity() != null);
		assertEquals(News.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		Host.settle(() -> String.valueOf(BackendServer.document("tracks")).contains("queue-7"));
		assertTrue(BackendServer.document("tracks").contains("queue-7"));

		// Unregistering must also remove the token from the backend's push document.
		C2DMessaging.unregister(app);
		Host.settle(() -> !BackendServer.document("push").contains(token));
		assertFalse(BackendServer.document("push").contains(token));
	}

	/** A message as the push service sends it: a RECEIVE broadcast to the app's package. */
	private void push(String message, String action, String queueId) {
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
				.putExtra("message", message).putExtra("title", "Zalralor").putExtra("action", action).putExtra("queue_id", queueId));
	}

	@Test
	public void aRegistrationErrorShowsTheAppsToast() throws Exception {
		// No activity starts in this test, so the app context is set directly before the broadcast
		// arrives.
		AppContext.set(app);
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").addCategory(app.getPackageName())
				.putExtra("error", "SERVICE_NOT_AVAILABLE"));
		Host.settle(() -> ShadowToast.getTextOfLatestToast() != null);
		// The expected toast is the push_error text, a blank line, then the error code taken from
		// the broadcast.
		assertEquals(app.getString(R.string.push_error) + "\n\nSERVICE_NOT_AVAILABLE", ShadowToast.getTextOfLatestToast());
	}
}
