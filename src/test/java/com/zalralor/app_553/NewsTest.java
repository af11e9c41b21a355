/*
 * Robolectric tests of the News section, reading what its screens show and what the backend
 * stored. Most tests start the local backend through Host, and the teardown stops it after every
 * test. Three tests walk the UI: from Home or News to the feed list, the Twitter tab and a like
 * button. They check text taken from rows and previews, and for likes the document the backend
 * kept. The others reach lower layers: an empty feed served through HomeTest.backend, the plist
 * reader against a hand-built HTTP server whose body comes late, and two overlapping DataAccess
 * requests for one URL.
 */
package com.zalralor.app_553;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.zalralor.backend.BackendServer;
import com.zalralor.cache.DataAccess;
import com.zalralor.constants.AppSections;
import com.zalralor.constants.IntentExtras;
import com.zalralor.events.OnDataReadyAdapter;
import com.zalralor.helpers.AppContext;
import com.zalralor.helpers.ConfigurationManager;
import com.zalralor.views.ThreadedImageView;
import com.zalralor.xml.PlistFactory;
import com.zalralor.xml.PlistProperties;

@RunWith(RobolectricTestRunner.class)
public class NewsTest {

	@After
	public void stopBackend() {
		// Runs after each test, whether or not that test started the backend.
		Host.stopBackend();
	}

	@Test
	public void newsFromHomeListsTheFeedAndOpensAnItemsPreview() throws Exception {
		Host.startBackend();
		Host.bindServices();
		Host.start(new Intent(RuntimeEnvironment.getApplication(), Main.class));
		// Host.next() hands back the screen the previous step started: first Home, and then News
		// after the click.
		Activity home = Host.next();
		Host.click(home.getWindow().getDecorView(), "News");
		News news = (News) Host.next();

		// Row 0 is the featured image; the official items follow with title, date and thumbnail.
		ListView list = ((NewsList) news.getCurrentActivity()).getListView();
		View row = list.getChildAt(1);
		assertEquals("New album \"Echo Port\" out in July", text(row, R.id.title));
		assertEquals("Jun 19, 2012", text(row, R.id.timeago));
		BitmapDrawable thumbnail = (BitmapDrawable) ((ThreadedImageView) row.findViewById(R.id.avatar)).getImageView().getDrawable();
		assertNotNull("no thumbnail", thumbnail.getBitmap());

		// Clicks the same row at list position 1 and expects that item's preview to open.
		list.performItemClick(row, 1, 0);
		Activity preview = Host.next();
		assertEquals(NewsPreview.class, preview.getClass());
		assertEquals("New album \"Echo Port\" out in July", text(preview, R.id.title));
		// The preview's comment counter must read 2 for this item.
		assertEquals("2", text(preview, R.id.comment_count));
		WebView body = (WebView) ((ViewGroup) preview.findViewById(R.id.webview_container)).getChildAt(0);
		// The body is loaded into a WebView with loadDataWithBaseURL, so the shadow's last
		// recorded call holds the HTML that the check searches.
		String page = shadowOf(body).getLastLoadDataWithBaseURL().data;
		// Passing the page as the message prints the whole HTML when either fragment is missing.
		assertTrue(page, page.contains("More on the band site.") && page.contains("<img src=\"http://127.0.0.1:8553/img/320-240/spng/green.png\""));
	}

	@Test
	public void theTwitterTabListsTheTweetsAndOpensATweet() throws Exception {
		Host.startBackend();
		Host.bindServices();
		News news = (News) Host.start(new Intent(RuntimeEnvironment.getApplication(), News.class));
		((TabHost) news.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(1).performClick();
		Host.settle();

		ActivityGroup twitter = (ActivityGroup) news.getCurrentActivity();
		assertEquals(Twitter.class, twitter.getClass());
		ListView list = ((TwitterList) twitter.getCurrentActivity()).getListView();
		// The adapter's count includes footer views added to the ListView, so subtracting them
		// leaves the three tweets.
		assertEquals(3, list.getAdapter().getCount() - list.getFooterViewsCount());
		View row = list.getChildAt(0);
		assertEquals("Soundcheck done, doors at 8!", text(row, R.id.title));

		list.performItemClick(row, 0, 0);
		Activity preview = Host.next();
		assertEquals(TwitterPreview.class, preview.getClass());
		// The preview learns which kind of item it shows from the newsType extra, whose key comes
		// from IntentExtras.
		assertEquals("twitter", preview.getIntent().getStringExtra(IntentExtras.get("newsType")));
		// The tweet's text is expected in the view with id nickname.
		assertEquals("Soundcheck done, doors at 8!", text(preview, R.id.nickname));
		assertEquals("Posted Jun 14, 2012", text(preview, R.id.timeago));
	}

	@Test
	public void likingANewsItemRaisesItsLikeCount() throws Exception {
		Host.startBackend();
		Host.bindServices();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewsPreview.class);
		// Opens the preview directly on item n1, without going through the list.
		intent.putExtra(IntentExtras.get("guid"), "n1");
		Activity preview = Host.start(intent);
		TextView count = (TextView) preview.getWindow().getDecorView().findViewById(R.id.count);
		assertEquals("12", count.getText().toString());

		// The like control is found by its text, the current count of 12.
		Host.click(preview.getWindow().getDecorView(), "12");
		Host.settle();
		assertEquals("13", count.getText().toString());
		// The backend must have stored the new count, and its document is printed if the check
		// fails.
		assertTrue(BackendServer.document("likes"), BackendServer.document("likes").contains("<key>likes</key><string>13</string>"));
	}

	/**
	 * Finds a view by id under either an Activity or a View and returns its text; a view at that
	 * id that is not a TextView throws a ClassCastException.
	 */
	private static String text(Object in, int id) {
		View view = in instanceof Activity ? ((Activity) in).findViewById(id) : ((View) in).findViewById(id);
		return ((TextView) view).getText().toString();
	}

	/**
	 * Gives HomeTest.backend a fresh directory for each test, deleted after it.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void aFeedWithNoItemsStopsLoadingAndLeavesTheVolumeKeysToTheWindow() throws Exception {
		// Starts the backend with news.xml edited so its _cnt values read 0, which leaves the feed
		// with no items.
		HomeTest.backend(folder, "news.xml", "_cnt</key><string>\\d+", "_cnt</key><string>0");
		Host.bindServices();
		News news = (News) Host.start(new Intent(RuntimeEnvironment.getApplication(), News.class));
		// The large progress spinner must be hidden once the empty feed has loaded.
		assertEquals(View.GONE, news.findViewById(R.id.progress_component_large).getVisibility());
		// false means the activity did not consume the volume-up key.
		assertFalse(news.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
	}

	@Test
	public void aFeedWhoseBodyArrivesAfterItsHeadersIsRequestedOnce() throws Exception {
		AtomicInteger requests = new AtomicInteger();
		// Port 0 lets the system pick a free port, which is read back below through getAddress().
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			requests.incrementAndGet();
			// A length of 0 selects chunked transfer, so the body may follow later; the flush
			// sends the headers out first.
			ex.sendResponseHeaders(200, 0);
			ex.getResponseBody().flush();
			try {
				// The 300 ms gap makes the headers arrive well before the body.
				Thread.sleep(300);
			} catch (InterruptedException e) {
			}
			ex.getResponseBody().write("<plist><dict><key>title</key><string>Late</string></dict></plist>".getBytes(StandardCharsets.UTF_8));
			ex.close();
		});
		server.start();
		try {
			PlistProperties feed = PlistFactory.createReader().parse("http://127.0.0.1:" + server.getAddress().getPort() + "/news", RuntimeEnvironment.getApplication());
			assertEquals("Late", feed.getProperty("title"));
			// A single request shows that the reader waited for the body instead of asking again.
			assertEquals(1, requests.get());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void aSecondRequestForAFeedStillLoadingIsAnsweredOnceOffTheCallersThread() throws Exception {
		Host.startBackend();
		AppContext.set(RuntimeEnvironment.getApplication());
		// CopyOnWriteArrayList because the callback adds from another thread while the test thread
		// reads.
		List<Thread> answers = new CopyOnWriteArrayList<Thread>();
		OnDataReadyAdapter listener = new OnDataReadyAdapter() {
			@Override
			public void onDataReady(Object data) {
				answers.add(Thread.currentThread());
			}
		};
		// URL of the first news page, the one that both calls below ask for.
		String url = ConfigurationManager.getConfig(RuntimeEnvironment.getApplication()).getNewsUrl(1, null);
		DataAccess access = DataAccess.getInstance();
		// The second call follows immediately, with nothing waiting in between, so the first is
		// still loading.
		access.getData(url, true, AppSections.NEWS, listener);
		access.getData(url, true, AppSections.NEWS, listener);
		// Waits until a callback has run; both calls together must then yield exactly one answer,
		// on a thread other than the test's.
		Host.settle(() -> !answers.isEmpty());
		assertEquals(1, answers.size());
		assertNotSame(Thread.currentThread(), answers.get(0));
	}
}
