/*
 * Robolectric tests of the biography, about, links, discography and extras screens, each run with
 * a backend that Host starts before the test and stops after it. Each test opens a screen through
 * Host, either as a titled section of Home or from an explicit intent. It then drives that
 * screen's list, web view or controls and checks the text, row counts and started intents that
 * result. All page-text assertions go through two helpers: one reads the HTML last loaded into the
 * screen's web view, and the other finds that web view as the first child of the webview_wrapper
 * group.
 */
package com.zalralor.app_553;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Hashtable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalralor.constants.IntentExtras;
import com.zalralor.models.DataRow;
import com.zalralor.views.ThreadedImageView;

@RunWith(RobolectricTestRunner.class)
public class BiographyTest {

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
	public void biographyFromHomeShowsTheBandsTextAndImageAndAboutTheApp() throws Exception {
		// Host.section opens the screen by its title on Home. The biography text is read from the
		// HTML loaded into the web view, not from rendered text.
		Activity bio = Host.section("Biography");
		assertTrue(page(bio).contains("Zalralor is the band this app is about"));
		// A non-null bitmap shows the logo image was actually loaded, not only that the view
		// exists.
		assertNotNull("bio image not loaded", ((ThreadedImageView) bio.findViewById(R.id.bio_logo)).getBitmap());

		Activity about = Host.start(new Intent(bio, About.class));
		assertEquals("Zalralor", ((TextView) about.findViewById(R.id.app_name)).getText().toString());
		assertEquals("Active since 2010", ((TextView) about.findViewById(R.id.app_live_since)).getText().toString());
		assertTrue(page(about).contains("Copyright Zalralor. All rights reserved."));
	}

	@Test
	public void aWebLinkOpensTheBrowserAndAnAppLinkTheInAppStore() throws Exception {
		Uri site = Uri.parse("http://127.0.0.1:8553/page/site");
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "browser.Browser";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, site), browser);

		Activity links = Host.start(section(Links.class));
		ListView list = (ListView) links.findViewById(android.R.id.list);
		// Four link rows are expected: row 0 is the web link and row 3 is the store link checked
		// below.
		assertEquals(4, list.getCount());
		list.performItemClick(null, 0, 0);
		// getNextStartedActivity returns the intent the links screen asked to start, so the
		// browser hand-off is checked without running any browser.
		Intent opened = shadowOf(links).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals(site, opened.getData());

		assertEquals("Online store", ((DataRow) list.getItemAtPosition(3)).getValue("title"));
		// The store row opens the in-app Commerce screen rather than an outside intent, and its
		// web view must load the commerce URL for 553.
		list.performItemClick(null, 3, 3);
		Activity store = Host.next();
		assertEquals(Commerce.class, store.getClass());
		assertEquals("http://127.0.0.1:8553/commerce/553", shadowOf(webView(store)).getLastLoadedUrl());
	}

	@Test
	public void anAlbumOfTheListShowsItsInfoAndItsBuyLinkOpensTheShop() throws Exception {
		// Opened as Home would open it, with the top category; the discography lists two albums.
		Activity albums = Host.start(section(DiscographyList.class));
		ListView list = (ListView) albums.findViewById(android.R.id.list);
		assertEquals(2, list.getCount());
		list.performItemClick(null, 0, 0);
		DiscographyPreview album = (DiscographyPreview) Host.next();
		assertEquals("Echo Port", ((TextView) album.findViewById(R.id.title)).getText().toString());
		assertEquals("2012 Pier Records", ((TextView) album.findViewById(R.id.subtitle)).getText().toString());

		// The preview hosts its info as a child activity. The first row of that activity's list is
		// a Hashtable whose description holds HTML, checked for its opening sentence and for one
		// list item.
		Activity info = album.getCurrentActivity();
		ListView rows = (ListView) info.findViewById(android.R.id.list);
		String description = (String) ((Hashtable<?, ?>) rows.getItemAtPosition(0)).get("description");
		assertTrue(description, description.startsWith("Ten songs about the harbor.") && description.contains("<li>Loopback</li>"));
		View buy = info.findViewById(R.id.action_row_control);
		assertEquals(View.VISIBLE, buy.getVisibility());
		// A down then up touch pair is dispatched instead of performClick, so the control's touch
		// handling runs; the result must be a started intent for the store page.
		buy.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		buy.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		assertEquals(Uri.parse("http://127.0.0.1:8553/page/store"), shadowOf(info).getNextStartedActivity().getData());
	}

	@Test
	public void anExtraWithChildrenListsThemAndAChildOpensItsPage() throws Exception {
		// ExtrasProxy for extra 1 hands over to another activity, which Host.next must return as
		// the children list.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExtrasProxy.class);
		intent.putExtra(IntentExtras.get("extraId"), "1");
		Host.start(intent);
		Activity children = Host.next();
		assertEquals(ExtrasChildrenList.class, children.getClass());
		ListView list = (ListView) children.findViewById(android.R.id.list);
		assertEquals(2, list.getCount());
		assertEquals("Harbor Lights", ((Hashtable<?, ?>) list.getItemAtPosition(0)).get("title"));

		// Clicking a child passes through one more activity, which the first Host.next skips,
		// before ExtrasPreview shows the child's page.
		list.performItemClick(null, 0, 0);
		Host.next();
		Activity preview = Host.next();
		assertEquals(ExtrasPreview.class, preview.getClass());
		assertTrue(page(preview).contains("Harbor Lights: written on the pier."));
	}

	@Test
	public void extrasFromHomeListTheRootsChildrenAndAnExtraWithoutChildrenNone() throws Exception {
		// From Home, Extras lists the root's two children, with Loopback second.
		ListView list = (ListView) Host.section("Extras").findViewById(android.R.id.list);
		assertEquals(2, list.getCount());
		assertEquals("Loopback", ((Hashtable<?, ?>) list.getItemAtPosition(1)).get("title"));

		// Extra 2 has no children, so its list opens empty rather than failing.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExtrasChildrenList.class);
		intent.putExtra(IntentExtras.get("extraId"), "2");
		assertEquals(0, ((ListView) Host.start(intent).findViewById(android.R.id.list)).getCount());
	}

	/** A section as Home opens it: the top category. */
	private static Intent section(Class<? extends Activity> type) {
		return new Intent(RuntimeEnvironment.getApplication(), type).putExtra(IntentExtras.get("categoryId"), "0");
	}

	/** The page the screen's web view shows. */
	private static String page(Activity activity) {
		// String.valueOf turns null page data into the text "null", so a contains check fails as
		// an assertion instead of throwing.
		return String.valueOf(shadowOf(webView(activity)).getLastLoadDataWithBaseURL().data);
	}

	private static WebView webView(Activity activity) {
		// The web view must be the wrapper's first child; any other child order makes this cast
		// fail.
		return (WebView) ((ViewGroup) activity.findViewById(R.id.webview_wrapper)).getChildAt(0);
	}

	@Test
	public void addressesInTheBiographyBecomeLinksAsWritten() throws Exception {
		// Each address in the biography must become an anchor whose text repeats the URL exactly.
		// The shows address is linked both times it appears, and the query string stays as
		// written.
		String page = page(Host.section("Biography")), shows = "http://127.0.0.1:8553/page/shows", lyrics = "http://127.0.0.1:8553/page/search?q=harbor+lights";
		String links = "Shows: <a href=\"%s\">%s</a>, lyrics: <a href=\"%s\">%s</a>, more shows: <a href=\"%s\">%s</a>";
		assertTrue(page, page.contains(String.format(links, shows, shows, lyrics, lyrics, shows, shows)));
	}
}
