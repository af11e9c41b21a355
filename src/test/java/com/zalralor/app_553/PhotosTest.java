/*
 * Robolectric tests of the Photos and PhotoCards sections against the local backend. They cover
 * browsing the grid, opening the gallery, saving and sharing a photo, locked photos, the slideshow
 * timer, and the PhotoCards camera flow from shot to posted card. Tests reach screens through
 * Host. The private helpers gallery and choose open a photo and pick an entry in the Share dialog,
 * while find and texts walk view trees by content description and by visible text. Saved images
 * are checked on Robolectric's external storage, and shares and posts through the documents the
 * backend recorded.
 */
package com.zalralor.app_553;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalralor.backend.BackendServer;
import com.zalralor.constants.IntentExtras;
import com.zalralor.models.DataRow;
import com.zalralor.views.MoroGallery;

@RunWith(RobolectricTestRunner.class)
public class PhotosTest {

	@After
	public void stopBackend() {
		// This also runs after the test that stops the backend partway through, so there the call
		// happens a second time.
		Host.stopBackend();
	}

	@Test
	public void photosFromHomeOpenInTheGalleryWhereTheImageSavesAndShares() throws Exception {
		Host.startBackend();
		Host.bindServices();
		Activity photos = Host.section("Photos");
		GridView grid = (GridView) photos.findViewById(R.id.photos_grid);
		// Seven cells are expected in the Photos grid.
		assertEquals(7, grid.getCount());

		// Clicks the second cell; the gallery must open on that same index, 1.
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		Activity gallery = Host.next();
		MoroGallery pages = (MoroGallery) gallery.findViewById(R.id.gallery);
		assertEquals(PhotosGallery.class, gallery.getClass());
		assertEquals(1, pages.getSelectedItemPosition());
		// texts joins all text in the selected page, so the caption only has to appear somewhere
		// in it.
		assertTrue(texts(pages.getSelectedView()).contains("Guitar solo"));

		// Option 0 of the Share dialog is Save.
		choose(gallery, 0);
		assertEquals("The image was saved to the Zalralor folder on your SD card.", ShadowToast.getTextOfLatestToast());
		// The saved file lands in the Zalralor folder of external storage, and exactly one
		// non-empty file is expected.
		File[] saved = new File(Environment.getExternalStorageDirectory(), "Zalralor").listFiles();
		assertEquals(1, saved.length);
		assertTrue(saved[0].length() > 0);

		// Option 1 opens a second dialog that lists share services; its first entry is picked.
		choose(gallery, 1);
		ListView services = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		services.performItemClick(services.getAdapter().getView(0, null, services), 0, 0);
		// The app starts a chooser, and the chooser's EXTRA_INTENT carries the actual ACTION_SEND
		// intent.
		Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		// The attached stream must point into the folder where the photo was saved.
		assertTrue(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath().startsWith(saved[0].getParent()));
	}

	@Test
	public void theGallerysFirstPhotoSharesWithItsPictureToTwitter() throws Exception {
		Host.startBackend();
		Host.bindServices();
		// Signs in to the twitter social account before the gallery is opened.
		AccountsTest.signIn(Host.start(AccountsTest.social("twitter")), "fan", "secret");
		choose(gallery(0), 1);
		ListView services = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		services.performItemClick(services.getAdapter().getView(2, null, services), 2, 2); // Email, Messaging, Twitter
		// Settling lets the post finish before the toast and the backend's shares document are
		// read.
		Host.settle();
		assertEquals("Shared.", ShadowToast.getTextOfLatestToast());
		assertTrue(BackendServer.document("shares").contains("<key>image</key>"));
	}

	@Test
	public void tappingALockedPhotoInTheGalleryOpensItsUnlockScreen() throws Exception {
		Host.startBackend();
		Host.bindServices();
		// The photo at grid index 2 must show the locked message.
		MoroGallery pages = (MoroGallery) gallery(2).findViewById(R.id.gallery);
		assertTrue(texts(pages.getSelectedView()).contains("This photo is locked."));

		// A down and an up at the same point, 50 ms apart, make a tap on the page.
		pages.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
		pages.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 100, 100, 0));
		Host.settle();
		assertEquals(ContentUnlock.class, Host.next().getClass());
	}

	@Test
	public void theSlideshowAdvancesEveryFourSecondsAndStopsAtOnce() throws Exception {
		Host.startBackend();
		Host.bindServices();
		Activity gallery = gallery(0);
		MoroGallery pages = (MoroGallery) gallery.findViewById(R.id.gallery);
		System.setProperty("robolectric.useRealSpinnerSelection", "true"); // the gallery lays out its next photo, as Android does
		// Play toggles: the first click starts the slideshow and the second stops it.
		find(gallery.getWindow().getDecorView(), "Play").performClick();
		// 4100 ms covers one four-second step, so the selection moves from 0 to 1.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4100));
		assertEquals(1, pages.getSelectedItemPosition());
		find(gallery.getWindow().getDecorView(), "Play").performClick();
		// Eight more seconds would bring two further steps if the slideshow were still running.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
		// Cleared before the assertion, so this global property does not carry into other tests
		// even when the check fails.
		System.clearProperty("robolectric.useRealSpinnerSelection");
		assertEquals("no photo advances after Stop", 1, pages.getSelectedItemPosition());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aPhotoCardFrameOpensTheCameraWhoseShotIsCompositedSavedAndPostedToTheCardsGallery() throws Exception {
		Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888); // native graphics load on this thread (see Launch)
		Host.startBackend();
		Host.bindServices();
		// PhotoCards opens on its own gallery class, and its grid holds three card frames.
		Activity cards = Host.section("PhotoCards");
		GridView grid = (GridView) cards.findViewById(R.id.photos_grid);
		assertEquals(PhotocardsGallery.class, cards.getClass());
		assertEquals(3, grid.getCount());

		grid.performItemClick(grid.getChildAt(0), 0, 0);
		Activity camera = Host.next();
		assertEquals(Photocards.class, camera.getClass());
		// The camera screen receives the chosen frame's image URL.
		assertTrue(camera.getIntent().getStringExtra(IntentExtras.get("url")).endsWith("/spng/orange.png"));
		assertEquals(View.VISIBLE, camera.findViewById(R.id.take_pic_btn).getVisibility());

		// take, save, retake, take: the host's camera hands its shot, which shows composited with the frame
		View screen = camera.getWindow().getDecorView();
		Host.click(screen, "Take Photo");
		Host.settle();
		Host.click(screen, "Save");
		assertEquals(View.VISIBLE, camera.findViewById(R.id.progress_component_large).getVisibility()); // the first save shows its spinner
		Host.settle();
		Host.click(screen, "Retake");
		Host.click(screen, "Take Photo");
		Host.settle();
		Bitmap composite = ((BitmapDrawable) camera.findViewById(R.id.result_container).getBackground()).getBitmap();
		assertEquals("240x320", composite.getWidth() + "x" + composite.getHeight()); // the 1280x960 shot at a quarter, upright

		Host.click(screen, "Save");
		Host.settle();
		assertEquals("The image was saved to the Zalralor folder on your SD card.", ShadowToast.getTextOfLatestToast());
		File[] saved = new File(Environment.getExternalStorageDirectory(), "Zalralor").listFiles();
		// Decoding the saved file checks that it holds the same 240x320 composite.
		Bitmap file = BitmapFactory.decodeFile(saved[0].getPath());
		assertEquals("240x320", file.getWidth() + "x" + file.getHeight());

		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.settle();
		// The post reached the backend for set 1.
		assertTrue(BackendServer.document("show_photos").contains("<key>set_id</key><string>1</string>"));
		Host.click(cards.getWindow().getDecorView(), "Gallery");
		// The Gallery button opens the cards' own gallery, which now lists the one posted card.
		GridView gallery = (GridView) Host.next().findViewById(R.id.photos_grid);
		assertEquals(1, gallery.getCount());
		assertTrue(gallery.getItemAtPosition(0).toString().contains("spng/photo")); // the posted card's picture
	}

	/** The Photos section from Home, then the gallery opened on the given photo. */
	private static Activity gallery(int photo) throws Exception {
		GridView grid = (GridView) Host.section("Photos").findViewById(R.id.photos_grid);
		// Uses the grid child at that index, so the photo must be laid out on screen; position and
		// id both take the index.
		grid.performItemClick(grid.getChildAt(photo), photo, photo);
		return Host.next();
	}

	/** The gallery's Share button, then Save (0) or Share (1) in its dialog. */
	private static void choose(Activity gallery, int option) throws Exception {
		find(gallery.getWindow().getDecorView(), "Share").performClick();
		ListView options = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// A fresh row from the adapter serves as the clicked view, and the position picks the
		// option.
		options.performItemClick(options.getAdapter().getView(option, null, options), option, option);
		Host.settle();
	}

	/**
	 * Depth-first search that returns the first view whose content description equals the text, or
	 * null. String.valueOf turns a missing description into "null", so searching for "null" would
	 * match undescribed views.
	 */
	private static View find(View view, String description) {
		if (description.equals(String.valueOf(view.getContentDescription()))) {
			return view;
		}
		// The loop condition also guards the cast, so a leaf view ends the search without
		// iterating.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), description);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * Gathers the text of every TextView under the view, depth first, with a newline after each
	 * child's part; a leaf that is not a TextView adds an empty string.
	 */
	private static String texts(View view) {
		if (view instanceof TextView) {
			return ((TextView) view).getText().toString();
		}
		StringBuilder texts = new StringBuilder();
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			texts.append(texts(((ViewGroup) view).getChildAt(i))).append('\n');
		}
		return texts.toString();
	}

	@Test
	public void theGridGivenFewerPhotosCountsNoMoreThanItHolds() throws Exception {
		Host.startBackend();
		Host.bindServices();
		PhotosGridAdapter grid = (PhotosGridAdapter) ((GridView) Host.section("Photos").findViewById(R.id.photos_grid)).getAdapter();
		// Gives the adapter only its own first two rows, after which its count must not exceed
		// two.
		grid.setItems(Arrays.asList((DataRow) grid.getItem(0), (DataRow) grid.getItem(1)));
		assertTrue("counts " + grid.getCount(), grid.getCount() <= 2);
		Host.settle();
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aPhotoCardThatCannotBePostedSaysSoAndOpensNoSharing() throws Exception {
		Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888); // native graphics load on this thread (see Launch)
		Host.startBackend();
		Host.bindServices();
		GridView grid = (GridView) Host.section("PhotoCards").findViewById(R.id.photos_grid);
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		Activity camera = Host.next();
		Host.click(camera.getWindow().getDecorView(), "Take Photo");
		Host.settle();
		Host.click(camera.getWindow().getDecorView(), "Save");
		Host.settle();
		// Save leaves the post dialog showing, and the backend is stopped before confirming so the
		// post cannot reach it.
		AlertDialog post = (AlertDialog) ShadowDialog.getLatestDialog();
		Host.stopBackend();
		post.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.settle();
		// After the failure a toast names it, the spinner is hidden, and the latest dialog is
		// still the post dialog, so no sharing dialog followed.
		assertEquals(camera.getString(R.string.could_not_post), ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, camera.findViewById(R.id.progress_component_large).getVisibility());
		assertEquals("no sharing dialog opens", post, ShadowDialog.getLatestDialog());
	}
}
