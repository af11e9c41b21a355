/*
 * Robolectric tests of the event screens: the locations map and list with their filter dialog, the
 * location preview, the attendees filter, search results, features, sessions and the map's
 * location tracking. Each test runs with a backend started before it and stopped after; some tests
 * stop it early to check the failure path. Helpers open Locations with filter text applied, build
 * a search intent aimed at the app's declared default searchable activity, type into the attendees
 * filter and poll until its progress hides, and find the first view of a class in a view tree. The
 * main looper is idled after dialog and tab actions so posted work runs before the assertions.
 */
package com.zalralor.app_553;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Instrumentation;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.zalralor.constants.IntentExtras;

@RunWith(RobolectricTestRunner.class)
public class EventsTest {

	/**
	 * The application of the current Robolectric environment, read once per test instance and used
	 * to build intents and look up strings.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void startBackend() throws Exception {
		Host.startBackend();
		Host.bindServices();
	}

	@After
	public void stopBackend() {
		Host.stopBackend();
	}

	@Test
	public void locationsFromHomeShowTheirPinsAndATappedPinsBalloonOpensTheLocation() throws Exception {
		Activity locations = Host.section("Locations");
		// The map is found by type, walking the decor view tree, and its first overlay is taken as
		// the pin overlay holding three locations.
		MapView map = find(locations.getWindow().getDecorView(), MapView.class);
		ItemizedOverlay<?> pins = (ItemizedOverlay<?>) map.getOverlays().get(0);
		assertEquals(3, pins.size());

		// Converts the first pin's geo point to screen pixels so the touch lands on it. The touch
		// is 5 pixels above that point, and the down and up events 50 ms apart form a tap.
		Point pin = map.getProjection().toPixels(pins.getItem(0).getPoint(), null);
		long now = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, pin.x, pin.y - 5, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, pin.x, pin.y - 5, 0));
		assertEquals("Harbor Hall", ((TextView) map.findViewById(R.id.balloon_item_title)).getText().toString());

		// Clicking the balloon's inner layout opens the preview for the tapped pin.
		map.findViewById(R.id.balloon_inner_layout).performClick();
		Activity preview = Host.next();
		assertEquals(LocationsPreview.class, preview.getClass());
		assertEquals("Harbor Hall", ((FragmentActivity) preview).getSupportActionBar().getTitle());
		// Host.texts gives the texts under the view; one must start with the street and the town,
		// separated by a newline.
		assertTrue(Host.texts(preview.getWindow().getDecorView()).stream().anyMatch(text -> text.startsWith("1 Pier Road\nPortside")));
	}

	@Test
	public void theLocationsFilterLeavesOnlyTheMatchingLocationsInTheList() throws Exception {
		// The filter text is padded and upper case, yet exactly one location must remain listed.
		Activity locations = filteredLocations(" VINE ");
		((TabHost) locations.findViewById(android.R.id.tabhost)).setCurrentTab(1);
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = ((LocationsList) ((Locations) locations).getCurrentActivity()).getListView();
		assertEquals(1, list.getCount());
		assertTrue(Host.texts(list).contains("The Cellar"));
	}

	@Test
	public void theLocationsFilterAfterAFailedLoadLeavesTheScreenOpen() throws Exception {
		// With the backend stopped first, the load fails, and the progress must still end up GONE
		// instead of blocking the screen.
		Host.stopBackend();
		Activity locations = filteredLocations("vine");
		assertEquals(View.GONE, locations.findViewById(R.id.progress_component_large).getVisibility());
	}

	/** Locations, with text entered in its filter dialog and OK pressed. */
	private Activity filteredLocations(String text) throws Exception {
		Activity locations = Host.start(new Intent(app, Locations.class).putExtra(IntentExtras.get("title"), "Locations"));
		// Dialog id 0 is the filter dialog, and getLatestAlertDialog returns the one just shown.
		locations.showDialog(0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.location_text)).setText(text);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs the work posted by OK before the caller inspects the screen.
		shadowOf(Looper.getMainLooper()).idle();
		return locations;
	}

	@Test
	public void aLocationNoLongerListedOpensWithoutItsDetails() throws Exception {
		// Guid 9 is not among the backend's locations, yet the preview must finish loading and
		// hide its progress.
		Activity preview = Host.start(new Intent(app, LocationsPreview.class).putExtra(IntentExtras.get("guid"), "9"));
		assertEquals(View.GONE, preview.findViewById(R.id.progress_component_large).getVisibility());
	}

	@Test
	public void theAttendeesFilterKeepsTheMatchesAndSaysWhenNoneMatch() throws Exception {
		Activity attendees = Host.start(new Intent(app, Attendees.class).putExtra(IntentExtras.get("title"), "Attendees"));
		// The action bar title carries the count of listed attendees, and each filter must update
		// it.
		assertEquals("Attendees (3)", ((FragmentActivity) attendees).getSupportActionBar().getTitle());

		filter(attendees, "harbor");
		ListView list = (ListView) attendees.findViewById(android.R.id.list);
		assertEquals(1, list.getCount());
		assertTrue(Host.texts(list).contains("Ben Brooks"));
		assertEquals("Attendees (1)", ((FragmentActivity) attendees).getSupportActionBar().getTitle());

		filter(attendees, "nobody");
		assertEquals(0, list.getCount());
		// An empty result shows the no-results toast, and the title drops to a count of 0.
		assertEquals(app.getString(R.string.error_no_search_results), ShadowToast.getTextOfLatestToast());
		assertEquals("Attendees (0)", ((FragmentActivity) attendees).getSupportActionBar().getTitle());
	}

	@Test
	public void theSearchListsWhatTheBackendFindsByDateAndOpensAResult() throws Exception {
		SearchResults results = (SearchResults) Host.start(search("tour"));
		ExpandableListView list = results.getExpandableListView();
		// Results are grouped by date: one group keyed by the date string, with the announcement
		// as its first child.
		assertEquals(1, list.getExpandableListAdapter().getGroupCount());
		assertEquals("2012-06-18", list.getExpandableListAdapter().getGroup(0));
		View row = list.getExpandableListAdapter().getChildView(0, 0, true, null, list);
		assertTrue(Host.texts(row).contains("Summer tour dates announced"));

		// onChildClick is called directly; the news preview it opens must carry guid n2.
		results.onChildClick(list, row, 0, 0, 0);
		Activity news = Host.next();
		assertEquals(NewsPreview.class, news.getClass());
		assertEquals("n2", news.getIntent().getStringExtra(IntentExtras.get("guid")));
	}

	@Test
	public void aSecondSearchWithoutResultKeepsTheFirstResultsOpenable() throws Exception {
		SearchResults results = (SearchResults) Host.start(search("tour"));
		// The second query is delivered through onNewIntent to the running results screen. After
		// its no-results toast, the first results must remain and still open.
		new Instrumentation().callActivityOnNewIntent(results, search("nothing like this"));
		Host.settle();
		assertEquals(app.getString(R.string.no_search_results), ShadowToast.getTextOfLatestToast());
		ExpandableListView list = results.getExpandableListView();
		View row = list.getExpandableListAdapter().getChildView(0, 0, true, null, list);
		results.onChildClick(list, row, 0, 0, 0);
		assertEquals(NewsPreview.class, Host.next().getClass());
	}

	@Test
	public void aSearchWithoutResultListsNothingAndSaysSo() throws Exception {
		SearchResults results = (SearchResults) Host.start(search("nothing like this"));
		assertEquals(0, results.getExpandableListView().getExpandableListAdapter().getGroupCount());
		assertEquals(app.getString(R.string.no_search_results), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aFeatureCategoryWithoutFeaturesShowsTheEmptyView() throws Exception {
		// Category 99 has no features, so the list is empty and the empty-view container shows
		// with its title.
		Activity features = Host.start(new Intent(app, Features.class).putExtra(IntentExtras.get("categoryId"), "99"));
		assertEquals(0, ((ListView) features.findViewById(android.R.id.list)).getCount());
		assertEquals(View.VISIBLE, features.findViewById(R.id.container).getVisibility());
		assertEquals(app.getString(R.string.empty_content_title), ((TextView) features.findViewById(R.id.title)).getText().toString());
	}

	/** The search as Android's search dialog sends it: ACTION_SEARCH to the app's default searchable activity. */
	private Intent search(String query) throws Exception {
		// Reads the application's default_searchable meta-data. The value is joined directly to
		// the package name, so it must be a class name relative to the package.
		String searchable = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA).metaData
				.getString("android.app.default_searchable");
		return new Intent(Intent.ACTION_SEARCH).setClassName(app, app.getPackageName() + searchable).putExtra(SearchManager.QUERY, query);
	}

	/** Types into the filter field and waits out its two-second delay, while the progress shows. */
	private static void filter(Activity attendees, String text) throws Exception {
		((EditText) attendees.findViewById(R.id.search_text)).setText(text);
		// The loop stops as soon as the progress is not visible, so if the progress never became
		// visible it returns at once.
		View progress = attendees.findViewById(R.id.progress_component_large);
		// Polls at most 40 times at 250 ms, about ten seconds, idling the main looper each round
		// so posted filter work runs.
		for (int i = 0; i < 40 && progress.getVisibility() == View.VISIBLE; i++) {
			Thread.sleep(250);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * Depth-first search that returns the first view, the root included, that is an instance of
	 * type, or null if there is none.
	 */
	private static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		// The instanceof test in the loop condition ends the loop at once for a view that is not a
		// group.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * A fresh folder for each test, deleted by JUnit afterwards, handed to HomeTest.backend with a
	 * data file and two strings.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void aLocationWithCoordinatesToNineDecimalsIsPinnedWithTheOthers() throws Exception {
		// HomeTest.backend is given locations.xml with -118.25 and its nine-decimal form; the map
		// must still hold all three pins.
		HomeTest.backend(folder, "locations.xml", "<string>-118.25</string>", "<string>-118.250000001</string>");
		Activity locations = Host.start(new Intent(app, Locations.class).putExtra(IntentExtras.get("title"), "Locations"));
		assertEquals(3, ((ItemizedOverlay<?>) find(locations.getWindow().getDecorView(), MapView.class).getOverlays().get(0)).size());
	}

	@Test
	public void theCenterButtonShowsTheUserOnceAndLocationStopsWhileTheMapIsAway() throws Exception {
		// Built with a controller so pause and resume can be driven. After pause no location
		// listener may remain, and after resume one must be registered again.
		ActivityController<Locations> controller = Robolectric.buildActivity(Locations.class, new Intent(app, Locations.class)).setup();
		Host.settle();
		ShadowLocationManager gps = shadowOf(app.getSystemService(LocationManager.class));
		controller.pause();
		assertTrue(gps.getLocationUpdateListeners().isEmpty());
		controller.resume();
		assertFalse(gps.getLocationUpdateListeners().isEmpty());

		ToggleButton center = (ToggleButton) controller.get().getCurrentActivity().findViewById(R.id.map_center_button);
		// Turns centering on, feeds one GPS fix, then toggles off and on again. The map must still
		// hold exactly one MyLocationOverlay, so turning it on again adds no second overlay.
		center.performClick();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(34.05);
		fix.setLongitude(-118.25);
		gps.simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();
		center.performClick();
		center.performClick();
		MapView map = find(controller.get().getWindow().getDecorView(), MapView.class);
		assertEquals(1, map.getOverlays().stream().filter(overlay -> overlay instanceof MyLocationOverlay).count());
	}

	@Test
	public void sessionsWithNoMatchingTourShowTheNoResultsView() throws Exception {
		// Sessions filtered by venue "Nowhere" match nothing, so the progress must hide and the
		// no-results container must show.
		Activity sessions = Host.start(new Intent(app, Sessions.class).putExtra(IntentExtras.get("dataKey"), "venue")
				.putExtra(IntentExtras.get("criteria"), "Nowhere"));
		assertEquals(View.GONE, sessions.findViewById(R.id.progress_component_large).getVisibility());
		assertEquals(View.VISIBLE, sessions.findViewById(R.id.container).getVisibility());
	}
}
