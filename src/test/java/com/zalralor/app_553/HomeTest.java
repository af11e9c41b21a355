/*
 * Robolectric tests that launch the app from Main into its home screen against a local backend
 * server and check the tabs, gallery, view styles, pro launcher, offline download and action
 * modal. backend() copies the backend data into the test's temporary folder once, rewrites one
 * document from the source copy with regex edits, and starts the server on that copy. home() binds
 * the services, runs Main, opens whichever activity Main started and waits until it has loaded.
 * started() takes the next queued activity intent, so each test must read intents in the order its
 * clicks produced them.
 */
package com.zalralor.app_553;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalralor.app_553.home.AbstractHome;
import com.zalralor.app_553.home.HomePro;
import com.zalralor.batchdownload.BatchDownloadManager;
import com.zalralor.constants.IntentExtras;
import com.zalralor.dialogs.ActionModalDialog;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@After
	public void stopBackend() {
		// Runs after every test, including tests that started the server through backend(), so
		// each test starts its own server on the same port.
		Host.stopBackend();
	}

	@Test
	public void homeShowsTabsPhotosAndStartupMusicAndOpensSectionsFromTabsPhotosAndMore() throws Exception {
		// Without edits, the server serves the data directory named by the backend.data property,
		// or stubs/backend-data if it is unset.
		Host.startBackend();
		Activity home = home();
		// Host.texts collects every TextView under the container in layout order, so this also
		// checks the order of the tabs.
		assertEquals(Arrays.asList("Home", "News", "Music", "Photos", "More"), Host.texts(home.findViewById(R.id.navigation_container)));
		assertEquals("Echo Port out in July", text(home.findViewById(R.id.gallery), R.id.image_caption));
		assertEquals("Harbor Lights", text(home, R.id.song_title));

		Host.click(home.getWindow().getDecorView(), "News");
		// Each started() call takes one intent off the queue, so this must come before the gallery
		// click queues the next one.
		assertEquals(News.class.getName(), started().getComponent().getClassName());
		AdapterView<?> gallery = (AdapterView<?>) home.findViewById(R.id.gallery);
		gallery.performItemClick(gallery.getChildAt(0), 0, 0);
		assertEquals(Discography.class.getName(), started().getComponent().getClassName());

		Host.click(home.getWindow().getDecorView(), "More");
		// Builds More from the intent the tab queued; setup() runs create, start and resume.
		Activity more = Robolectric.buildActivity(More.class, started()).setup().get();
		AdapterView<?> grid = (AdapterView<?>) more.findViewById(R.id.grid);
		assertTrue(grid.getCount() > 4);
		for (int i = 0; i < grid.getCount(); i++) {
			// Each cell is built fresh from the adapter, so every entry can be searched whether or
			// not it is laid out; the loop goes on after a match.
			View button = grid.getAdapter().getView(i, null, grid);
			if (Host.texts(button).contains("Biography")) {
				button.performClick();
			}
		}
		assertEquals(Biography.class.getName(), started().getComponent().getClassName());
	}

	@Test
	public void fewSectionsNeedNoMoreNoPhotosShowNoneAndACategoriesSectionOpensCategories() throws Exception {
		// Group 1 keeps the array opener and the first three dict entries, and group 3 keeps the
		// closing tag, so with five tabs only three remain and no More tab is shown. The second
		// pair swaps the News controller for the categories one.
		backend(folder, "config.xml", "(?s)(<key>kTabData</key><array>\\n(<dict>.*?</dict>\\n){3}).*?(</array>)", "$1$3",
				"<string>NewsViewController", "<string>NewsCategoriesViewController");
		// An empty picture array leaves the home screen no photos to show.
		backend(folder, "home_pictures.xml", "(?s)<array>.*</array>", "<array/>");
		Activity home = home();
		assertEquals(Arrays.asList("Home", "News", "Music"), Host.texts(home.findViewById(R.id.navigation_container)));
		for (int id : new int[] {R.id.gallery, R.id.photos_flipper, R.id.coverflow}) {
			assertEquals(View.GONE, home.findViewById(id).getVisibility());
		}

		Host.click(home.getWindow().getDecorView(), "News");
		Intent intent = started();
		assertEquals("Categories_News", intent.getStringExtra(IntentExtras.get("tabType")));
		Activity categories = Robolectric.buildActivity(Categories.class, intent).setup().get();
		// The category list loads asynchronously; settle polls until "Press" is listed.
		Host.settle(() -> Host.texts(categories.findViewById(android.R.id.list)).contains("Press"));
		AdapterView<?> list = (AdapterView<?>) categories.findViewById(android.R.id.list);
		list.performItemClick(null, 2, 0); // Press: no "All" row with products configured
		intent = started();
		assertEquals(News.class.getName(), intent.getComponent().getClassName());
		// The category id travels as a string extra, not a number.
		assertEquals("2", intent.getStringExtra(IntentExtras.get("categoryId")));
	}

	@Test
	public void theConfiguredStyleChoosesSlideShowOrCoverFlow() throws Exception {
		backend(folder, "config.xml", "kHomeViewStyle</key><string>default", "kHomeViewStyle</key><string>slideshow");
		assertEquals(View.VISIBLE, home().findViewById(R.id.photos_flipper).getVisibility());

		// backend() always edits the source document, not the earlier copy, so this replacement
		// again finds "default".
		backend(folder, "config.xml", "kHomeViewStyle</key><string>default", "kHomeViewStyle</key><string>coverflow");
		Activity home = home();
		assertEquals(View.VISIBLE, home.findViewById(R.id.coverflow).getVisibility());
		// Cover flow shows the caption in R.id.title, not in image_caption.
		assertEquals("Echo Port out in July", text(home, R.id.title));
	}

	@Test
	public void proTierShowsTheLauncherPagesWhichThePageControlTurns() throws Exception {
		// Raising the tier string makes Main start HomePro instead of the plain home.
		backend(folder, "config.xml", "<string>plus</string>", "<string>pro</string>");
		Activity home = home();
		assertEquals(HomePro.class, home.getClass());
		View launcher = home.findViewById(R.id.launcher), pageControl = home.findViewById(R.id.page_control);
		// A tap at x = width - 1, y = 1 lands at the right edge of the page control.
		pageControl.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, pageControl.getWidth() - 1, 1, 0));
		pageControl.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, pageControl.getWidth() - 1, 1, 0));
		// Each settle round idles the looper for 250 ms, for up to 40 rounds.
		Host.settle(() -> {
			launcher.computeScroll(); // what drawing does while the launcher scrolls
			return launcher.getScrollX() == launcher.getWidth();
		});
		// A scroll of exactly one launcher width means one page was turned.
		assertEquals(launcher.getWidth(), launcher.getScrollX());

		// Host.find skips views that are not VISIBLE, so the Videos button must be on a page that
		// is shown.
		Host.click(home.getWindow().getDecorView(), "Videos");
		assertEquals(Videos.class.getName(), started().getComponent().getClassName());
	}

	@Test
	public void theAcceptedOfflineDownloadEndsInANotificationThatSaysSoAndCanBeCleared() throws Exception {
		// Turns offline mode on and cuts the tabs to three, using the same regex as the
		// few-sections test.
		backend(folder, "config.xml", "kOfflineMode</key><string>none", "kOfflineMode</key><string>all",
				"(?s)(<key>kTabData</key><array>\\n(<dict>.*?</dict>\\n){3}).*?(</array>)", "$1$3");
		home();
		// The offline prompt appears asynchronously, after home() returns.
		Host.settle(() -> ShadowDialog.getLatestDialog() != null);
		AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(Host.texts(prompt.getWindow().getDecorView()).contains("Offline Content"));
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		NotificationManager notes = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// The download posts its notification under the hash code of its tag; it counts as
		// finished once that notification is auto-cancel.
		BooleanSupplier finished = () -> shadowOf(notes).getNotification(BatchDownloadManager.TAG.hashCode()) != null
				&& (shadowOf(notes).getNotification(BatchDownloadManager.TAG.hashCode()).flags & Notification.FLAG_AUTO_CANCEL) != 0;
		// Up to 30 settles, each up to 40 looper steps of 250 ms, give the download time to
		// finish.
		for (int i = 0; i < 30 && !finished.getAsBoolean(); i++) {
			Host.settle(finished); // the download checks its levels every three seconds
		}
		Notification done = shadowOf(notes).getNotification(BatchDownloadManager.TAG.hashCode());
		assertEquals("All content was downloaded.", String.valueOf(done.tickerText));
		// Clearable means neither the ongoing flag nor the no-clear flag is set.
		assertEquals(0, done.flags & (Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void theActionModalShowsItsPictureInItsFrameOpensItsActionAndASecondModalShowsToo() throws Exception {
		Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888); // native graphics load on this thread (see Launch)
		for (String id : new String[] {"m1", "m2"}) {
			// Adds a modal dict before the root dict closes; a new id in each round lets the
			// second modal show as a new one.
			backend(folder, "home_pictures.xml", "</array>\n</dict>", "</array>\n<key>modal</key><dict><key>id</key><string>" + id
					+ "</string><key>title</key><string>New album</string><key>detail_text</key><string>Out now</string>"
					+ "<key>@1x</key><string>http://127.0.0.1:8553/img/100-100/spng/red.png</string><key>action_title</key>"
					+ "<string>Listen</string><key>action_url</key><string>moro://DiscViewController</string></dict>\n</dict>");
			// Kept so settle waits for a dialog other than the one from the previous round.
			Dialog earlier = ShadowDialog.getLatestDialog();
			home();
			Host.settle(() -> ShadowDialog.getLatestDialog() != earlier && ShadowDialog.getLatestDialog() instanceof ActionModalDialog
					&& ((ImageView) ShadowDialog.getLatestDialog().findViewById(R.id.avatar)).getDrawable() != null);
			View picture = ShadowDialog.getLatestDialog().findViewById(R.id.avatar_wrapper);
			// Renders the picture frame into a bitmap of its own size and samples the centre
			// pixel.
			Bitmap shown = Bitmap.createBitmap(picture.getWidth(), picture.getHeight(), Bitmap.Config.ARGB_8888);
			picture.draw(new Canvas(shown));
			assertEquals(0xffc82828, shown.getPixel(picture.getWidth() / 2, picture.getHeight() / 2)); // red.png
			Host.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Listen");
			Host.settle(); // the modal closes and frees its bitmaps two seconds later
			assertEquals(Discography.class.getName(), started().getComponent().getClassName());
		}
	}

	/** The backend stand-in on a copy of its data, one document edited by pairs of regex and replacement. */
	static void backend(TemporaryFolder folder, String document, String... edits) throws Exception {
		// Source data comes from the backend.data property, with stubs/backend-data as the
		// default.
		Path from = Paths.get(System.getProperty("backend.data", "stubs/backend-data"));
		File dir = new File(folder.getRoot(), "data");
		// The copy is made once per TemporaryFolder, that is once per test; later calls overwrite
		// only their one document.
		if (!dir.isDirectory()) {
			try (Stream<Path> files = Files.walk(from)) {
				for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
					// Resolving the relative path as a string keeps the subdirectory layout of the
					// source tree.
					Path to = dir.toPath().resolve(from.relativize(file).toString());
					Files.createDirectories(to.getParent());
					Files.copy(file, to);
				}
			}
		}
		Path file = dir.toPath().resolve(document);
		// Reads from the source rather than the copy, so edits from earlier calls never pile up.
		String text = new String(Files.readAllBytes(from.resolve(document)), StandardCharsets.UTF_8);
		// Edits come as regex and replacement pairs applied in order with replaceAll, so "$1"
		// refers to a group; an odd count throws on the missing replacement.
		for (int i = 0; i < edits.length; i += 2) {
			text = text.replaceAll(edits[i], edits[i + 1]);
		}
		Files.write(file, text.getBytes(StandardCharsets.UTF_8));
		Host.startBackend(dir);
	}

	/** Main, then the home screen it opens, once that has loaded its photos and its player its startup music. */
	static Activity home() throws Exception {
		// Services must be bound before Main runs, so the player binds to the service that Host
		// controls.
		Host.bindServices();
		Robolectric.buildActivity(Main.class).setup();
		// Main starts the home screen asynchronously; settle waits until an activity intent is
		// queued.
		Host.settle(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent intent = started();
		// The class named in the intent is used, so the pro tier yields HomePro.
		Activity home = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
		// Waits for the private initialized flag, a player with a current item, and a non-empty
		// song title.
		Host.settle(() -> ReflectionHelpers.<Boolean>getField(home, "initialized") && AbstractHome.getMediaStreamer() != null
				&& AbstractHome.getMediaStreamer().getCurrentPlayingItem() != null && !"".equals(text(home, R.id.song_title)));
		return home;
	}

	private static Intent started() {
		// Returns null when no activity start is queued.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}




	private static String text(Object parent, int id) {
		View view = parent instanceof Activity ? ((Activity) parent).findViewById(id) : ((View) parent).findViewById(id);
		// A missing view gives "" instead of null, so settle conditions read it as not yet loaded.
		return view == null ? "" : ((TextView) view).getText().toString();
	}
}
