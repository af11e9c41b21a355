/*
 * Robolectric tests of music playback: the music list and its preview, the player bar, likes,
 * locked and share-unlocked tracks, playlists, pausing while loading, phone calls and track
 * downloads. The test class itself observes MediaPlayerService, recording each state change in
 * heard as the state name followed by the current item's guid. The playback tests compare heard
 * against expected sequences. After each test it unregisters, stops the backend and resets
 * LockedContentManager's static lockedMan. Time moves only through idle, which advances the main
 * looper's clock by the given milliseconds.
 */
package com.zalralor.app_553;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zalralor.app_553.home.AbstractHome;
import com.zalralor.constants.MediaPlayerStates;
import com.zalralor.helpers.ConfigurationManager;
import com.zalralor.helpers.LockedContentManager;
import com.zalralor.models.DataRow;
import com.zalralor.streaming.DownloadThread;
import com.zalralor.streaming.MediaPlayerObserver;
import com.zalralor.streaming.MediaPlayerService;
import com.zalralor.views.MediaPlayerLayout;

@RunWith(RobolectricTestRunner.class)
public class MusicTest implements MediaPlayerObserver {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Holds entries such as "PLAYING m2", appended by handleStateChanged; a test clears it where
	 * only later events matter.
	 */
	private final List<String> heard = new ArrayList<String>();
	/**
	 * The service a test built itself. While it is null, handleStateChanged asks the home screen's
	 * streamer for the current item instead.
	 */
	private MediaPlayerService player;

	@After
	public void stop() {
		MediaPlayerService.unRegisterObserver(this);
		Host.stopBackend();
		// the unlocks of a test stay on its own device
		ReflectionHelpers.setStaticField(LockedContentManager.class, "lockedMan", null);
	}

	@Test
	public void aTrackFromHomePlaysInThePlayerBarAndItsLikeCountRises() throws Exception {
		Host.startBackend();
		Host.bindServices();
		// Registered before Music opens so that the loading events are captured.
		MediaPlayerService.registerObserver(this);
		Activity music = Host.section("Music");
		ListView list = (ListView) music.findViewById(android.R.id.list);
		assertEquals("Loopback", ((TextView) list.getChildAt(1).findViewById(R.id.song_title)).getText().toString());

		// Cleared just before the click so only the tapped track's events are checked.
		heard.clear();
		list.performItemClick(list.getChildAt(1), 1, 1);
		Activity preview = Host.next();
		player = AbstractHome.getMediaStreamer();
		assertEquals("Loopback", ((TextView) preview.findViewById(R.id.title_text)).getText().toString());
		// containsAll allows other events in between, so only the presence of the three events is
		// checked, not their order.
		assertTrue(heard.toString(), heard.containsAll(Arrays.asList("LOADING m2", "PLAYING m2", "COMPLETED m2")));
		View bar = preview.findViewById(R.id.media_player);
		assertEquals("Loopback", ((TextView) bar.findViewById(R.id.song_title)).getText().toString());
		View title = bar.findViewById(R.id.song_title);
		// A touch pair on the title must start exactly one MusicPreview; the second
		// getNextStartedActivity returning null shows no duplicate start.
		title.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		title.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		assertEquals(MusicPreview.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
		assertNull("one tap on the title opened the preview again", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		View play = bar.findViewById(R.id.button_play);
		// The track has already completed, so play starts it again, the second press pauses it,
		// and the third resumes it at once, checked without idling.
		play.performClick();
		idle(200);
		assertEquals(MediaPlayerStates.PLAYING, player.getPlayerState());
		play.performClick();
		idle(1000);
		assertEquals(MediaPlayerStates.PAUSED, player.getPlayerState());
		play.performClick();
		assertEquals(MediaPlayerStates.PLAYING, player.getPlayerState());

		TextView likes = (TextView) preview.getWindow().getDecorView().findViewById(R.id.count);
		assertEquals("0", likes.getText().toString());
		((View) likes.getParent().getParent()).performClick();
		Host.settle();
		assertEquals("1", likes.getText().toString());
		String url = ConfigurationManager.getConfig(preview).getLikeUrl("index", "m2", "MusicDetailViewController");
		try (InputStream in = new URL(url).openStream()) {
			assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("<key>likes</key><string>1</string>"));
		}
	}

	@Test
	public void aLockedTrackOpensTheUnlockScreenInsteadOfItsPreview() throws Exception {
		Host.startBackend();
		Host.bindServices();
		Activity music = Host.start(new Intent(RuntimeEnvironment.getApplication(), Music.class));
		ListView list = (ListView) music.findViewById(android.R.id.list);
		// Row 3 is locked, and clicking it must start ContentUnlock instead of the preview.
		assertEquals("Locked", ((TextView) list.getChildAt(3).findViewById(R.id.lock_status_text)).getText().toString());
		list.performItemClick(list.getChildAt(3), 3, 3);
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(ContentUnlock.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void aShareLockedTrackIsUnlockedByItsShareToTwitter() throws Exception {
		// HomeTest.backend is given music.xml with two strings, so the fourth track must be
		// unlocked by sharing; the user then signs in to Twitter.
		HomeTest.backend(folder, "music.xml", "<string>e4m</string>", "<string>share</string>");
		Host.bindServices();
		AccountsTest.signIn(Host.start(AccountsTest.social("twitter")), "fan", "secret");
		ListView list = (ListView) Host.section("Music").findViewById(android.R.id.list);
		list.performItemClick(list.getChildAt(3), 3, 3);
		Activity unlock = Host.next();
		Host.find(unlock.getWindow().getDecorView(), "Share").performClick();
		ListView services = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		services.performItemClick(services.getAdapter().getView(0, null, services), 0, 0); // Twitter, Facebook
		Host.settle();
		assertEquals("Shared.", ShadowToast.getTextOfLatestToast());
		// Music is opened again from Home so its list shows the new lock state.
		list = (ListView) Host.section("Music").findViewById(android.R.id.list);
		assertEquals("Unlocked", ((TextView) list.getChildAt(3).findViewById(R.id.lock_status_text)).getText().toString());
	}

	@Test
	public void aPlaylistPlaysInOrderAndRestsOnItsFirstTrack() throws Exception {
		Host.startBackend();
		Host.streamMedia();
		player = Robolectric.buildService(MediaPlayerService.class).create().get();
		MediaPlayerService.registerObserver(this);
		player.startStreaming(new ArrayList<DataRow>(Arrays.asList(track("m1", "track1"), track("m2", "track2"))));
		idle(2000);
		// Each track loads, plays and completes in turn; then the player rests IDLE with m1, the
		// first track, as the current item.
		assertEquals(Arrays.asList("LOADING m1", "PLAYING m1", "COMPLETED m1", "LOADING m2", "PLAYING m2", "COMPLETED m2", "IDLE m1"), heard);
	}

	@Test
	public void aTrackPausedWhileLoadingWaitsForResume() throws Exception {
		Host.startBackend();
		Host.streamMedia();
		player = Robolectric.buildService(MediaPlayerService.class).create().get();
		player.startStreaming(track("m1", "track1"));
		// Paused right after streaming starts, before loading finishes. The state must stay PAUSED
		// through a second of idling, and resume must then play.
		player.pause();
		idle(1000);
		assertEquals(MediaPlayerStates.PAUSED, player.getPlayerState());
		player.resume();
		assertTrue(player.isPlaying());
	}

	@Test
	public void theMusicListPausedWhileLoadingWaitsForResume() throws Exception {
		Host.startBackend();
		Host.streamMedia();
		player = Robolectric.buildService(MediaPlayerService.class).create().get();
		player.startStreaming();
		player.pause();
		// The no-argument start streams the music list. The test waits for a current item to
		// exist, so loading has ended while the player is paused.
		Host.settle(() -> player.getCurrentPlayingItem() != null);
		assertEquals(MediaPlayerStates.PAUSED, player.getPlayerState());
		player.resume();
		idle(200);
		assertEquals(MediaPlayerStates.PLAYING, player.getPlayerState());
	}

	@Test
	public void anAnsweredCallResumesTheMusicItPausedAndAUsersPauseStaysPausedThroughACall() throws Exception {
		Host.startBackend();
		// Playback is driven from the home screen's player bar, whose streamer the call checks
		// use.
		View play = HomeTest.home().findViewById(R.id.button_play);
		player = AbstractHome.getMediaStreamer();
		ShadowTelephonyManager phone = shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE));
		play.performClick();
		idle(200);
		// Ringing pauses the playing music. When the call goes off-hook and then idle, the music
		// resumes because the call paused it.
		phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
		assertEquals(MediaPlayerStates.PAUSED, player.getPlayerState());
		phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertEquals(MediaPlayerStates.PLAYING, player.getPlayerState());

		// Here the user pauses, so the end of the call must leave the music paused.
		play.performClick();
		phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertEquals(MediaPlayerStates.PAUSED, player.getPlayerState());
	}

	private static DataRow track(String guid, String file) {
		return new DataRow(Arrays.asList("guid", "title", "url"), Arrays.asList(guid, guid, "http://127.0.0.1:8553/media/" + file + ".wav"));
	}

	private static void idle(long millis) {
		// Advances the main looper clock by millis, running the tasks that fall due in that span.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Override
	public void handleStateChanged(MediaPlayerStates state) {
		MediaPlayerService from = player == null ? AbstractHome.getMediaStreamer() : player;
		DataRow item = from == null ? null : from.getCurrentPlayingItem();
		// "-" is recorded when there is no current item, giving entries such as "IDLE -".
		heard.add(state.name() + " " + (item == null ? "-" : item.getValue("guid")));
	}

	/**
	 * The other observer callbacks are not needed by these tests and do nothing.
	 */
	@Override
	public void handleStateChanged() {
	}

	@Override
	public void handleProgressChanged(int progress, String time) {
	}

	@Override
	public void handleProgressChanged(int progress) {
	}

	@Override
	public void handleProgressChanged() {
	}

	@Override
	public void handleAirplaneModeChanged(boolean airplaneMode) {
	}

	@Test
	public void aTrackStartedOnANewPlayerBarPlaysOnTheHomesStreamer() throws Exception {
		Host.startBackend();
		Activity home = HomeTest.home();
		player = AbstractHome.getMediaStreamer();
		// A new MediaPlayerLayout on home must hand the track to the home's existing streamer,
		// which then reports m9 as current.
		new MediaPlayerLayout(home).startStreaming(track("m9", "track1"));
		assertEquals("m9", player.getCurrentPlayingItem().getValue("guid"));
	}

	@Test
	public void aTrackDownloadHandsOverAnOpenDescriptorAndAFailedOneIsNotDone() throws Exception {
		Host.startBackend();
		// run is called on the test thread rather than started. A missing file fails the download,
		// so isDone stays false.
		DownloadThread failed = new DownloadThread(RuntimeEnvironment.getApplication(), track("m8", "missing"), null);
		failed.run();
		assertFalse(failed.isDone());
		DownloadThread download = new DownloadThread(RuntimeEnvironment.getApplication(), track("m1", "track1"), null);
		download.run();
		assertTrue(download.isDone());
		// A successful download is done and hands over a valid file descriptor.
		assertTrue(download.getFd().valid());
	}

	@Test
	public void aTrackShorterThanThePlayBufferIsSignalledOnceDownloaded() throws Exception {
		Host.startBackend();
		boolean[] ready = {false};
		// The callback sets the flag. After run and a second of idling it must have fired, though
		// this track is shorter than the play buffer.
		new DownloadThread(RuntimeEnvironment.getApplication(), track("m1", "track1"), () -> ready[0] = true).run();
		idle(1000);
		assertTrue("the caller waits forever", ready[0]);
	}
}
