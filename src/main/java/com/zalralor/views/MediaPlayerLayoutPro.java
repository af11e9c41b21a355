/*
 * A home-screen strip that combines a compact music player with a rotating ticker of recent update
 * titles, and switches between the two panels with a ViewFlipper. Each constructor calls init(),
 * which inflates the layout and wires the buttons. init() also uses preferences, configuration and
 * airplane mode to decide whether the player is hidden, and it requests the updates list from
 * DataAccess. Player controls look up the shared MediaPlayerService again before each use, then
 * mirror its state through the MediaPlayerObserver callbacks, which attach() registers when music
 * is available and cleanup() unregisters. Updates arrive in onDataReady and are posted back to the
 * view's thread, where they start the ticker; its push-up animation fills each label with the next
 * title.
 */
package com.zalralor.views;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.AnticipateOvershootInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.actionbarsherlock.R;
import com.zalralor.app_553.MusicPreview;
import com.zalralor.app_553.RecentActivity;
import com.zalralor.app_553.home.AbstractHome;
import com.zalralor.cache.DataAccess;
import com.zalralor.constants.AppSections;
import com.zalralor.constants.IntentExtras;
import com.zalralor.constants.MediaPlayerStates;
import com.zalralor.events.AnimationAdapter;
import com.zalralor.events.OnDataReadyListener;
import com.zalralor.helpers.ConfigurationManager;
import com.zalralor.helpers.Logger;
import com.zalralor.helpers.PreferenceManager;
import com.zalralor.helpers.ThemeManager;
import com.zalralor.helpers.Utils;
import com.zalralor.models.DataRow;
import com.zalralor.models.UpdatesModel;
import com.zalralor.streaming.MediaPlayerObserver;
import com.zalralor.streaming.MediaPlayerService;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts both as the observer that MediaPlayerService notifies and as the listener DataAccess calls
 * back with the updates list, so one instance serves both flows of data.
 */
public class MediaPlayerLayoutPro extends RelativeLayout
    implements MediaPlayerObserver, OnDataReadyListener
{
    /** TAG for logging */
    public static final String TAG = MediaPlayerLayoutPro.class.getName();
    
    /** Interval between flips of the recent updates */
    public static final int UPDATES_FLIPPER_SPEED = 5000;
    
    /** Android Context */
    private Context context;
    
    /** Player flipper */
    private ViewFlipper playerFlipper;
    
    /** Recent flipper */
    private ViewFlipper recentFlipper;
    
    /** Recent activity icon used for clicking */
    private ImageView recentActivityIcon;
    
    /** Song title label */
    private TextView songTitle;
    
    /** Equalizer */
    private ImageView equalizer;
    
    /** Play/pause button */
    private android.widget.ImageButton playButton;
    
    /** Next button */
    private android.widget.ImageButton nextButton;
    
    /** Layout containing the loading items */
    private LinearLayout loadingContainer;
    
    /** Media Stream service shared across app */
    private MediaPlayerService mediaPlayerService;
    
    /** Configuration Manager */
    private ConfigurationManager confMan;
    
    /** Preference manager */
    private PreferenceManager prefMan;
    
    /** True if no music plays at startup */
    private boolean noStartupMusic;
    
    /** True if contains (playable) music content */
    private boolean isMusicAvailable = false;
    
    /** Layout to inflate indicating loading updates */
    private LinearLayout recentLoading;
    
    /** Animations */
    private Animation aRightIn,
                      aRightOut,
                      aLeftIn,
                      aLeftOut,
                      aPushUpIn,
                      aPushUpOut;
    
    /** True if showing the recent activity screen */
    private boolean showingRecent = false;
    
    /** True if showing the music player */
    private boolean showingPlayer = false;
    
    /** Items that have been updated to recently modified */
    private List<String> updates = new ArrayList<String>();
    
    /** Handler used for posting updates-ready */
    private Handler handler = new Handler();
    
    /** True if player was playing */
    private boolean wasPlaying;
    
    /**
     * counter is the index of the next update title to show and wraps to zero in
     * getNextUpdateItem. updatesCount caches the size of updates and is set in onDataReady, so
     * both stay zero until the first response arrives.
     */
    private int counter, updatesCount;
    
    /**
     * Standard/general constructor required
     * 
     * @param context Java Context
     */
    public MediaPlayerLayoutPro(Context context)
    {
        super(context);
        // this.context must be assigned before init(), which uses it to inflate the layout, read
        // configuration and build intents; all three constructors keep this order.
        this.context = context;
        init();
    }
    
    /**
     * Standard/general constructor required
     * 
     * @param context Java Context
     * @param attrs AttributeSet
     */
    public MediaPlayerLayoutPro(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.context = context;
        init();
    }
    
    /**
     * Standard/general constructor required
     * 
     * @param context Java Context
     * @param attrs AttributeSet
     * @param defStyle Default style identifier
     */
    public MediaPlayerLayoutPro(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        this.context = context;
        init();
    }
    
    private boolean updateMediaStreamer()
    {
        // Re-reads the shared service on every call, so each control acts on whatever instance
        // AbstractHome holds at that moment and skips its work when that is null.
        mediaPlayerService = AbstractHome.getMediaStreamer();
        
        return (mediaPlayerService != null);
    }
    
    public void setWasPlaying(boolean wasPlaying)
    {
        this.wasPlaying = wasPlaying;
    }
    
    public boolean wasPlaying()
    {
        return wasPlaying;
    }
    
    /**
     * Inflate the layout and set up views, animations and listeners
     */
    private void init()
    {
        // Use inflater to inflate view as MediaPlayerLayout
        LayoutInflater.from(context).inflate(R.layout.media_player_pro, this);
        
        // Set up Configurations
        confMan = ConfigurationManager.getConfig(context);
        prefMan = new PreferenceManager();
        
        // Set up playerFlipper
        playerFlipper = (ViewFlipper) findViewById(R.id.flipper);
        // A zero interval, with no startFlipping call, means the player flipper only moves when
        // showRecent or showPlayer calls showNext.
        playerFlipper.setFlipInterval(0);
        
        // Set up recentFlipper
        recentFlipper = (ViewFlipper) findViewById(R.id.flipper_recent);
        // The five-second interval only takes effect once updatesReady calls startFlipping, after
        // the updates list has arrived.
        recentFlipper.setFlipInterval(UPDATES_FLIPPER_SPEED);
        
        // Set up ViewFlipper animations
        AnimationImpl aniImpl = new AnimationImpl();
        
        // Configure ViewFlipper animation interpolator
        AnticipateOvershootInterpolator interpol =
                new AnticipateOvershootInterpolator(1.0f, 1.5f);
        
        // In animation used when showing recent activity
        aLeftIn = AnimationUtils.loadAnimation(context, R.anim.push_left_in);
        // All four side-slide animations share one AnticipateOvershootInterpolator and the
        // AnimationImpl listener, which ignores every animation except aPushUpOut.
        aLeftIn.setInterpolator(interpol);
        aLeftIn.setAnimationListener(aniImpl);
        
        // Out animation used when showing recent activity
        aLeftOut = AnimationUtils.loadAnimation(context, R.anim.push_left_out);
        aLeftOut.setInterpolator(interpol);
        aLeftOut.setAnimationListener(aniImpl);
        
        // In animation used when showing player
        aRightIn = AnimationUtils.loadAnimation(context, R.anim.push_right_in);
        aRightIn.setInterpolator(interpol);
        aRightIn.setAnimationListener(aniImpl);
        
        // Out animation used when showing player
        aRightOut = AnimationUtils.loadAnimation(context, R.anim.push_right_out);
        aRightOut.setInterpolator(interpol);
        aRightOut.setAnimationListener(aniImpl);
        
        // Recent in animation
        aPushUpIn = AnimationUtils.loadAnimation(context, R.anim.push_up_in);
        
        // Recent out animation
        aPushUpOut = AnimationUtils.loadAnimation(context, R.anim.push_up_out);
        
        // Set up animation listeners for above animations
        aPushUpIn.setAnimationListener(aniImpl);
        aPushUpOut.setAnimationListener(aniImpl);
        
        // Create & set in & out animations for recent flipper
        recentFlipper.setInAnimation(aPushUpIn);
        // Each automatic flip of the ticker plays aPushUpOut, and its start callback in
        // AnimationImpl loads the next update title into the flipper's current label.
        recentFlipper.setOutAnimation(aPushUpOut);
        
        // Configure recent-player button
        final android.widget.ImageButton recentPlayer = (android.widget.ImageButton) findViewById(R.id.recent_player);
        recentPlayer.setBackgroundDrawable(ThemeManager.getProMediaPlayerButtonBackgroundPlain());
        recentPlayer.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Flips to the updates panel; showRecent ignores the tap if that panel is already
                // showing.
                showRecent();
            }
        });
        
        // Determine if there is no music at startup
        noStartupMusic = !prefMan.getBooleanPreference("is_music_at_startup") || !confMan.hasSection(AppSections.MUSIC);
        
        // Check if the player is included
        isMusicAvailable = prefMan.getBooleanPreference("is_player_include");
        
        // Configure equalizer animation
        equalizer = (ImageView) findViewById(R.id.equalizer);
        // The equalizer starts with the animated drawable, but the animation is not started here.
        // makeControlsForPlayingState starts it, and makeControlsForPausedState swaps it for a
        // still image.
        equalizer.setBackgroundResource(R.anim.equalizer2);
        eqAnimation = (AnimationDrawable) equalizer.getBackground();
        
        eqWrapper = (LinearLayout) findViewById(R.id.eq_wrapper);
        
        // Hide eqWrapper if app has no music
        if (!isMusicAvailable)
        {
            // Without music the equalizer wrapper is removed from the layout, so there is no tap
            // target for switching to the player panel.
            eqWrapper.setVisibility(View.GONE);
        }
        else
        {
            eqWrapper.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    showPlayer();
                }
            });
            eqWrapper.setBackgroundDrawable(ThemeManager.getProMediaPlayerButtonBackgroundPlain());
        }
        
        // Create play/pause button
        playButton = (android.widget.ImageButton) findViewById(R.id.button_play);
        playButton.setBackgroundDrawable(ThemeManager.getProMediaPlayerButtonBackground());

        playButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Nothing happens when no service exists. Otherwise the state picks the action:
                // paused and not playing resumes, idle and not playing starts streaming, and
                // playing pauses. Any other state, such as loading, is left alone.
                if (updateMediaStreamer())
                {
                    // Conditionals for correctly settings controls
                    if (!mediaPlayerService.isPlaying() && (mediaPlayerService.getPlayerState() == MediaPlayerStates.PAUSED))
                    {
                        mediaPlayerService.resume();
                    }
                    else if (!mediaPlayerService.isPlaying() && (mediaPlayerService.getPlayerState() == MediaPlayerStates.IDLE))
                    {
                        mediaPlayerService.startStreaming();
                    }
                    else if (mediaPlayerService.isPlaying())
                    {
                        mediaPlayerService.pause();
                    }
                }
            }
        });  
        
        // Configure next song button
        nextButton = (android.widget.ImageButton) findViewById(R.id.button_next);
        nextButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (updateMediaStreamer())
                {
                    // The loading container replaces the play button before the request is sent.
                    // handleStateChanged restores the matching controls when the service reports
                    // its next state.
                    makeControlsForLoadingState();
                    mediaPlayerService.playNextItem();
                }
            }
        });
        
        // Configure loading container
        loadingContainer = (LinearLayout) findViewById(R.id.loading_container);
        loadingContainer.setBackgroundDrawable(ThemeManager.getProMediaPlayerButtonBackground());
        
        // Configure controls container
        LinearLayout controlsContainer = (LinearLayout) findViewById(R.id.controls_container);
        // The footer color is read from the launcher configuration as a decimal integer.
        // Integer.parseInt throws NumberFormatException on a non-numeric value, which would abort
        // construction of the view.
        controlsContainer.setBackgroundColor(ThemeManager.getHsvChange(Integer.parseInt(confMan.getLauncherData().getValue("footer_rgba")), -0.025f));
        
        // Configure primary container for music player
        RelativeLayout playerContainer = (RelativeLayout) findViewById(R.id.mediaplayer_container);
        playerContainer.setBackgroundDrawable(ThemeManager.getProMediaPlayerTexturedBackground());
        // The tap-to-preview handler is attached only when the player is included; otherwise taps
        // on the player area do nothing.
        if (isMusicAvailable)
        {
            playerContainer.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (updateMediaStreamer())
                    {
                        // Opens MusicPreview for the current item, passing its guid under the key
                        // given by IntentExtras. When there is no current item, the tap is
                        // ignored.
                        DataRow currItem = mediaPlayerService.getCurrentPlayingItem();
                        if (currItem != null)
                        {
                            Intent intent = new Intent(context, MusicPreview.class);  
                            intent.putExtra(IntentExtras.get("guid"), currItem.getValue("guid"));  
                            context.startActivity(intent);
                        }
                    }
                }
            });
        }
        
        // Configure recent container
        RelativeLayout recentContainer = (RelativeLayout) findViewById(R.id.recent_activity_container);
        recentContainer.setBackgroundDrawable(ThemeManager.getProMediaPlayerTexturedBackground());
        recentContainer.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Offline, a toast is shown instead of opening RecentActivity; the recent activity
                // icon below opens that screen without this check.
                if (!Utils.isNetworkUp())
                {
                    MoroToast.makeText(R.string.not_available_offline, 0);
                }
                else
                {
                    Intent intent = new Intent(context, RecentActivity.class);  
                    context.startActivity(intent);
                }
            }
        });
        
        // Configure recent activity icon
        recentActivityIcon = (ImageView) findViewById(R.id.recent_activity_icon);
        recentActivityIcon.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(context, RecentActivity.class);  
                context.startActivity(intent);
            }
        });
        
        // Configure song title label
        songTitle = (TextView) findViewById(R.id.song_title);
        
        // Configure recent loading container
        recentLoading = (LinearLayout) findViewById(R.id.recent_loading_container);
        // The updates loading indicator stays hidden unless music is off at startup. updatesReady
        // removes it five seconds after the list arrives.
        recentLoading.setVisibility(INVISIBLE);
        
        // If music does not play at startup, hide player and show
        // Recent Activity loading
        if (!prefMan.getBooleanPreference("is_music_at_startup"))
        {
            // When the preference says there is no music at startup, any running stream is
            // destroyed and the player area is removed, leaving the updates panel and its loading
            // indicator.
            if (isMusicAvailable)
                stopStreaming();
            playerContainer.setVisibility(GONE);
            setBackgroundDrawable(ThemeManager.getProMediaPlayerTexturedBackground());
            recentLoading.setVisibility(VISIBLE);
        }
        
        // Check if currently in Airplane Mode & handle accordingly
        boolean isAirplaneMode = Settings.System.getInt(context.getContentResolver(),
                Settings.System.AIRPLANE_MODE_ON, 0) != 0;
        // Airplane mode is read from Settings.System with a default of 0, so a missing setting
        // counts as off. When it is on, streaming is destroyed and the whole view is hidden until
        // attach() or handleAirplaneModeChanged shows it again.
        if (isAirplaneMode)
        {
            if (isMusicAvailable)
                stopStreaming();
            setVisibility(GONE);
        }
        
        // The updates request is made on every construction, whatever the music or airplane
        // settings are. Its result comes back through onDataReady or onDataError.
        getUpdates();
    }
    
    /**
     * Show recent Activity items
     */
    private void showRecent()
    {
        // Guarded by showingRecent, so repeated calls do not advance the flipper again. showPlayer
        // clears this flag, and both flags start false.
        if (!showingRecent)
        {
            playerFlipper.setInAnimation(aLeftIn);
            playerFlipper.setOutAnimation(aLeftOut);
            playerFlipper.showNext();
            // The textured background goes with the updates panel; showPlayer puts back the button
            // background.
            setBackgroundDrawable(ThemeManager.getProMediaPlayerTexturedBackground());
            showingPlayer = false;
            showingRecent = true;
        }
    }
    
    /** Equalizer animation */
    private AnimationDrawable eqAnimation;
    
    /** Container layout for EQ & related wrapper */
    private LinearLayout eqWrapper;
    
    /**
     * Show the music player interface
     */
    private void showPlayer()
    {
        if (!showingPlayer)
        {
            playerFlipper.setInAnimation(aRightIn);
            playerFlipper.setOutAnimation(aRightOut);
            playerFlipper.showNext();
            setBackgroundDrawable(ThemeManager.getProMediaPlayerButtonBackground());
            showingPlayer = true;
            showingRecent = false;
        }
    }
    
    /**
     * Stop streaming via this class
     */
    public void stopStreaming()
    {
        // Does nothing when no service is available; otherwise destroy(true) is called on the
        // shared service.
        if (updateMediaStreamer())
        {
            mediaPlayerService.destroy(true);
        }
    }
    
    /**
     * Prepare and show the PlayerLayout
     */
    public void attach()
    {
        // The view is always made visible, but the observer is registered and the player state
        // synced only when the player is included. In airplane mode the player is instead paused
        // and hidden through handleAirplaneModeChanged.
        setVisibility(View.VISIBLE);
        if (isMusicAvailable)
        {
            MediaPlayerService.registerObserver(this);
            
            boolean isAirplaneMode = Settings.System.getInt(context.getContentResolver(),
                  Settings.System.AIRPLANE_MODE_ON, 0) != 0;
            if (isAirplaneMode)
                handleAirplaneModeChanged(isAirplaneMode);
            else
                manageState();
        }
    }
    
    /**
     * Show the PlayerLayout in a paused state
     */
    private void attachInPausedState()
    {
        // Used when airplane mode turns off. It shows the current title with paused controls
        // rather than resuming playback.
        if (isMusicAvailable)
        {
            setVisibility(View.VISIBLE);
            MediaPlayerService.registerObserver(this);
            updateSongTitle(false);
            makeControlsForPausedState();
        }
    }
    
    /**
     * Make a network call for updates
     */
    private void getUpdates()
    {
        String url = confMan.getUpdatesUrl();
        // This view is passed as the listener, so results arrive in onDataReady and failures in
        // onDataError.
        DataAccess.getInstance().getData(url, false, AppSections.UPDATES, this);
    }
    
    // Control methods
    
    /**
     * Start streaming functions
     */
    private void startStreaming()
    {
        if (updateMediaStreamer())
        {
            mediaPlayerService.startStreaming();
        }
    }
    
    /**
     * Update song title
     */
    private void updateSongTitle(boolean clear)
    {
        try
        {
            songTitle.setTextSize(12.0f);
            // Passing true, or having no service, blanks the title; otherwise it is read from the
            // current playing item. Any exception, including one from a missing item, is logged
            // instead of thrown, and the previous text stays.
            if (!clear && updateMediaStreamer())
                songTitle.setText(mediaPlayerService.getCurrentPlayingItem().getValue("title"));
            else
                songTitle.setText("");
        }
        catch (Exception e)
        {
            Logger.loge(TAG, e.toString());
        }
    }
    
    /**
     * Translate view to a loading state
     */
    private void makeControlsForLoadingState()
    {
        // Across these three methods, the play button and the loading container are never both
        // made visible: loading shows only the container, and paused or playing shows only the
        // button.
        playButton.setVisibility(INVISIBLE);
        loadingContainer.setVisibility(VISIBLE);
    }
    
    /**
     * Translate view to a paused state
     */
    private void makeControlsForPausedState()
    {
        loadingContainer.setVisibility(INVISIBLE);
        playButton.setVisibility(VISIBLE);
        playButton.setImageResource(R.drawable.mp_playicon2);
        // A still equalizer frame replaces the animated background, which also stops the visible
        // animation.
        equalizer.setBackgroundResource(R.drawable.mp_eq1_2);
    }
    
    /**
     * Translate view to a playing state and start the equalizer animation
     */
    private void makeControlsForPlayingState()
    {
        loadingContainer.setVisibility(INVISIBLE);
        playButton.setVisibility(VISIBLE);
        playButton.setImageResource(R.drawable.mp_pauseicon2);
        // The background is reset to the animation and the AnimationDrawable is fetched again,
        // because the paused state replaced the background and the old eqAnimation no longer
        // belongs to the view.
        equalizer.setBackgroundResource(R.anim.equalizer2);
        eqAnimation = (AnimationDrawable) equalizer.getBackground();
        eqAnimation.start();
    }
    
    /**
     * Manage various states
     */
    private void manageState()
    {
        // Without music, the view falls back to the updates panel. With a service, playing shows
        // the title and playing controls, and paused shows the title and paused controls. Any
        // other non-playing state shows loading controls and starts streaming; the state callbacks
        // then update the view. With no service nothing changes.
        if (isMusicAvailable)
        {
            if (updateMediaStreamer())
            {
                if (!mediaPlayerService.isPlaying())
                {
                    if (mediaPlayerService.getPlayerState() == MediaPlayerStates.PAUSED)
                    {
                        updateSongTitle(false);
                        makeControlsForPausedState();
                    }
                    else
                    {
                        makeControlsForLoadingState();
                        
                        if (mediaPlayerService.getPlayerState() != MediaPlayerStates.PAUSED)
                            startStreaming();
                        else
                        {
                            updateSongTitle(false);
                            makeControlsForPausedState();
                        }
                    }
                }
                else
                {
                    updateSongTitle(false);
                    makeControlsForPlayingState();
                }
            }
        }
        else
        {
            showRecent();
        }
    }
    
    @Override
    public void handleAirplaneModeChanged(boolean isAirplaneMode)
    {
        // Ignored when the player is not included. Turning airplane mode on pauses the shared
        // service and hides the view, but only if a service exists. Turning it off shows the view
        // in a paused state without resuming.
        if (isMusicAvailable)
        {
            if (isAirplaneMode)
            {
                if (updateMediaStreamer())
                {
                    mediaPlayerService.pause();
                    setVisibility(GONE);
                }
            }
            else
            {
                setVisibility(VISIBLE);
                attachInPausedState();
            }
        }
    }
    
    @Override
    public void handleProgressChanged() {}
    
    @Override
    public void handleProgressChanged(int progress) {}
    
    @Override
    public void handleProgressChanged(int progressState, String currentString)
    {
        // Each progress update that carries a position string re-syncs the controls through
        // manageState.
        manageState();
    }
    
    @Override
    public void handleStateChanged() {}
    
    @Override
    public void handleStateChanged(MediaPlayerStates state)
    {
        // LOADING, COMPLETED and DESTROYED blank the title, while PLAYING, PAUSED and IDLE read it
        // from the current item. IDLE shows the same controls as PAUSED, and COMPLETED and
        // DESTROYED leave the controls as they were.
        switch (state)
        {
            case PLAYING:
                updateSongTitle(false);
                makeControlsForPlayingState();
                break;

            case LOADING:
                updateSongTitle(true);
                makeControlsForLoadingState();
                break;

            case PAUSED:
                updateSongTitle(false);
                makeControlsForPausedState();
                break;

            case COMPLETED:
                updateSongTitle(true);
                break;

            case DESTROYED:
                updateSongTitle(true);
                break;

            case IDLE:
                updateSongTitle(false);
                makeControlsForPausedState();
                break;
        }
    }
    
    /**
     * Get the next update
     */
    private String getNextUpdateItem()
    {
        // Wraps the index before reading, so with three updates successive calls return items 0,
        // 1, 2, 0 and so on. With an empty list, updates.get(0) throws IndexOutOfBoundsException,
        // which the caller in AnimationImpl catches and logs.
        if (counter >= updatesCount)
            counter = 0;
        
        String title = updates.get(counter);
        
        counter++;
        
        return title;
    }
    
    private class AnimationImpl extends AnimationAdapter
    {
        @Override
        public void onAnimationStart(Animation animation)
        {
            try
            {
                // Only the ticker's out animation is handled; the same listener does nothing for
                // the side slides or the push-up in animation. The flipper's current view is cast
                // to TextView, so a ticker child of another type fails the cast and the error is
                // logged.
                if (animation == aPushUpOut)
                {
                    TextView textView = (TextView) recentFlipper.getCurrentView();
                    textView.setTextSize(12.0f);
                    textView.setText(getNextUpdateItem());
                }
            }
            catch (Exception e)
            {
                Logger.logd(TAG, e.toString());
            }
        }
    } 
    
    /**
     * Unregister from the media player service
     */
    public void cleanup()
    {
        // Undoes the registration made by attach() or attachInPausedState.
        MediaPlayerService.unRegisterObserver(this);
    }

    @Override
    public void onDataReady(final Object data)
    {
        // The cast requires DataAccess to deliver an UpdatesModel; any other type throws
        // ClassCastException here. The list and its cached size are replaced before posting, so
        // the ticker reads the new titles.
        UpdatesModel updatesModel = (UpdatesModel) data;
        updates = updatesModel.getUpdates();
        updatesCount = updates.size();
        // The view work is posted to the handler, which was created on the thread that constructed
        // this view, so it runs on that thread's looper.
        handler.post(updatesReady);
    }
    
    /**
     * These overloads are no-ops; only the single-argument onDataReady handles results.
     */
    public void onDataReady(Object data, String requestPath) {}

    @Override
    public void onDataError(Exception e)
    {
        Logger.loge(TAG, e.toString());
    }

    public void onDataError(Exception e, String requestPath)
    {
        Logger.loge(TAG, e.toString());
    }
    
    public void onDataError(Exception e, String requestPath, Object callbacks) {}

    public void onDataReady(Object data, String requestPath, Object callbacks) {}
    
    private Runnable updatesReady = new Runnable()
    {
        @Override
        public void run()
        {
            // Starts the five-second ticker, then waits another 5000 ms before removing the
            // loading indicator and, when music is off at startup, flipping to the updates panel.
            recentFlipper.startFlipping();
            handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    recentLoading.setVisibility(GONE);
                    if (noStartupMusic)
                        showRecent();
                }
            }, 5000);
        }
    };
}
