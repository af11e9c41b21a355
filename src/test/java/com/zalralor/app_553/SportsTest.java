/*
 * Walks the sports sections against the local backend: Roster's cover flow and athlete detail,
 * then Schedule, a game and Standings. Each test starts the backend and binds services before it
 * runs and stops the backend after it. Web screens are checked through the URL their WebView
 * loaded. page finishes loading as the WebView client would, then fetches the same URL from the
 * backend and returns its HTML.
 */
package com.zalralor.app_553;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalralor.coverflow.CoverFlow;

@RunWith(RobolectricTestRunner.class)
public class SportsTest {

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
	public void rosterFromHomeShowsTheAthletesInTheCoverFlowAndOpensTheirDetail() throws Exception {
		// Host.section opens a section by the name Home shows for it.
		Activity roster = Host.section("Roster");
		assertEquals(Roster.class, roster.getClass());
		assertEquals("Max Mercer", ((TextView) roster.findViewById(R.id.title)).getText().toString());
		assertEquals("7", ((TextView) roster.findViewById(R.id.number)).getText().toString());

		CoverFlow coverFlow = (CoverFlow) roster.findViewById(R.id.coverflow);
		ViewGroup first = (ViewGroup) coverFlow.getChildAt(0);
		ImageView headshot = (ImageView) first.getChildAt(0);
		// The first child of each cover flow item is the headshot. A positive width shows that
		// layout ran, and a non-null drawable shows that the image was set.
		assertTrue("headshot not laid out", headshot.getWidth() > 0 && headshot.getDrawable() != null);

		// The title follows the new selection only after the main looper runs its queued work.
		coverFlow.setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Nia Novak", ((TextView) roster.findViewById(R.id.title)).getText().toString());
		// Clicking the selected item at position 1 opens that athlete's detail, whose page must
		// contain both Nia and Bass.
		coverFlow.performItemClick(coverFlow.getSelectedView(), 1, 1);
		Activity detail = Host.next();
		assertEquals(SportsAthleteDetail.class, detail.getClass());
		String page = page(detail);
		assertTrue(page, page.contains("Nia") && page.contains("Bass"));
	}

	@Test
	public void scheduleListsTheGamesAndOpensAGameStandingsShowTheTable() throws Exception {
		Activity schedule = Host.start(new Intent(RuntimeEnvironment.getApplication(), SportsSchedule.class));
		String page = page(schedule);
		assertTrue(page, page.contains("Pirates vs. Mariners") && page.contains("game-2"));

		WebView web = webView(schedule);
		// Calling the client's shouldOverrideUrlLoading with a game link stands in for a tap
		// inside the page; it must start SportsGameDetail for game-2 only.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://127.0.0.1:8553/sports_game_detail/553/0/game-2");
		Activity game = Host.next();
		assertEquals(SportsGameDetail.class, game.getClass());
		page = page(game);
		assertTrue(page, page.contains("Pirates at Gulls") && !page.contains("Mariners"));

		// Standings is started from the schedule screen's context rather than from Home.
		Activity standings = Host.start(new Intent(schedule, SportsStandings.class));
		page = page(standings);
		assertTrue(page, page.contains("Bay Mariners") && page.contains("Cape Gulls"));
	}

	/** The page the screen's web view loaded, as the backend serves it; the page is then finished as the web view would. */
	private static String page(Activity activity) throws Exception {
		WebView web = webView(activity);
		String url = shadowOf(web).getLastLoadedUrl();
		// Only pages from the loopback backend pass; a screen that loaded nothing fails here with
		// "null" as the message.
		assertTrue(String.valueOf(url), url != null && url.startsWith("http://127.0.0.1:8553/"));
		shadowOf(web).getWebViewClient().onPageFinished(web, url);
		shadowOf(Looper.getMainLooper()).idle();
		// Once the page has finished, the large progress view must be gone.
		assertEquals(View.GONE, activity.findViewById(R.id.progress_component_large).getVisibility());
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static WebView webView(Activity activity) {
		// The WebView has no id of its own; it is the wrapper's first child.
		return (WebView) ((ViewGroup) activity.findViewById(R.id.webview_wrapper)).getChildAt(0);
	}
}
