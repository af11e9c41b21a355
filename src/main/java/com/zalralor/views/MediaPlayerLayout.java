/*
 * Implements a sliding mini media player bar whose buttons, seek bar and title drive a
 * MediaPlayerService, and whose controls are repainted from that service's observer callbacks.
 * Every action first calls updateMediaStreamer, which looks up the service again and does nothing
 * when none is found. Opening and closing are chained translate animations: onAnimationEnd of each
 * slide starts the next one, updates visibility and sets isPlayerOpen. Construction leaves every
 * part gone. reattach registers the observer and shows the bar, and cleanup unregisters it, so the
 * two calls must be paired.
 */
package com.zalralor.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.RoundRectShape;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.R;
import com.zalralor.app_553.MusicPreview;
import com.zalralor.app_553.home.AbstractHome;
import com.zalralor.constants.IntentExtras;
import com.zalralor.constants.MediaPlayerStates;
import com.zalralor.helpers.ConfigurationManager;
import com.zalralor.helpers.Logger;
import com.zalralor.helpers.PreferenceManager;
import com.zalralor.helpers.ThemeManager;
import com.zalralor.helpers.Utils;
import com.zalralor.models.DataRow;
import com.zalralor.streaming.MediaPlayerObserver;
import com.zalralor.streaming.MediaPlayerService;
import com.zalralor.widget.MoroWidgetProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * MediaPlayer Layout Widget
 */
public class MediaPlayerLayout extends LinearLayout implements MediaPlayerObserver, Animation.AnimationListener, SeekBar.OnSeekBarChangeListener {
    /**
     * Log tag used when updateSongTitle catches an exception.
     */
    public static final String TAG = MediaPlayerLayout.class.getName();

    // ui states
    public static final int PLAYER_UI_STATE_CLOSED = 1;
    /**
     * Values accepted by setPlayerUiState; any other value is ignored by its switch.
     */
    public static final int PLAYER_UI_STATE_OPEN = 2;
    public static final int PLAYER_UI_STATE_GONE = 3;

    // animation constants
    public static final int PLAYER_ANIMATION_SPEED = 700;
    /**
     * Milliseconds for each handle slide, so a full open takes 200 ms for the handle to leave plus
     * 700 ms for the player to arrive.
     */
    public static final int HANDLE_ANIMATION_SPEED = 200;
    /**
     * Milliseconds for the close button fade in and fade out.
     */
    public static final int CLOSE_BUTTON_ANIMATION_SPEED = 500;

    // is player open or closed
    public boolean isPlayerOpen = true;

    // *******************************
    // *******************************
    // ui controls
    // *******************************
    // *******************************
    // media player controls
    private View mediaPlayerView = null;
    /**
     * Progress values from this bar are passed straight to seekTo, so they use whatever units the
     * service reports through getProgress.
     */
    private SeekBar seekBar = null;
    private ImageButton playButton = null;
    private ImageButton nextButton = null;
    private TextView songTitle = null;
    private TextView elapsedTime = null;
    /**
     * Loading spinner, shown only by makeControlsForLoadingState and hidden by the paused and
     * playing states.
     */
    private ProgressBar progress = null;

    // container for media player, media player handle, next button, play
    // button, feedback control (loading/song title/song artist name/song album
    // name/ etc)
    private ImageView playerHandle = null;
    /**
     * Holds the play and next buttons; shown and hidden together with the player view and feedback
     * bar.
     */
    private LinearLayout controlsContainer = null;
    private LinearLayout feedbackContainer = null;
    /**
     * Wrapper that slides as the handle; the equalizer drawable is on its child playerHandle.
     */
    private LinearLayout playerHandleWrapper = null;
    private ImageView closeButton;

    // *******************************
    // *******************************
    // animation
    // *******************************
    // *******************************
    private AnimationDrawable eqAnimation = null;
    /**
     * The four slide animations report to this class, and onAnimationStart and onAnimationEnd tell
     * them apart by identity.
     */
    private Animation openAnimation = null;
    private Animation closeAnimation = null;
    private Animation openHandleAnimation = null;
    private Animation closeHandleAnimation = null;
    private Animation closeButtonAppearAnimation;
    private Animation closeButtonDisappearAnimation;

    // is music available or not
    private boolean isMusicAvailable = false;

    /**
     * Kept for preferences, settings lookups and intents; the title listener casts it to Activity.
     */
    private Context context = null;

    private ConfigurationManager confMan;

    private PreferenceManager prefMan;

    /**
     * Overwritten by every updateMediaStreamer call, including with null when no service is found.
     */
    private MediaPlayerService mediaPlayerService;

    public MediaPlayerLayout(Context context) {
        super(context);
        initControls(context);
    }

    public MediaPlayerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (context != null) {
            initControls(context);
        }
    }

    /**
     * Tries the home screen's service first and falls back to the widget provider's service.
     * Returns true only when one of them is non-null, and leaves the field holding that service or
     * null.
     */
    public boolean updateMediaStreamer() {
        boolean streamerReady;
        mediaPlayerService = AbstractHome.getMediaStreamer();
        streamerReady = mediaPlayerService != null;
        if (!streamerReady) {
            mediaPlayerService = MoroWidgetProvider.getMediaStreamer();
            streamerReady = mediaPlayerService != null;
        }
        return streamerReady;
    }

    public void startStreaming() {
        if (updateMediaStreamer()) {
            mediaPlayerService.startStreaming();
        }
    }

    /**
     * Compares "guid" values so that picking the track already playing does not restart it; any
     * other item, or no current item, starts streaming.
     */
    public void startStreaming(DataRow item) {
        if (updateMediaStreamer()) {
            DataRow currentItem = getCurrentPlayingItem();
            if (currentItem == null || !item.getValue("guid").equals(currentItem.getValue("guid"))) {
                mediaPlayerService.startStreaming(item);
            }
        }
    }

    public void stopStreaming() {
        if (updateMediaStreamer()) {
            // Runs only when a service is found; the player's visibility and UI state are left
            // unchanged.
            mediaPlayerService.destroy(true);
        }
    }

    public void playerSliderClose() {
        mediaPlayerView.startAnimation(closeAnimation);
    }

    public void handleSliderClose() {
        playerHandleWrapper.startAnimation(closeHandleAnimation);
    }

    /**
     * Starting both slides means both onAnimationEnd branches fire, and each one launches its own
     * follow-up animation.
     */
    public void allSlidersClosed() {
        // Close sliding media player
        playerHandleWrapper.startAnimation(closeHandleAnimation);
        mediaPlayerView.startAnimation(closeAnimation);
    }

    public void closeButtonAppear() {
        closeButton.startAnimation(closeButtonAppearAnimation);
    }

    public void setHandleVisibility(int visibility) {
        playerHandleWrapper.setVisibility(visibility);
    }

    public void setFeedbackVisibility(int visibility) {
        feedbackContainer.setVisibility(visibility);
    }

    public void setMediaPlayerContainerVisibility(int visibility) {
        mediaPlayerView.setVisibility(visibility);
    }

    /**
     * CLOSED acts only while isPlayerOpen is true and OPEN only while it is false, so repeated
     * requests start no extra animations; GONE always hides everything without animating.
     */
    public void setPlayerUiState(int state) {
        switch (state) {
        case PLAYER_UI_STATE_CLOSED:
            if (isPlayerOpen) {
                close();
            }
            break;
        case PLAYER_UI_STATE_OPEN:
            if (!isPlayerOpen) {
                open();
            }
            break;
        case PLAYER_UI_STATE_GONE:
            allGone();
            break;
        }
    }

    /**
     * Flag stored for callers through setWasPlaying and wasPlaying; nothing else in this class
     * reads it.
     */
    private boolean wasPlaying;

    public void reattach() {
        reattach(false);
    }

    /**
     * Does nothing unless the "is_player_include" preference was set when the view was built. The
     * observer is registered before the airplane check, so airplane mode changes are delivered
     * even when the bar starts hidden.
     */
    public void reattach(boolean forceOpenStartUp) {
        if (isMusicAvailable) {
            // Register to MediaStreamer Lifecycle updates
            MediaPlayerService.registerObserver(this);
            // A missing setting defaults to 0, which counts as airplane mode off.
            boolean airplaneMode = Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 0;
            if (airplaneMode) {
                // assume music prior to switching to airplane mode stops
                if (updateMediaStreamer()) {
                    // The bar is hidden only when a service was found to pause; otherwise
                    // visibility is left as it was.
                    mediaPlayerService.pause();
                    setVisibility(GONE);
                }
            } else {
                setVisibility(VISIBLE);
                if (forceOpenStartUp && prefMan.getBooleanPreference("is_music_at_startup")) {
                    // isPlayerOpen starts as true, so it is cleared here so that the OPEN request
                    // below is not skipped as already open.
                    isPlayerOpen = false;
                    setPlayerUiState(MediaPlayerLayout.PLAYER_UI_STATE_OPEN);
                } else {
                    // Because isPlayerOpen is initially true, the first CLOSED request runs
                    // close(), and the end of that slide makes the handle visible.
                    setPlayerUiState(MediaPlayerLayout.PLAYER_UI_STATE_CLOSED);
                }
                manageState();
            }
        }
    }

    /**
     * Shows paused controls without asking the service for its state and without changing
     * visibility.
     */
    public void reattachInPausedState() {
        if (isMusicAvailable) {
            MediaPlayerService.registerObserver(this);
            makeControlsForPausedState();
        }
    }

    /**
     * Hands the whole list to the service as the new playlist, if a service is found.
     */
    public void setItems(ArrayList<DataRow> items) {
        if (updateMediaStreamer()) {
            mediaPlayerService.startStreaming(items);
        }
    }

    public void setWasPlaying(boolean wasPlaying) {
        this.wasPlaying = wasPlaying;
    }

    public boolean wasPlaying() {
        return wasPlaying;
    }

    /**
     * Opening begins by sliding the handle out; onAnimationEnd for that slide then brings the
     * player in.
     */
    private void open() {
        playerHandleWrapper.startAnimation(closeHandleAnimation);
    }

    /**
     * Closing begins by sliding the player out; onAnimationEnd for that slide brings the handle
     * back.
     */
    private void close() {
        mediaPlayerView.startAnimation(closeAnimation);
    }

    /**
     * Hides everything at once without animation and leaves isPlayerOpen unchanged.
     */
    private void allGone() {
        makePlayerGone();
        makeHandleGone();
        makeCloseButtonGone();
    }

    /**
     * Must run before any other method, because every view field and animation used elsewhere is
     * assigned here.
     */
    private void initControls(Context ctx) {
        context = ctx;
        confMan = ConfigurationManager.getConfig(ctx);
        prefMan = new PreferenceManager();
        // This preference is read only once, so a later change has no effect until the view is
        // rebuilt.
        isMusicAvailable = prefMan.getBooleanPreference("is_player_include");
        LayoutInflater.from(ctx).inflate(R.layout.media_player, this);

        mediaPlayerView = findViewById(R.id.media_player_container);

        controlsContainer = (LinearLayout) findViewById(R.id.controls_container);
        controlsContainer.setBackgroundResource(R.drawable.mp_nextnub2x);

        playButton = (ImageButton) findViewById(R.id.button_play);
        playButton.setBackgroundResource(R.drawable.mp_playnub2x);
        playButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (updateMediaStreamer()) {
                    // Paused resumes, idle starts the queue and playing pauses; in any other
                    // state, such as loading, a tap does nothing.
                    if (!mediaPlayerService.isPlaying() && mediaPlayerService.getPlayerState() == MediaPlayerStates.PAUSED) {
                        mediaPlayerService.resume();
                    } else if (!mediaPlayerService.isPlaying() && mediaPlayerService.getPlayerState() == MediaPlayerStates.IDLE) {
                        mediaPlayerService.startStreaming();
                    } else if (mediaPlayerService.isPlaying()) {
                        mediaPlayerService.pause();
                    }
                }
            }
        });

        nextButton = (ImageButton) findViewById(R.id.button_next);
        nextButton.setBackgroundDrawable(ThemeManager.getTransparentDrawable());
        nextButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (updateMediaStreamer()) {
                    // The loading state is shown before asking for the next item, so the spinner
                    // appears at once; the service's later state callback replaces it.
                    makeControlsForLoadingState();
                    mediaPlayerService.playNextItem();
                }
            }
        });

        seekBar = (SeekBar) findViewById(R.id.seek_bar);
        seekBar.setOnSeekBarChangeListener(this);
        // Touch listeners run before the SeekBar handles the event, so this seeks to the position
        // from before this touch. Positions of 0 are skipped, and returning false lets the bar
        // still track the drag.
        seekBar.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (updateMediaStreamer()) {
                    if (mediaPlayerService.isPlaying()) {
                        SeekBar sb = (SeekBar) v;
                        int newPos = sb.getProgress();
                        if (newPos > 0) {
                            mediaPlayerService.seekTo(newPos);
                        }
                    }
                }
                return false;
            }
        });
        int cornerSize = Utils.dpsToPixels(context, 3);
        // Eight values because RoundRectShape takes an x and a y radius for each of the four
        // corners, all set to 3 dp here.
        float[] roundedCorners = new float[] { cornerSize, cornerSize, cornerSize, cornerSize, cornerSize, cornerSize, cornerSize, cornerSize };

        ShapeDrawable backgroundDrawable = new ShapeDrawable(new RoundRectShape(roundedCorners, null, null));
        backgroundDrawable.getPaint().setColor(0xFF5A5D5A);

        ShapeDrawable progressDrawable = new ShapeDrawable(new RoundRectShape(roundedCorners, null, null));
        progressDrawable.getPaint().setColor(ThemeManager.getPlayerProgressColor());

        // Clips the progress shape from the left; the SeekBar sets its level in proportion to
        // progress.
        ClipDrawable progressClip = new ClipDrawable(progressDrawable, Gravity.LEFT, ClipDrawable.HORIZONTAL);

        // Layer order is background, secondary progress, then progress, and the ids set below are
        // how the SeekBar finds each layer; the same clip instance fills both progress layers.
        LayerDrawable layerDrawable = new LayerDrawable(new Drawable[] { backgroundDrawable, progressClip, progressClip });
        layerDrawable.setId(0, android.R.id.background);
        layerDrawable.setId(1, android.R.id.secondaryProgress);
        layerDrawable.setId(2, android.R.id.progress);

        seekBar.setProgressDrawable(layerDrawable);

        ShapeDrawable thumb = new ShapeDrawable(new OvalShape());
        thumb.getPaint().setColor(ThemeManager.getPlayerMainLabelColor());
        // The thumb is an 11 dp circle in the main label color, drawn 2 dp from the ends of the
        // track.
        int thumbPixelSize = Utils.dpsToPixels(context, 11);
        thumb.setIntrinsicHeight(thumbPixelSize);
        thumb.setIntrinsicWidth(thumbPixelSize);
        seekBar.setThumb(thumb);
        int thumbOffsetPixelSize = Utils.dpsToPixels(context, 2);
        seekBar.setThumbOffset(thumbOffsetPixelSize);

        // One listener serves the title's touches and the feedback bar's long press, so both open
        // the preview screen.
        OnSongTitleClickListener songTitleClickListener = new OnSongTitleClickListener();

        songTitle = (TextView) findViewById(R.id.song_title);
        songTitle.setTextColor(ThemeManager.getPlayerMainLabelColor());
        songTitle.setDrawingCacheEnabled(false);
        songTitle.setOnTouchListener(songTitleClickListener);

        elapsedTime = (TextView) findViewById(R.id.elapsed_time);
        elapsedTime.setTextColor(ThemeManager.getPlayerTimeLabelColor());

        // handle wrapper
        playerHandleWrapper = (LinearLayout) findViewById(R.id.media_player_handle_wrapper);
        playerHandleWrapper.setBackgroundDrawable(ThemeManager.getMediaPlayerHandleBackground());

        // player handle ctl
        playerHandle = (ImageView) findViewById(R.id.media_player_handle);
        // The equalizer animation is the handle's background; recreateEqAnimation sets it again to
        // get a fresh AnimationDrawable.
        playerHandle.setBackgroundResource(R.anim.equalizer);
        playerHandle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                open();
            }
        });

        progress = (ProgressBar) findViewById(R.id.loading);

        feedbackContainer = (LinearLayout) findViewById(R.id.feedbacks_container);
        feedbackContainer.setBackgroundResource(R.drawable.mp_blackbar2x);
        feedbackContainer.setOnLongClickListener(songTitleClickListener);

        // animation for opening
        Rect r = new Rect();
        // The visible frame's right edge is taken as the slide distance, read once at
        // construction.
        getWindowVisibleDisplayFrame(r);
        // Slides in from one frame width to the left; close overshoots by 100 pixels past the
        // frame edge.
        openAnimation = new TranslateAnimation(-r.right, 0, 0, 0);
        openAnimation.setDuration(PLAYER_ANIMATION_SPEED);
        openAnimation.setInterpolator(AnimationUtils.loadInterpolator(ctx, android.R.anim.decelerate_interpolator));
        // Fill-after keeps the end offset once a slide finishes, so a closed player stays off
        // screen until the next slide replaces it.
        openAnimation.setFillAfter(true);
        openAnimation.setAnimationListener(this);

        // animation for closing
        closeAnimation = new TranslateAnimation(0, -(r.right + 100), 0, 0);
        closeAnimation.setDuration(PLAYER_ANIMATION_SPEED);
        closeAnimation.setInterpolator(AnimationUtils.loadInterpolator(ctx, android.R.anim.decelerate_interpolator));
        closeAnimation.setFillAfter(true);
        closeAnimation.setAnimationListener(this);

        // animation for closing the handle
        closeHandleAnimation = new TranslateAnimation(0, -54, 0, 0);
        closeHandleAnimation.setDuration(HANDLE_ANIMATION_SPEED);
        closeHandleAnimation.setInterpolator(AnimationUtils.loadInterpolator(ctx, android.R.anim.decelerate_interpolator));
        closeHandleAnimation.setFillAfter(true);
        closeHandleAnimation.setAnimationListener(this);

        openHandleAnimation = new TranslateAnimation(-54, 0, 0, 0);
        openHandleAnimation.setDuration(HANDLE_ANIMATION_SPEED);
        openHandleAnimation.setInterpolator(AnimationUtils.loadInterpolator(ctx, android.R.anim.decelerate_interpolator));
        openHandleAnimation.setFillAfter(true);
        openHandleAnimation.setAnimationListener(this);

        // The fades get no listener, so they never enter the open and close chain in
        // onAnimationEnd.
        closeButtonAppearAnimation = AnimationUtils.loadAnimation(ctx, android.R.anim.fade_in);
        closeButtonAppearAnimation.setDuration(CLOSE_BUTTON_ANIMATION_SPEED);
        closeButtonAppearAnimation.setFillAfter(true);

        closeButtonDisappearAnimation = AnimationUtils.loadAnimation(ctx, android.R.anim.fade_out);
        closeButtonDisappearAnimation.setDuration(CLOSE_BUTTON_ANIMATION_SPEED);
        closeButtonDisappearAnimation.setFillAfter(true);

        closeButton = (ImageView) findViewById(R.id.close_button);
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });

        // Starts fully hidden; reattach decides later whether the bar is shown.
        allGone();
    }

    @Override
    public void onAnimationStart(Animation animation) {
        // On close the preference is cleared when the slide starts, but on open it is only set
        // when the slide ends, so an interrupted open is stored as closed.
        if (animation == closeAnimation) {
            prefMan.setBooleanPreference("is_player_open", false);
            closeButton.startAnimation(closeButtonDisappearAnimation);
        } else if (animation == openAnimation) {
            closeButton.startAnimation(closeButtonAppearAnimation);
        }
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // The open chain is handle out, then player in, then the open state is recorded. The close
        // chain is player out, then handle in, then the equalizer starts. For example, open()
        // gives a 200 ms handle slide followed by a 700 ms player slide.
        if (animation == closeHandleAnimation) {
            mediaPlayerView.startAnimation(openAnimation);
            makePlayerVisibile();
            makeCloseButtonVisible();
            makeHandleGone();
        } else if (animation == closeAnimation) {
            playerHandleWrapper.startAnimation(openHandleAnimation);
            makePlayerGone();
            makeCloseButtonGone();
            makeHandleVisible();
            // isPlayerOpen becomes false only after the player has fully slid out.
            isPlayerOpen = false;
        } else if (animation == openHandleAnimation) {
            makeHandleVisible();
            // startEqAnimation does nothing unless the service reports it is playing.
            startEqAnimation();
        } else if (animation == openAnimation) {
            prefMan.setBooleanPreference("is_player_open", true);
            isPlayerOpen = true;
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    /**
     * Uses the cached service without looking it up again, so updateMediaStreamer must have found
     * one first.
     */
    public DataRow getCurrentPlayingItem() {
        return mediaPlayerService.getCurrentPlayingItem();
    }

    public List<DataRow> getPlaylist() {
        return mediaPlayerService.getCurrentPlaylist();
    }

    public void resetCurrState() {
        // Resetting to LOADING makes the next non-LOADING state callback repaint the controls.
        currState = MediaPlayerStates.LOADING;
    }

    // last player state shown by the controls
    private MediaPlayerStates currState = MediaPlayerStates.LOADING;

    /**
     * The three views are always shown or hidden together.
     */
    public void makePlayerVisibile() {
        mediaPlayerView.setVisibility(View.VISIBLE);
        feedbackContainer.setVisibility(VISIBLE);
        controlsContainer.setVisibility(View.VISIBLE);
    }

    public void makePlayerGone() {
        mediaPlayerView.setVisibility(View.GONE);
        feedbackContainer.setVisibility(GONE);
        controlsContainer.setVisibility(View.GONE);
    }

    private void makeHandleVisible() {
        playerHandleWrapper.setVisibility(View.VISIBLE);
    }

    private void makeHandleGone() {
        playerHandleWrapper.setVisibility(View.GONE);
    }

    private void makeCloseButtonGone() {
        closeButton.setVisibility(GONE);
    }

    private void makeCloseButtonVisible() {
        closeButton.setVisibility(VISIBLE);
    }

    /**
     * Play icon, equalizer stopped and spinner hidden; COMPLETED and IDLE also use this look.
     */
    private void makeControlsForPausedState() {
        playButton.setImageResource(R.drawable.mp_playicon);
        playButton.setBackgroundResource(R.drawable.mp_playnub2x);
        stopEqAnimation();
        progress.setVisibility(View.GONE);
    }

    private void makeControlsForPlayingState() {
        playButton.setImageResource(R.drawable.mp_pauseicon2);
        playButton.setBackgroundResource(R.drawable.mp_playnub2x);
        progress.setVisibility(View.GONE);
        startEqAnimation();
    }

    /**
     * Clears the button icon and rewinds the bar to 0 while the spinner shows; the equalizer is
     * left as it was.
     */
    private void makeControlsForLoadingState() {
        progress.setVisibility(View.VISIBLE);
        seekBar.setProgress(0);
        playButton.setImageBitmap(null);
        playButton.setBackgroundResource(R.drawable.mp_playnub2x);
    }

    /**
     * A current item of null throws inside the try, and the error is logged while the title keeps
     * its previous text.
     */
    private void updateSongTitle(boolean clearTitle) {
        try {
            if (clearTitle) {
                songTitle.setText("");
            } else {
                if (updateMediaStreamer()) {
                    songTitle.setText(mediaPlayerService.getCurrentPlayingItem().getValue("title"));
                } else {
                    songTitle.setText("");
                }
            }
        } catch (Exception e) {
            Logger.loge(TAG, e.toString());
        }
    }

    /**
     * Syncs the controls with the current state of the streamer.
     */
    private void manageState() {
        // When music at startup is configured, loading controls are shown first. Then a player
        // that is neither playing nor paused starts streaming, and the controls update later
        // through state callbacks. A playing or paused player instead copies its progress and
        // elapsed time and shows the matching controls.
        updateSongTitle(false);
        if (updateMediaStreamer()) {
            if (confMan.isMusicAtStartUp()) {
                makeControlsForLoadingState();
                if (!mediaPlayerService.isPlaying() && mediaPlayerService.getPlayerState() != MediaPlayerStates.PAUSED) {
                    startStreaming();
                } else if (mediaPlayerService.isPlaying()) {
                    updateSongTitle(false);
                    seekBar.setProgress(mediaPlayerService.getProgress());
                    elapsedTime.setText(mediaPlayerService.getElapsedTime());
                    makeControlsForPlayingState();
                } else if (mediaPlayerService.getPlayerState() == MediaPlayerStates.PAUSED) {
                    updateSongTitle(false);
                    seekBar.setProgress(mediaPlayerService.getProgress());
                    elapsedTime.setText(mediaPlayerService.getElapsedTime());
                    makeControlsForPausedState();
                }
            } else {
                if (mediaPlayerService.isPlaying()) {
                    makeControlsForPlayingState();
                } else {
                    makeControlsForPausedState();
                }
            }
        }
    }

    @Override
    public void handleStateChanged() {
    }

    @Override
    public void handleStateChanged(MediaPlayerStates state) {
        updateSongTitle(false);
        // The title is refreshed on every call, but the controls repaint only when the state
        // differs from the last one shown; DESTROYED and unknown states look like loading.
        if (currState != state) {
            currState = state;
            switch (state) {
            case LOADING:
                makeControlsForLoadingState();
                break;
            case PLAYING:
                makeControlsForPlayingState();
                break;
            case PAUSED:
                makeControlsForPausedState();
                break;
            case COMPLETED:
                makeControlsForPausedState();
                break;
            case IDLE:
                makeControlsForPausedState();
                break;
            case DESTROYED:
                makeControlsForLoadingState();
                break;
            default:
                makeControlsForLoadingState();
                break;
            }
        }

    }

    /**
     * Runs only while playing. A running drawable is stopped and restarted from its first frame;
     * otherwise it is rebuilt so that eqAnimation is not null before start.
     */
    private void startEqAnimation() {
        if (updateMediaStreamer()) {
            if (mediaPlayerService.isPlaying()) {
                if (eqAnimation != null && eqAnimation.isRunning()) {
                    eqAnimation.stop();
                } else {
                    recreateEqAnimation();
                }
                eqAnimation.start();
            }
        }
    }

    private void stopEqAnimation() {
        if (eqAnimation != null && eqAnimation.isRunning()) {
            eqAnimation.stop();
        }
    }

    /**
     * Opens the preview screen for the item now playing, passing its "guid" value as an intent
     * extra.
     */
    private class OnSongTitleClickListener implements OnClickListener, OnLongClickListener, OnTouchListener {
        @Override
        public void onClick(View v) {
            click(v);
        }

        @Override
        public boolean onLongClick(View v) {
            click(v);
            return true;
        }

        /**
         * Only the up that ends a touch opens the preview; returning true consumes every event.
         */
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                click(v);
            }
            // Returning true also stops the title from receiving its own click handling.
            return true;
        }

        private void click(View v) {
            if (updateMediaStreamer()) {
                DataRow currItem = mediaPlayerService.getCurrentPlayingItem();
                if (currItem != null) {
                    // Requires the view's context to be an Activity; any other context makes this
                    // cast throw.
                    Activity activity = (Activity) context;
                    Class clazz = activity.getClass();
                    Intent intent = new Intent(context, MusicPreview.class);
                    intent.putExtra(IntentExtras.get("guid"), currItem.getValue("guid"));
                    // already on the preview screen: reuse it instead of stacking another
                    if (clazz.equals(MusicPreview.class)) {
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    }
                    activity.startActivity(intent);
                }
            }
        }
    }

    /**
     * Clears any view animation on the handle and sets the equalizer again, so the background read
     * back is a fresh AnimationDrawable.
     */
    private void recreateEqAnimation() {
        playerHandle.clearAnimation();
        playerHandle.setBackgroundResource(R.anim.equalizer);
        eqAnimation = (AnimationDrawable) playerHandle.getBackground();
    }

    /**
     * Pairs with the registration in reattach and reattachInPausedState.
     */
    public void cleanup() {
        MediaPlayerService.unRegisterObserver(this);
    }

    @Override
    public void handleProgressChanged() {
    }

    @Override
    public void handleProgressChanged(int progress, String time) {
        if (updateMediaStreamer()) {
            // With stream format 1, a bar that is not at zero is reset to 0; otherwise it shows
            // the service's progress.
            if (mediaPlayerService.getStreamFormat() == 1 && seekBar.getProgress() != 0) {
                seekBar.setProgress(0);
            } else {
                seekBar.setProgress(progress);
            }
        }
        // The elapsed time updates even when no service is found.
        elapsedTime.setText(time);
    }

    @Override
    public void handleProgressChanged(int progress) {

    }

    @Override
    public void handleAirplaneModeChanged(boolean isAirplaneMode) {
        // Leaving airplane mode shows the layout again, with paused controls.
        if (!isAirplaneMode) {
            if (isMusicAvailable) {
                setVisibility(VISIBLE);
                reattachInPausedState();
            }
        } else {
            // Entering airplane mode always hides the bar, and pauses only when a service is
            // found.
            if (updateMediaStreamer()) {
                mediaPlayerService.pause();
            }
            setVisibility(GONE);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean userDidSlide) {
        // The check uses the cached service. While it is loading, every change is snapped back to
        // 0, and the resulting callback with 0 changes nothing.
        if (mediaPlayerService != null && mediaPlayerService.getPlayerState() == MediaPlayerStates.LOADING) {
            this.seekBar.setProgress(0);
        } else {
            // Only drags by the user seek; progress set from code reports false here, so it never
            // loops back into seekTo.
            if (userDidSlide && updateMediaStreamer()) {
                mediaPlayerService.seekTo(progress);
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
