/*
 * Checks the app's broadcast and session handling. A session on the Links screen is logged and
 * uploaded, and a low storage broadcast empties the cache. Airplane mode changes also reach Home's
 * media player. Broadcasts are delivered by idling the main looper, and the stored session log is
 * read straight from BackendServer's private static map.
 */
package com.zalralor.app_553;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import com.zalralor.app_553.home.AbstractHome;
import com.zalralor.backend.BackendServer;
import com.zalralor.session.SessionTracker;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

	@After
	public void stopBackend() {
		Host.stopBackend();
	}

	@Test
	public void aSectionsSessionIsRecordedAndItsLogUploadedToTheBackend() throws Exception {
		Host.startBackend();
		// Pausing and stopping Links closes its session. SessionTracker.run then uploads the log,
		// so the stored log must name links as its SessionURL.
		Robolectric.buildActivity(Links.class, new Intent(RuntimeEnvironment.getApplication(), Links.class)).setup().pause().stop();
		SessionTracker.get().run();
		assertTrue(String.valueOf(stored("session_logs")), String.valueOf(stored("session_logs")).contains("\"SessionURL\":\"links"));
	}

	@Test
	public void lowStorageClearsTheImageCacheAndAirplaneModeReachesHomesPlayer() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		File cached = new File(app.getCacheDir(), "image.png");
		// createNewFile must return true, so the file is new and its removal can only come from
		// the broadcast.
		assertTrue(cached.createNewFile());
		app.sendBroadcast(new Intent(Intent.ACTION_DEVICE_STORAGE_LOW));
		// Idling the main looper delivers the broadcast to its receiver before the file is
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(cached.exists());

		Host.startBackend();
		Host.bindServices();
		Host.start(new Intent(app, Main.class));
		Activity home = Host.next();
		// The setting is written before each change broadcast. Setting it to 1 and then 0 checks
		// both directions, and the player bar must come back after the second change.
		Settings.System.putInt(app.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 1);
		app.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(AbstractHome.getMediaStreamer().getAirplaneMode());
		Settings.System.putInt(app.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0);
		app.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("the player bar is back", View.VISIBLE, home.findViewById(R.id.media_player).getVisibility());
	}

	/**
	 * Reads the static docs map by reflection, hence get(null). A document that was never stored
	 * gives null, which String.valueOf in the test turns into "null".
	 */
	private static Object stored(String document) throws Exception {
		Field docs = BackendServer.class.getDeclaredField("docs");
		docs.setAccessible(true);
		return ((Map<?, ?>) docs.get(null)).get(document);
	}
}
