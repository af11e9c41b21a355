/*
 * Robolectric tests that walk through a show's screens: picking the first upcoming date, the info,
 * going and photo tabs, camera and gallery uploads, the calendar entry, and checking in at a
 * nearby venue. Each test starts the backend itself, directly or through a helper, and the After
 * method stops it. openFirstUpcomingShow and cameraShotUploadScreen bring a show to a set state.
 * galleryPhoto fakes the media store so a picked image can be read back, and texts collects
 * visible text for assertions. Activity results are delivered by hand with receiveResult, with the
 * tests playing the camera, gallery and upload screens.
 */
package com.zalralor.app_553;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.zalralor.backend.BackendServer;
import com.zalralor.constants.IntentExtras;
import com.zalralor.helpers.LocationHelper;
import com.zalralor.helpers.PreferenceManager;

@RunWith(RobolectricTestRunner.class)
public class TourTest {

	/**
	 * Only stops the backend, since every test starts it on its own.
	 */
	@After
	public void stopBackend() {
		Host.stopBackend();
	}

	@Test
	public void aShowOpensItsTabsAndTheUserGoesAndAddsAPhoto() throws Exception {
		TourPreview show = openFirstUpcomingShow();
		// The IS_LOGGEDIN_TWITTER preference is set before the going tab is used, so that tab acts
		// as for a logged-in user.
		new PreferenceManager().setBooleanPreference(PreferenceManager.IS_LOGGEDIN_TWITTER, true);
		TabHost tabs = (TabHost) show.findViewById(android.R.id.tabhost);
		// The info tab is current at first, and its visible texts must include both action labels.
		List<String> info = texts(show.getCurrentActivity().getWindow().getDecorView());
		assertTrue(info.toString(), info.contains("Buy Tickets") && info.contains("View Map"));

		// Tab 1 is the going list. It stays empty until the tour button posts a going record for
		// show 2.
		tabs.setCurrentTab(1);
		Host.settle();
		Activity going = show.getCurrentActivity();
		assertEquals(0, ((ListView) going.findViewById(android.R.id.list)).getCount());
		going.findViewById(R.id.tour_button).performClick();
		Host.settle();
		assertEquals(1, ((ListView) going.findViewById(android.R.id.list)).getCount());
		assertTrue(BackendServer.document("going").contains("<key>show_id</key><string>2</string>"));

		// Tab 2 is the photos tab, which reports a count of zero before any upload.
		tabs.setCurrentTab(2);
		Host.settle();
		Activity photos = show.getCurrentActivity();
		assertTrue(texts(photos.getWindow().getDecorView()).contains("0 photos added - Be the first to add one!"));
		Uri photo = galleryPhoto(new File("stubs/backend-data/img/red.png"));
		// a camera shot that is cancelled opens no upload
		photos.findViewById(R.id.tour_button).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
		// A cancelled camera result carries no data. Host.next returning null shows that no upload
		// screen was started.
		shadowOf(show).receiveResult(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		assertNull(Host.next());
		photos.findViewById(R.id.tour_button).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
		Intent pick = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		shadowOf(show).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
		Activity upload = Host.next();
		((EditText) upload.findViewById(R.id.caption)).setText("Front row");
		upload.findViewById(R.id.upload_button).performClick();
		Host.settle();
		assertTrue(upload.isFinishing());
		assertTrue(BackendServer.document("show_photos").contains("<key>caption</key><string>Front row</string>"));
		// The upload screen's result is forwarded to the show by hand, after which the photos tab
		// must read one photo.
		shadowOf(show).receiveResult(upload.getIntent(), shadowOf(upload).getResultCode(), shadowOf(upload).getResultIntent());
		Host.settle();
		assertTrue(texts(photos.getWindow().getDecorView()).contains("1 photo added"));
	}

	@Test
	public void aCameraShotOfAShowIsUploaded() throws Exception {
		Activity upload = cameraShotUploadScreen();
		upload.findViewById(R.id.upload_button).performClick();
		Host.settle();
		assertTrue(BackendServer.document("show_photos").contains("<key>show_id</key><string>2</string>"));
	}

	@Test
	public void checkInAtAShowListsTheVenuesAndChecksInAtOne() throws Exception {
		Host.startBackend();
		// Opens show s2 directly through its guid extra instead of through the tour list.
		TourPreview show = (TourPreview) Host.start(new Intent(RuntimeEnvironment.getApplication(), TourPreview.class).putExtra(IntentExtras.get("guid"), "s2"));
		new PreferenceManager().setBooleanPreference("isLoggedInFoursquare", true);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(34.05);
		here.setLongitude(-118.25);
		// LocationHelper's static locMgr is read by reflection and given a last known GPS fix, so
		// the venue lookup has a position.
		shadowOf((LocationManager) ReflectionHelpers.getStaticField(LocationHelper.class, "locMgr")).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		ListView actions = (ListView) show.getCurrentActivity().findViewById(android.R.id.list);
		// Row 2 of the action list is the check-in action, which opens Venues.
		actions.performItemClick(actions.getChildAt(2), 2, 2);
		Venues venues = (Venues) Host.next();
		ListView list = venues.getListView();
		assertEquals(3, list.getCount());
		list.performItemClick(list.getChildAt(0), 0, 0);
		VenuePreview venue = (VenuePreview) Host.next();
		assertEquals("Harbor Hall", ((TextView) venue.findViewById(R.id.name)).getText().toString());
		venue.findViewById(R.id.checkin_button).performClick();
		Host.settle();
		assertEquals("Checked in at Harbor Hall", ((TextView) venue.findViewById(R.id.message)).getText().toString());
	}

	@Test
	public void goingToAShowAddsItToTheCalendarWithItsTimes() throws Exception {
		TourPreview show = openFirstUpcomingShow();
		new PreferenceManager().setBooleanPreference(PreferenceManager.IS_LOGGEDIN_TWITTER, true);
		((TabHost) show.findViewById(android.R.id.tabhost)).setCurrentTab(1);
		Host.settle();
		show.getCurrentActivity().findViewById(R.id.tour_button).performClick();
		Host.settle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.settle();
		Intent event = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("vnd.android.cursor.item/event", event.getType());
		// 3 × 3600 × 1000 = 10,800,000 ms between begin and end.
		assertEquals(3 * 3600 * 1000L, event.getLongExtra("endTime", 0) - event.getLongExtra("beginTime", 0)); // 20:00 to 23:00
	}

	private static TourPreview openFirstUpcomingShow() throws Exception {
		Host.startBackend();
		Host.bindServices();
		Tour tour = (Tour) Host.section("Shows");
		// The Shows section's current tab is a TourList, whose first row must show the date parts
		// and the venue.
		ListView dates = ((TourList) tour.getCurrentActivity()).getListView();
		List<String> first = texts(dates.getChildAt(0));
		assertTrue(first.toString(), first.contains("JUL") && first.contains("14") && first.contains("The Cellar"));
		dates.performItemClick(dates.getChildAt(0), 0, 0);
		return (TourPreview) Host.next();
	}

	/** A picture as the gallery hands it over: a media content address whose file the media store knows; a new entry gets an address. */
	static Uri galleryPhoto(final File file) throws Exception {
		// The provider registered for the media authority answers every query with one row whose
		// DATA column is this file's path, whatever the address or selection.
		Uri uri = Uri.parse("content://media/external/images/media/7");
		ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
			public boolean onCreate() { return true; }
			public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
				MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
				cursor.addRow(new Object[] {file.getAbsolutePath()});
				return cursor;
			}
			public String getType(Uri u) { return "image/png"; }
			// Inserting returns the given address with 8 appended, so a new camera entry gets its
			// own address.
			public Uri insert(Uri u, ContentValues v) { return Uri.withAppendedPath(u, "8"); }
			public int delete(Uri u, String s, String[] a) { return 0; }
			public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
		});
		// Opening the fixed address as a stream reads the file directly.
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(uri, new FileInputStream(file));
		return uri;
	}

	/**
	 * Walks the tree depth-first, parent before children. Only views currently shown count, so
	 * text on hidden tabs is left out; EditTexts and buttons are TextViews and are included too.
	 */
	private static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		if (view instanceof TextView && view.isShown()) {
			texts.add(((TextView) view).getText().toString());
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
		}
		return texts;
	}

	/**
	 * Opens the first show's photos tab and chooses dialog item 0, the camera.
	 */
	private Activity cameraShotUploadScreen() throws Exception {
		TourPreview show = openFirstUpcomingShow();
		((TabHost) show.findViewById(android.R.id.tabhost)).setCurrentTab(2);
		Host.settle();
		show.getCurrentActivity().findViewById(R.id.tour_button).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
		Intent camera = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// The image is written to the EXTRA_OUTPUT address the camera intent named. The result is
		// then RESULT_OK with no data, as the photo already sits at that address.
		Files.copy(Paths.get("stubs/backend-data/img/red.png"), show.getContentResolver().openOutputStream(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)));
		shadowOf(show).receiveResult(camera, Activity.RESULT_OK, null);
		return Host.next();
	}

	@Test
	public void aPhotoUploadThatFailsSaysSoAndKeepsTheUploadScreen() throws Exception {
		Activity upload = cameraShotUploadScreen();
		// Stopping the backend only after the upload screen is reached makes just the upload fail.
		// The screen must then show could_not_post and stay open.
		Host.stopBackend();
		upload.findViewById(R.id.upload_button).performClick();
		Host.settle();
		assertEquals(upload.getString(R.string.could_not_post), ShadowToast.getTextOfLatestToast());
		assertFalse(upload.isFinishing());
	}
}
