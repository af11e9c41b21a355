package com.zalralor.app_553;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.zalralor.backend.BackendServer;
import com.zalralor.streaming.MediaPlayerService;

/**
 * The host's part that Android does and Robolectric leaves to the caller: the backend stand-in on loopback,
 * bound services that answer with their binder, started services that run, and started activities that open.
 */
public final class Host {

	public static final int PORT = 8553;

	private Host() {
	}

	public static void startBackend() throws Exception {
		BackendServer.start(PORT, new File(System.getProperty("backend.data", "stubs/backend-data")));
	}

	public static void stopBackend() {
		BackendServer.stop();
	}

	/** Makes bindService() of the player service hand over the service's own binder, as Android would. */
	public static void bindServices() {
		bind(MediaPlayerService.class);
	}

	/** Makes bindService() of one service hand over that service's own binder. */
	public static void bind(Class<? extends Service> type) {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(app, type);
		ServiceController<? extends Service> service = Robolectric.buildService(type, intent).create();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), service.get().onBind(intent));
	}

	/** Runs the main looper while background threads post to it, and runs the services that were started. */
	@SuppressWarnings("unchecked")
	public static void settle() throws Exception {
		for (int i = 0; i < 40; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
			Intent started;
			while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
				if (started.getComponent() != null) {
					Class<? extends Service> type = (Class<? extends Service>) Class.forName(started.getComponent().getClassName());
					Robolectric.buildService(type, started).create().startCommand(0, i);
				}
			}
			Thread.sleep(50);
		}
	}

	/** Starts an activity through its lifecycle and lets it load. */
	@SuppressWarnings("unchecked")
	public static Activity start(Intent intent) throws Exception {
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
		settle();
		return controller.get();
	}

	/** Opens the activity that the running app started last, if any. */
	public static Activity next() throws Exception {
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return next == null || next.getComponent() == null ? null : start(next);
	}
}
