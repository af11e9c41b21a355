package com.zalralor.streaming;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;

import com.zalralor.cache.DataAccess;
import com.zalralor.constants.AppSections;
import com.zalralor.constants.MediaPlayerStates;
import com.zalralor.framework.AbstractService;
import com.zalralor.helpers.AppContext;
import com.zalralor.helpers.Logger;
import com.zalralor.helpers.StringHelper;
import com.zalralor.models.DataRow;
import com.zalralor.models.MusicModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Bound service that plays the music playlist: each track's "url" is streamed by a MediaPlayer,
 * one track after the other. Without a playlist, startStreaming() loads the app's music list and
 * plays its autoplay tracks (all tracks when none is marked). The registered observers (player
 * bars, the widget) are told every state change, the progress every second while playing, and
 * airplane mode changes.
 */
public class MediaPlayerService extends AbstractService implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public static final String TAG = MediaPlayerService.class.getName();
	private static final int PROGRESS_INTERVAL = 1000;		// ms between progress reports

	/**
	 * Static, so registrations outlive a single service instance; every access locks the list.
	 */
	private static final List<MediaPlayerObserver> observers = new ArrayList<MediaPlayerObserver>();

	private final IBinder binder = new MediaStreamerBinder();
	private MediaPlayer mediaPlayer;
	private boolean prepared;								// mediaPlayer can play and seek
	private MediaPlayerStates playerState = MediaPlayerStates.IDLE;
	private ArrayList<DataRow> playlist = new ArrayList<DataRow>();
	/**
	 * Index into playlist; meaningful only while the playlist is not empty.
	 */
	private int currentIndex;
	/**
	 * True from the music list request until its result is handled on the service thread; a second
	 * request is not sent meanwhile.
	 */
	private boolean loadingPlaylist;
	private boolean airplaneMode;

	/**
	 * Handed to the clients that bind, to reach the service itself.
	 */
	public class MediaStreamerBinder extends Binder {
		public MediaPlayerService getService() {
			return MediaPlayerService.this;
		}
	}

	/**
	 * Reposts itself only while playing, so the loop ends by itself once playback stops.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (isPlaying()) {
				notifyProgress();
				handler.postDelayed(this, PROGRESS_INTERVAL);
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		AppContext.set(getApplicationContext());
		initConfig();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		// Observers hear DESTROYED before the service goes away.
		destroy(true);
		super.onDestroy();
	}

	// - - - - - - - - - -
	// observers
	// - - - - - - - - - -

	/**
	 * Registering the same observer twice keeps one registration.
	 */
	public static void registerObserver(MediaPlayerObserver observer) {
		synchronized (observers) {
			if (!observers.contains(observer)) {
				observers.add(observer);
			}
		}
	}

	public static void unRegisterObserver(MediaPlayerObserver observer) {
		synchronized (observers) {
			observers.remove(observer);
		}
	}

	/** A copy, so observers may unregister while being told. */
	private static List<MediaPlayerObserver> getObservers() {
		synchronized (observers) {
			return new ArrayList<MediaPlayerObserver>(observers);
		}
	}

	/**
	 * Observers are called on the calling thread, after playerState already holds the new state.
	 */
	private void setState(MediaPlayerStates state) {
		playerState = state;
		Logger.logd(TAG, StringHelper.build("state -> ", state.name()));
		for (MediaPlayerObserver observer : getObservers()) {
			observer.handleStateChanged(state);
		}
	}

	private void notifyProgress() {
		int progress = getProgress();
		String elapsed = getElapsedTime();
		for (MediaPlayerObserver observer : getObservers()) {
			observer.handleProgressChanged(progress, elapsed);
		}
	}

	public void broadcastAirplaneModeChanged(Boolean airplaneMode) {
		// A null Boolean throws here when unboxed.
		this.airplaneMode = airplaneMode.booleanValue();
		if (this.airplaneMode) {
			// Airplane mode only pauses; turning it off does not resume.
			pause();
		}
		for (MediaPlayerObserver observer : getObservers()) {
			observer.handleAirplaneModeChanged(this.airplaneMode);
		}
	}

	public boolean getAirplaneMode() {
		return airplaneMode;
	}

	// - - - - - - - - - -
	// playback
	// - - - - - - - - - -

	/**
	 * Plays the current track of the playlist; without a playlist the music list is loaded first.
	 */
	public void startStreaming() {
		if (playlist.isEmpty()) {
			loadPlaylist();
		} else {
			play(currentIndex);
		}
	}

	/**
	 * Plays the given track: from its place in the playlist when it is in it, else on its own.
	 */
	public void startStreaming(DataRow item) {
		// Matched by GUID, so an equal track from another list finds its place here.
		int index = indexOf(item);
		if (index < 0) {
			// A new list rather than clear(), as the current playlist may be the model's own list.
			playlist = new ArrayList<DataRow>();
			playlist.add(item);
			index = 0;
		}
		play(index);
	}

	/**
	 * Replaces the playlist and plays it from its first track.
	 */
	public void startStreaming(ArrayList<DataRow> items) {
		// Copied, so later changes to items do not reach the playlist; an empty list leaves the
		// player IDLE.
		playlist = new ArrayList<DataRow>(items);
		play(0);
	}

	/** Wraps round to the first track after the last. */
	public void playNextItem() {
		if (playlist.isEmpty()) {
			startStreaming();
		} else {
			// With 3 tracks, index 2 goes to (2 + 1) % 3 = 0.
			play((currentIndex + 1) % playlist.size());
		}
	}

	/** Wraps round to the last track before the first. */
	public void playPrevItem() {
		if (playlist.isEmpty()) {
			startStreaming();
		} else {
			// Adding the size keeps the operand non-negative: index 0 of 3 gives (0 - 1 + 3) % 3 =
			// 2.
			play((currentIndex - 1 + playlist.size()) % playlist.size());
		}
	}

	/**
	 * Pausing while the track still loads keeps it from starting once it is ready.
	 */
	public void pause() {
		if (mediaPlayer == null) {
			// No player exists while the music list loads; PAUSED makes onDataReady keep the
			// playlist without playing it.
			if (loadingPlaylist) {
				setState(MediaPlayerStates.PAUSED);
			}
			return;
		}
		if (isPlaying()) {
			mediaPlayer.pause();
			handler.removeCallbacks(progressUpdater);
			setState(MediaPlayerStates.PAUSED);
		} else if (playerState == MediaPlayerStates.LOADING) {
			setState(MediaPlayerStates.PAUSED);
		}
	}

	/**
	 * Continues a paused track; with no track loaded, streaming starts.
	 */
	public void resume() {
		if (mediaPlayer == null) {
			// Also covers a playlist that arrived while paused, which has no player yet.
			startStreaming();
		} else if (playerState == MediaPlayerStates.PAUSED) {
			if (prepared) {
				mediaPlayer.start();
				setState(MediaPlayerStates.PLAYING);
				startProgressUpdates();
			} else {
				// onPrepared starts it
				setState(MediaPlayerStates.LOADING);
			}
		}
	}

	/**
	 * @param percent position in the track, 0 to 100
	 */
	public void seekTo(int percent) {
		int duration = getDuration();
		if (duration > 0) {
			// duration > 0 implies prepared, so mediaPlayer is set. Long math, as duration *
			// percent passes the int range from about 21,474,837 ms (near 6 hours) at 100; 180,000
			// ms at 50 gives 90,000 ms.
			mediaPlayer.seekTo((int) ((long) duration * percent / 100));
		}
	}

	/**
	 * Stops playback and frees the player; the playlist is kept.
	 *
	 * @param notifyObservers tell the observers about the DESTROYED state
	 */
	public void destroy(boolean notifyObservers) {
		handler.removeCallbacks(progressUpdater);
		releasePlayer();
		// Set directly, so no observer hears DESTROYED unless asked to.
		playerState = MediaPlayerStates.DESTROYED;
		if (notifyObservers) {
			setState(MediaPlayerStates.DESTROYED);
		}
	}

	private void play(int index) {
		// The previous player and its progress loop are freed before anything else.
		releasePlayer();
		if (playlist.isEmpty()) {
			setState(MediaPlayerStates.IDLE);
			return;
		}
		currentIndex = index;
		// index must lie within the playlist; a track without a url fails in setDataSource below.
		String url = playlist.get(index).getValue(MusicModel.URL);
		// LOADING before prepare starts, so a pause() during preparation is seen by onPrepared.
		setState(MediaPlayerStates.LOADING);

		mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnErrorListener(this);
		try {
			mediaPlayer.setDataSource(url);
			// Asynchronous; onPrepared or onError reports the outcome later.
			mediaPlayer.prepareAsync();
		} catch (Exception e) {
			Logger.loge(TAG, StringHelper.build("Cannot stream ", url, ": ", e.toString()));
			releasePlayer();
			setState(MediaPlayerStates.IDLE);
		}
	}

	private void releasePlayer() {
		handler.removeCallbacks(progressUpdater);
		// Cleared first, so getDuration, getPosition and isPlaying never touch a released player.
		prepared = false;
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	private void startProgressUpdates() {
		// Removed first, so only one progress loop ever runs.
		handler.removeCallbacks(progressUpdater);
		handler.post(progressUpdater);
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		prepared = true;
		// Paused while loading: it stays paused until resume().
		if (playerState != MediaPlayerStates.PAUSED) {
			mp.start();
			setState(MediaPlayerStates.PLAYING);
			startProgressUpdates();
		}
	}

	/**
	 * Goes on with the next track; after the last one the player is idle at the first track.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		handler.removeCallbacks(progressUpdater);
		// COMPLETED always comes before the next track's LOADING or the final IDLE.
		setState(MediaPlayerStates.COMPLETED);
		// Unlike playNextItem, playback does not wrap round here.
		if (currentIndex + 1 < playlist.size()) {
			play(currentIndex + 1);
		} else {
			releasePlayer();
			currentIndex = 0;
			setState(MediaPlayerStates.IDLE);
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Logger.loge(TAG, StringHelper.build("MediaPlayer error ", String.valueOf(what), "/", String.valueOf(extra)));
		releasePlayer();
		setState(MediaPlayerStates.IDLE);
		// Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
		return true;
	}

	// - - - - - - - - - -
	// playlist loading
	// - - - - - - - - - -

	/**
	 * Reads the app's music list (from the cache when Main already fetched it); the result arrives
	 * in onDataReady or onDataError.
	 */
	private void loadPlaylist() {
		// A request already in flight is not repeated; observers only hear LOADING again.
		if (loadingPlaylist) {
			setState(MediaPlayerStates.LOADING);
			return;
		}
		if (confMan == null) {
			initConfig();
		}
		// initConfig can leave confMan null; then nothing loads and the player is IDLE.
		if (confMan == null) {
			setState(MediaPlayerStates.IDLE);
			return;
		}
		loadingPlaylist = true;
		setState(MediaPlayerStates.LOADING);
		String musicUrl = confMan.getMusicUrl("0", "nolock");
		DataAccess.getInstance().getData(musicUrl, false, AppSections.MUSIC, this);
	}

	/** Arrives on the data thread; the player and its observers are handled on the service's thread. */
	@Override
	public void onDataReady(final Object data) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				loadingPlaylist = false;
				if (!(data instanceof MusicModel)) {
					setState(MediaPlayerStates.IDLE);
					return;
				}
				MusicModel model = (MusicModel) data;
				ArrayList<DataRow> tracks = model.getStartUpMusic();
				if (tracks.isEmpty()) {
					// The full list is copied; the autoplay list is used as returned.
					tracks = new ArrayList<DataRow>(model.getData());
				}
				playlist = tracks;
				currentIndex = 0;
				// Paused while loading: it stays paused until resume().
				if (playerState != MediaPlayerStates.PAUSED) {
					play(0);
				}
			}
		});
	}

	@Override
	public void onDataError(final Exception e) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				loadingPlaylist = false;
				Logger.loge(TAG, StringHelper.build("Music list failed to load: ", e.toString()));
				setState(MediaPlayerStates.IDLE);
			}
		});
	}

	// - - - - - - - - - -
	// state
	// - - - - - - - - - -

	private int indexOf(DataRow item) {
		String guid = item.getValue(MusicModel.GUID);
		for (int i = 0; i < playlist.size(); i++) {
			if (guid.equals(playlist.get(i).getValue(MusicModel.GUID))) {
				return i;
			}
		}
		return -1;
	}

	public boolean isPlaying() {
		try {
			// prepared is checked first, as a player not yet prepared may throw
			// IllegalStateException.
			return mediaPlayer != null && prepared && mediaPlayer.isPlaying();
		} catch (IllegalStateException e) {
			return false;
		}
	}

	public MediaPlayerStates getPlayerState() {
		return playerState;
	}

	/** @return the current track, or null without a playlist */
	public DataRow getCurrentPlayingItem() {
		return playlist.isEmpty() ? null : playlist.get(currentIndex);
	}

	public ArrayList<DataRow> getCurrentPlaylist() {
		return playlist;
	}

	/** @return the current track's stream format (1 is a live stream without a length) */
	public int getStreamFormat() {
		DataRow item = getCurrentPlayingItem();
		// 0 when there is no current track.
		return item == null ? 0 : item.getInt(MusicModel.STREAMFORMAT);
	}

	/** @return how far the track has played, 0 to 100 */
	public int getProgress() {
		int duration = getDuration();
		// Example: 45,000 ms of 180,000 ms gives 25; long math keeps position * 100 from
		// overflowing on long tracks.
		return duration > 0 ? (int) ((long) getPosition() * 100 / duration) : 0;
	}

	/** @return the played time as m:ss */
	public String getElapsedTime() {
		int seconds = getPosition() / 1000;
		// Example: 125,000 ms gives 125 s, shown as 2:05; Locale.US keeps ASCII digits.
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}

	private int getDuration() {
		try {
			return prepared ? mediaPlayer.getDuration() : 0;
		} catch (IllegalStateException e) {
			return 0;
		}
	}

	private int getPosition() {
		try {
			return prepared ? mediaPlayer.getCurrentPosition() : 0;
		} catch (IllegalStateException e) {
			return 0;
		}
	}
}
