/*
 * Plays videos from the app's video sections against the local backend. The tests cover a listed
 * video with its description and play count, Brightcove videos and playlist clips, a Livestream
 * channel, and a Ustream list. Playback starts another app, so the tests check the intent of the
 * next started activity. Where that intent needs an app to handle it, player gives the package
 * manager a matching resolve info. Play counts are read back from the backend's videos document,
 * and the backend is stopped after each test.
 */
package com.zalralor.app_553;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TabHost;
import android.webkit.WebView;
import android.widget.TextView;

import com.livestream.VideoScreen;
import com.zalralor.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class VideosTest {

	@After
	public void stopBackend() {
		Host.stopBackend();
	}

	@Test
	public void aVideoOpensWithItsDescriptionAndItsPlayIsCounted() throws Exception {
		Host.startBackend();
		Host.bindServices();
		Videos videos = (Videos) Host.section("Videos");
		// Videos hosts a VideosList as its current activity, and the rows are read from that list.
		ListView list = ((VideosList) videos.getCurrentActivity()).getListView();
		List<String> rows = Host.texts(list);
		// Before the play, the first row must show its title and its play count of 120.
		assertTrue(rows.toString(), rows.contains("Harbor Lights (official video)") && rows.contains("120"));
		list.performItemClick(list.getChildAt(0), 0, 0);
		VideosPreview preview = (VideosPreview) Host.next();
		assertEquals("Harbor Lights (official video)", ((TextView) preview.findViewById(R.id.title)).getText().toString());

		((TabHost) preview.findViewById(android.R.id.tabhost)).setCurrentTab(1);
		Host.settle();
		Activity description = preview.getCurrentActivity();
		assertEquals(VideosPreviewDescription.class, description.getClass());
		WebView page = (WebView) ((ListView) description.findViewById(android.R.id.list)).getChildAt(1);
		assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Harbor Lights (official video), filmed in 2012."));

		Uri video = Uri.parse("http://127.0.0.1:8553/page/video1");
		// Registers a default app for ACTION_VIEW of the video's URL, so the view intent has an
		// activity to resolve to.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, video), player("video.player"));
		preview.findViewById(R.id.media_image).performClick();
		Host.settle();
		assertEquals(video, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData());
		// The play must raise the backend's count from 120 to 121.
		assertTrue(BackendServer.document("videos").contains("<key>plays</key><string>121</string>"));
	}

	@Test
	public void brightcoveVideosAndPlaylistClipsPlayTheAddressItsMediaApiGives() throws Exception {
		Host.startBackend();
		Host.bindServices();
		Uri flv = Uri.parse("http://127.0.0.1:8553/media/bc/northern_pier.mp4");
		ListView list = ((VideosList) ((Videos) Host.section("Videos")).getCurrentActivity()).getListView();
		list.performItemClick(list.getChildAt(2), 2, 0);
		Host.next().findViewById(R.id.media_image).performClick();
		Host.settle();
		Intent played = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(flv + " video/*", played.getData() + " " + played.getType());

		// The third playlist opens a Videos screen. Its first clip plays the same address and
		// records 42 plays, and its second clip cannot be played and shows a toast.
		list = ((Playlist) Host.section("Playlists")).getListView();
		list.performItemClick(list.getChildAt(2), 2, 0);
		list = ((VideosList) ((Videos) Host.next()).getCurrentActivity()).getListView();
		list.performItemClick(list.getChildAt(0), 0, 0);
		Host.settle();
		played = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(flv + " video/*", played.getData() + " " + played.getType());
		assertTrue(BackendServer.document("videos").contains("<key>plays</key><string>42</string>"));

		list.performItemClick(list.getChildAt(1), 1, 0);
		Host.settle();
		assertEquals("This video cannot be played.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void livestreamOpensItsChannelInThePlayer() throws Exception {
		Host.startBackend();
		Host.bindServices();
		Activity livestream = Host.start(new Intent(RuntimeEnvironment.getApplication(), Livestream.class));
		Activity player = Host.next();
		// Livestream must finish itself once it has started VideoScreen, whose first content child
		// shows the channel name.
		assertTrue(livestream.isFinishing());
		assertEquals(VideoScreen.class, player.getClass());
		assertEquals("zalralor", ((TextView) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0)).getText().toString());
	}

	@Test
	public void ustreamListsItsStreamsAndOpensOneInTheUstreamPlayer() throws Exception {
		Host.startBackend();
		Host.bindServices();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		// Registers tv.ustream.player as a launcher app before Ustream starts.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(launcher, player("tv.ustream.player"));
		Ustream ustream = (Ustream) Host.start(new Intent(RuntimeEnvironment.getApplication(), Ustream.class));
		ExpandableListView list = ustream.getExpandableListView();
		// The texts of all visible text views, in screen order, across both groups and their rows.
		assertEquals("[Live, +, Rehearsal stream, Archive, 1, Cellar show replay]", Host.texts(list).toString());
		list.performItemClick(list.getChildAt(3), 3, 0);
		// Clicking the list child at position 3 must start the recorded stream through a ustream:
		// URI.
		assertEquals(Uri.parse("ustream://tv.ustream.player/recorded/1002"), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData());
	}

	/**
	 * Builds a default resolve info whose activity is the package name plus .Player; the tests
	 * register it with Robolectric's package manager for a given intent.
	 */
	private static ResolveInfo player(String packageName) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = packageName;
		info.activityInfo.name = packageName + ".Player";
		info.isDefault = true;
		return info;
	}
}
