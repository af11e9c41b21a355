package com.zalralor.app_553;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.zalralor.backend.BackendServer;
import com.zalralor.streaming.MediaPlayerService;

/**
 * The host's part that Android does and Robolectric leaves to the caller: the backend stand-in on loopback,
 * bound services that answer with their binder, started services that run, and started activities that open.
 */
public final class Host {

	/**
	 * The backend listens on this port and is also the JVM's HTTP proxy; MusicTest's track
	 * addresses name 8553 as well, so both change together.
	 */
	public static final int PORT = 8553;

	private Host() {
	}

	/** Starts the backend stand-in; as the JVM's HTTP proxy it also answers outside APIs (Brightcove's), loopback stays direct. */
	public static void startBackend() throws Exception {
		// The default path is relative to the working directory the JVM runs in.
		startBackend(new File(System.getProperty("backend.data", "stubs/backend-data")));
	}

	/** Starts the backend stand-in on the documents in data. */
	public static void startBackend(File data) throws Exception {
		BackendServer.start(PORT, data);
		// The proxy is pointed at loopback only after start returns; if start throws, HTTP stays
		// direct.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(PORT));
		// A device has an ANDROID_ID, which the app hashes into its device id; Robolectric's has none.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
	}

	public static void stopBackend() {
		BackendServer.stop();
	}

	/**
	 * Makes bindService() of the player service hand over the service's own binder, as Android would, and
	 * gives the app Android's media services: streams that play and a media store that indexes saved images.
	 */
	public static void bindServices() {
		bind(MediaPlayerService.class);
		streamMedia();
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
	}

	/** Android's media store as far as the app uses it: scanning a file that exists, or inserting an image, gives a content
	 * address; its file is opened there and its path is in the data column. */
	public static class MediaStoreProvider extends ContentProvider {
		/**
		 * A content address's id is a position in this list plus one: id 1 is images.get(0), and
		 * the third file added is .../media/3.
		 */
		private final List<File> images = new ArrayList<File>();

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			// A path that is missing or names a directory gives an empty bundle with no
			// EXTRA_STREAM, and nothing is added.
			if ("scan_file".equals(method) && arg != null && new File(arg).isFile()) {
				images.add(new File(arg));
				out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/" + images.size()));
			}
			return out;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
			// Projection, selection and order are ignored and there is always one row; an id of 0
			// or past the list throws IndexOutOfBoundsException.
			cursor.addRow(new Object[] {images.get((int) ContentUris.parseId(uri) - 1)});
			return cursor;
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			// Same id rule as query; the mode string ("r", "w", "rw" and so on) is read as Android
			// reads it.
			return ParcelFileDescriptor.open(images.get((int) ContentUris.parseId(uri) - 1), ParcelFileDescriptor.parseMode(mode));
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// The name takes the count before the add, so the first insert is IMG_0.jpg at id 1.
			// Only the path is recorded; nothing is written here.
			images.add(new File(getContext().getCacheDir(), "IMG_" + images.size() + ".jpg"));
			return ContentUris.withAppendedId(uri, images.size());
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/**
	 * Makes MediaPlayer stream what its URL serves, as Android would: a WAV plays for its length after
	 * a short load; an address that serves none can't be set as the data source.
	 */
	public static void streamMedia() {
		// a test is a device of its own: the services of an earlier test's device end with it
		for (ServiceController<? extends Service> earlier : bound.values()) {
			// bound is static and outlives a test's Application; a service whose application is
			// not the current one belongs to an earlier test.
			if (earlier.get().getApplication() != RuntimeEnvironment.getApplication()) {
				earlier.destroy();
			}
		}
		// Removed only after the loop above, so each earlier service gets onDestroy before it is
		// forgotten.
		bound.values().removeIf(earlier -> earlier.get().getApplication() != RuntimeEnvironment.getApplication());
		// MediaPlayerService keeps observers in a static list; clearing it keeps an earlier test's
		// observer from hearing this test's states.
		ReflectionHelpers.<List<?>>getStaticField(MediaPlayerService.class, "observers").clear();
		// One fetch per URL: later prepares of the same address reuse its MediaInfo. A null result
		// is not stored by computeIfAbsent, so a failed address is fetched again next time.
		Map<String, MediaInfo> streams = new HashMap<String, MediaInfo>();
		ShadowMediaPlayer.setMediaInfoProvider(source -> streams.computeIfAbsent(ReflectionHelpers.getField(source, "dataSource"), url -> {
			try (InputStream in = new URL(url).openStream()) {
				// Canonical WAV header, little-endian: bytes 28..31 hold the byte rate and 40..43
				// the data size. This holds only when the data chunk follows a 16-byte fmt chunk.
				ByteBuffer wav = ByteBuffer.wrap(in.readAllBytes()).order(ByteOrder.LITTLE_ENDIAN);
				// Length in ms is data bytes * 1000 / byte rate; 88200 bytes at 44100 bytes/s
				// gives 2000. The long keeps sizes above 2,147,483 bytes from overflowing. 100 is
				// the load delay in ms.
				return new MediaInfo((int) (wav.getInt(40) * 1000L / wav.getInt(28)), 100);
			} catch (Exception e) {
				// Any failure gives null: an unreachable address, a body shorter than 44 bytes, or
				// a byte rate of 0, which throws ArithmeticException.
				return null;
			}
		}));
	}

	/** The services that bind() made: Android runs one instance of a service for binding and starting alike. */
	private static final Map<Class<?>, ServiceController<? extends Service>> bound = new HashMap<Class<?>, ServiceController<? extends Service>>();

	/** Makes bindService() of one service hand over that service's own binder; starting it reaches the same one. */
	public static void bind(Class<? extends Service> type) {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(app, type);
		// Created but not started; onBind is called here directly, so the binder exists before the
		// app binds.
		ServiceController<? extends Service> service = Robolectric.buildService(type, intent).create();
		// The binder is handed out for bindService with an intent equal to this one.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), service.get().onBind(intent));
		// An earlier controller for the type is replaced, not destroyed; settle() destroys the old
		// one first.
		bound.put(type, service);
	}

	/** The instance of a service that bind() made (or that a later start made anew). */
	public static Service service(Class<? extends Service> type) {
		// Throws NullPointerException if bind() never ran for type.
		return bound.get(type).get();
	}

	/** Calls onUnbind of a service that bind() made, as Android does once the app has unbound its last connection. */
	public static void unbind(Class<? extends Service> type) {
		// Checks that the app unbound some connection, not one for this type.
		if (shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().isEmpty()) {
			throw new AssertionError("the app unbound no service");
		}
		bound.get(type).unbind();
	}

	/** Runs the main looper while background threads post to it, and runs the services that were started. */
	public static void settle() throws Exception {
		settle(() -> false);
	}

	/** As settle(), ending as soon as done holds. */
	@SuppressWarnings("unchecked")
	public static void settle(BooleanSupplier done) throws Exception {
		// At most 40 rounds of 250 ms looper time (10 s) and at least 50 ms real sleep each; done
		// is checked before every round, so an already true done runs nothing.
		for (int i = 0; i < 40 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
			Intent started;
			// Drains every start from this round, including starts made by startCommand itself.
			while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
				// Starts without a component are consumed and ignored.
				if (started.getComponent() != null) {
					Class<? extends Service> type = (Class<? extends Service>) Class.forName(started.getComponent().getClassName());
					ServiceController<? extends Service> service = bound.get(type);
					if (service != null && service.get().getApplication() == RuntimeEnvironment.getApplication() && shadowOf(service.get()).isStoppedBySelf()) {
						// Android destroys a service that stopped itself; starting it again makes a new one.
						service.destroy();
						bind(type);
						service = bound.get(type);
					}
					// A service not made by bind() in this test is built anew on every start and
					// is not kept in bound.
					if (service == null || service.get().getApplication() != RuntimeEnvironment.getApplication()) {
						service = Robolectric.buildService(type, started).create();
					}
					// The round number is the start id, so several starts in one round share an
					// id.
					service.withIntent(started).startCommand(0, i);
				}
			}
			// Real time for background threads such as backend fetches to post before the next
			// round.
			Thread.sleep(50);
		}
	}

	/** Starts an activity through its lifecycle and lets it load. */
	@SuppressWarnings("unchecked")
	public static Activity start(Intent intent) throws Exception {
		// The intent must name a component, or this throws NullPointerException.
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
		// settle() runs all 40 rounds because its done never holds, so every start takes at least
		// 2 s of wall time.
		settle();
		return controller.get();
	}

	/** Opens a section as a person does: Main, then Home, its More button, then the section's button there. */
	public static Activity section(String title) throws Exception {
		// Main's own screen is not kept; next() opens Home, which Main started.
		start(new Intent(RuntimeEnvironment.getApplication(), Main.class));
		click(next().getWindow().getDecorView(), "More");
		GridView grid = (GridView) next().findViewById(R.id.grid);
		for (int i = 0; i < grid.getCount(); i++) {
			// A fresh item view with no convertView; it is not attached to the grid, but its click
			// listener still runs.
			View button = grid.getAdapter().getView(i, null, grid);
			if (find(button, title) != null) {
				button.performClick();
				return next();
			}
		}
		throw new AssertionError("More lists no section " + title);
	}

	/** Taps the view showing text under root: the click goes to the nearest view that listens for it, as a touch would. */
	public static void click(View root, String text) {
		View view = find(root, text);
		// Climbs to the nearest ancestor that listens. If none does, the cast of the window's
		// non-View parent throws; if find gave null, this throws NullPointerException.
		while (!view.hasOnClickListeners()) {
			view = (View) view.getParent();
		}
		view.performClick();
	}

	/** The first shown view under view that shows the text or has it as its description. */
	public static View find(View view, String text) {
		// GONE and INVISIBLE views hide their whole subtree.
		if (view.getVisibility() != View.VISIBLE) {
			return null;
		}
		// A missing description reads as "null", so that text would match a view without one.
		if (text.contentEquals(String.valueOf(view.getContentDescription()))
				|| view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
			return view;
		}
		// Depth-first: the first matching child in layout order wins.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The texts of the text views under view, in layout order. */
	public static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		// Unlike find, hidden views are included.
		if (view instanceof TextView) {
			texts.add(((TextView) view).getText().toString());
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
		}
		return texts;
	}

	/** Opens the activity that the running app started last, if any. */
	public static Activity next() throws Exception {
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// The started intent is consumed either way; one without a component gives null.
		return next == null || next.getComponent() == null ? null : start(next);
	}
}
