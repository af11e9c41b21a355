/*
 * Keeps a home-screen app widget in step with the media player and a recent-activity feed.
 * onCreate runs firstTimeSetup, which builds one shared RemoteViews and points each button at a
 * PendingIntent that restarts this service with an action string; onStartCommand dispatches on
 * that string. It uses a feed-only layout when the configuration has no MUSIC section, and a
 * player layout otherwise. Feed data comes back from DataAccess into onDataReady, which caches it
 * and rebuilds up to eight rows for the official or user tab. Player changes arrive through the
 * MediaPlayerObserver callbacks, which swap play, pause and progress views. Every change edits
 * remoteViews and is pushed through updateAppWidget, and several static fields keep their values
 * across service instances.
 */
package com.zalralor.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.IBinder;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.RemoteViews;

import com.actionbarsherlock.R;
import com.zalralor.app_553.Main;
import com.zalralor.app_553.RecentActivity;
import com.zalralor.cache.DataAccess;
import com.zalralor.cache.ImageAccess;
import com.zalralor.constants.AppSections;
import com.zalralor.constants.IntentExtras;
import com.zalralor.constants.MediaPlayerStates;
import com.zalralor.events.OnDataReadyListener;
import com.zalralor.framework.AbstractService;
import com.zalralor.helpers.AppContext;
import com.zalralor.helpers.ConfigurationManager;
import com.zalralor.helpers.FileSystemAccessor;
import com.zalralor.helpers.Logger;
import com.zalralor.helpers.StringHelper;
import com.zalralor.helpers.Utils;
import com.zalralor.models.DataRow;
import com.zalralor.models.RecentActivityModel;
import com.zalralor.streaming.MediaPlayerObserver;
import com.zalralor.streaming.MediaPlayerService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * Player callbacks and feed callbacks both edit the same remoteViews, so whichever pushes last
 * decides what the widget shows.
 */
public class MoroWidgetUpdateService extends AbstractService implements MediaPlayerObserver, OnDataReadyListener {

	public final static String TAG = MoroWidgetUpdateService.class.getName();

	/**
	 * Static and replaced on each updateMediaStreamer call, so it can be null until the provider
	 * supplies a player; onDestroy clears it.
	 */
	private static MediaPlayerService mediaPlayerService = null;
	/**
	 * Starts at LOADING, so the first different state passed to handleStateChanged is applied; a
	 * repeat of the current state is ignored there.
	 */
	private MediaPlayerStates currState = MediaPlayerStates.LOADING;
	private ComponentName thisWidget;
	private RemoteViews remoteViews;
	/**
	 * Read from the configuration once, then reused by every later feed request, even from a new
	 * service instance.
	 */
	private static String feedUrl = null;
	/**
	 * A shared busy counter: stopLoading lowers it but not below zero, and onStartCommand ignores
	 * button actions while it is above 2.
	 */
	private static byte servicesLoading = 0;
	/**
	 * Set in firstTimeSetup from the configuration; when true, the feed-only layout is used and
	 * onDataReady skips the player sync.
	 */
	private static boolean noMusic = false;
	private RecentActivityModel activityDataModel;
	/**
	 * Static, and written only by the loadOfficialActivity and loadUserActivity runnables just
	 * before they rebuild the rows.
	 */
	private static boolean officialActivitySelected = false; // toggles the official and user activity

	/**
	 * onDestroy removes this from the handler queue.
	 */
	private Runnable activityUpdater;
	

	/**
	 * Each PendingIntent aimed at this service carries one of these actions, which is how
	 * onStartCommand tells the buttons apart.
	 */
	private static final String ACTION_PLAY = "com.zalralor.app_553.ACTION_PLAY";
	private static final String ACTION_NEXT = "com.zalralor.app_553.ACTION_NEXT";
	private static final String ACTION_PREV = "com.zalralor.app_553.ACTION_PREV";
	private static final String ACTION_REFRESH = "com.zalralor.app_553.ACTION_REFRESH";
	private static final String ACTION_OFFICIALACTIVITY = "com.zalralor.app_553.ACTION_OFFICIALACTIVITY";
	private static final String ACTION_USERACTIVITY = "com.zalralor.app_553.ACTION_USERACTIVITY";

		@Override
		public void onCreate() {
			super.onCreate();
			
			// Builds the widget only once for this instance; later rebuilds come through
			// onStartCommand's fallback branch.
			if( remoteViews == null && thisWidget == null ) {
				thisWidget = new ComponentName(this, MoroWidgetProvider.class);
				firstTimeSetup();
			}
		}
		
		/**
		 * Asks the provider for the player on every call rather than trusting the cached field; a
		 * false result makes callers skip all player work.
		 */
		private boolean updateMediaStreamer() {
			mediaPlayerService = MoroWidgetProvider.getMediaStreamer(getApplicationContext());
			return  mediaPlayerService != null;
			
		}
		
		
		@Override
		public int onStartCommand(Intent intent, int flags, int startId) {
			super.onStartCommand(intent, flags, startId);
			
			// A sticky restart can deliver a null intent, in which case nothing is done.
			if(intent != null) {
				
				String action = intent.getAction();
	
				if(ACTION_PLAY.equals(action)) {
	
					// Each button action is dropped, not queued, while the busy counter exceeds 2.
					if( servicesLoading <= 2 )
						playButton();
					
				} else if(ACTION_NEXT.equals(action)) {
					
					if( servicesLoading <= 2 )
						nextButton();
					
				} else if(ACTION_PREV.equals(action)) {
	
					if( servicesLoading <= 2 )
						prevButton();
					
				} else if(ACTION_REFRESH.equals(action)) {
					
					// Shows a single loading row straight away; the real rows replace it when the
					// feed reaches onDataReady or onDataError.
					if( servicesLoading <= 2 ) {
						loadingRecentActivity(true);
						getRecentActivity();
					}
					
				} else if(ACTION_OFFICIALACTIVITY.equals(action)) {
					
					if( servicesLoading <= 2 )
						officialActivityButton();
					
				} else if(ACTION_USERACTIVITY.equals(action)) {
					
					if( servicesLoading <= 2 )
						userActivityButton();					
					
				} else {
					
					// Any other action, or no action at all, rebuilds the whole widget and
					// requests the feed again.
					firstTimeSetup();
					
				}
			}
			
			// Asks the system to recreate the service if it is killed, which is why a null intent
			// is handled above.
			return START_STICKY;
		}
		
		
		/**
		 * Floors the counter at zero so repeated calls cannot wrap the byte below zero.
		 */
		private void stopLoading() {
			if( servicesLoading != 0 )
				servicesLoading--;
		}
		
		
		@Override
		public void onDestroy() {
			super.onDestroy();
			// Clears pending work and detaches from the player so its callbacks no longer touch
			// this destroyed instance.
			handler.removeCallbacks(activityUpdater);
			mediaPlayerService = null;
			MediaPlayerService.unRegisterObserver(this);
		}
		
		
		
		private void firstTimeSetup() {

			// The configuration is loaded lazily, and AppContext is set before
			// ConfigurationManager is asked for it.
			if( confMan == null ) {
				AppContext.set(getApplicationContext());
				confMan = ConfigurationManager.getConfig(getApplicationContext());
			}
			
			// Stores and tests the flag in one step, so noMusic always matches the layout chosen
			// below.
			if( noMusic = !confMan.hasSection(AppSections.MUSIC) ) {

				// The feed-only layout has no track info, so its artist_name view shows the app
				// name instead.
				remoteViews = new RemoteViews(context.getPackageName(), R.layout.morowidget_feedonly_provider);
				remoteViews.setTextViewText(R.id.artist_name, getString(R.string.app_name));
				
			} else {
			
				remoteViews = new RemoteViews(context.getPackageName(), R.layout.morowidget_provider);
		
				// Registers for player callbacks before fetching the player, so a change during
				// setup is still reported here.
				MediaPlayerService.registerObserver(this);
				updateMediaStreamer();
				
				// - - - - -
				// add logo
				// - - - - -
				
				Intent homeIntent = new Intent(context, Main.class);
				// FLAG_UPDATE_CURRENT reuses any existing PendingIntent for this intent and
				// refreshes its extras.
				PendingIntent homePendingIntent = PendingIntent.getActivity(context.getApplicationContext(), 
						0 /* no requestCode */, homeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				
				remoteViews.setImageViewResource(R.id.logo, R.drawable.icon);
				remoteViews.setOnClickPendingIntent(R.id.logo, homePendingIntent);
				
				
				
				// - - - - - -
				// update buttons
				// - - - - - -
				
				makeControlsForLoadingState(false);
				
				
				// - - - - - - - - 
				// Create "play" ("pause") button action
				// - - - - - - - -
				
				Intent play = new Intent(this, MoroWidgetUpdateService.class);
				play.setAction(ACTION_PLAY);
				// All service PendingIntents use request code 0; they stay distinct because their
				// actions differ.
				PendingIntent intentPlay = PendingIntent.getService(this, 0, play, 0);
				
				// Play and pause share one intent; playButton decides which to do from the
				// player's isPlaying.
				remoteViews.setOnClickPendingIntent(R.id.play_button, intentPlay);
				remoteViews.setOnClickPendingIntent(R.id.pause_button, intentPlay);		
				
				// - - - - - - - - 
				// Create "prev" button action
				// - - - - - - - -
				
				Intent prev = new Intent(this, MoroWidgetUpdateService.class);
				prev.setAction(ACTION_PREV);
				PendingIntent intentPrev = PendingIntent.getService(this, 0, prev, 0);	
				
				remoteViews.setOnClickPendingIntent(R.id.prev_button, intentPrev);			
				
				// - - - - - - - - 
				// Create "next" button action
				// - - - - - - - -
				
				Intent next = new Intent(this, MoroWidgetUpdateService.class);
				next.setAction(ACTION_NEXT);
				PendingIntent intentNext = PendingIntent.getService(this, 0, next, 0);		
				
				remoteViews.setOnClickPendingIntent(R.id.next_button, intentNext);			
			}
			
			
			// - - - - - - - - 
			// Create official activity button action
			// - - - - - - - -
			
			Intent official = new Intent(this, MoroWidgetUpdateService.class);
			official.setAction(ACTION_OFFICIALACTIVITY);
			PendingIntent intentOfficialActivity = PendingIntent.getService(this, 0, official, 0);		
			
			remoteViews.setOnClickPendingIntent(R.id.official_activity_button, intentOfficialActivity);
			
			SpannableString officialText = new SpannableString(getString(R.string.official) + " "   
					+ getString(R.string.recent_activity));
			// Both tab labels start in normal style; officialActivityButton and userActivityButton
			// make the selected one bold.
			officialText.setSpan(new StyleSpan(Typeface.NORMAL), 0, officialText.length(), 0);
			remoteViews.setTextViewText(R.id.official_activity_button, officialText);
			
			
			// - - - - - - - - 
			// Create user activity button action
			// - - - - - - - -
			
			Intent user = new Intent(this, MoroWidgetUpdateService.class);
			user.setAction(ACTION_USERACTIVITY);
			PendingIntent intentUserActivity = PendingIntent.getService(this, 0, user, 0);		
			
			remoteViews.setOnClickPendingIntent(R.id.user_activity_button, intentUserActivity);
			
			SpannableString userText = new SpannableString(getString(R.string.user) + " "   
					+ getString(R.string.recent_activity));
			userText.setSpan(new StyleSpan(Typeface.NORMAL), 0, userText.length(), 0);
			remoteViews.setTextViewText(R.id.user_activity_button, userText);
			
			
			// - - - - - - - - 
			// Create refresh button action
			// - - - - - - - -
				
			Intent refresh = new Intent(this, MoroWidgetUpdateService.class);
			refresh.setAction(ACTION_REFRESH);
			PendingIntent intentRefresh = PendingIntent.getService(this, 0, refresh, 0);		
			
			remoteViews.setOnClickPendingIntent(R.id.refresh_button, intentRefresh);			
			
			// Selects the user tab by default. Its row build is posted to the handler, so it runs
			// after setup returns.
			userActivityButton();
		
			// Get the recent activity
			getRecentActivity();	
			// Pushes the finished layout, buttons, labels and loading row to the widget.
			updateAppWidget();
		}
		
		
		private void getRecentActivity() {

			// Resolves the feed URL only once, loading the configuration first if onCreate has not
			// done so.
			if( feedUrl == null ) {

				if( confMan == null ) {
					AppContext.set(getApplicationContext());
					confMan = ConfigurationManager.getConfig(getApplicationContext());
				}

				feedUrl = confMan.getRecentActivityUrl();
			}

			// The answer arrives asynchronously through onDataReady or onDataError on this object.
			DataAccess.getInstance().getData(feedUrl, true, AppSections.RECENT_ACTIVITY, this, 60000L );
		}
		
		
		
		
		/**
		 * Rebuilds the activity rows from activityDataModel for the selected tab; refreshView
		 * decides whether the result is pushed at once.
		 */
		private void buildRecentActivityContent(boolean refreshView) {
			
			// Finishing a feed build counts as one finished load for the busy counter.
			stopLoading();
			
			int layoutId = R.layout.morowidget_row;
			
			// Recreate the widget views if they are gone
			if( remoteViews == null ) {

				// Recreates the outer layout with the same choice firstTimeSetup made, so rows
				// always have a wrapper to go into.
				if( noMusic )
					remoteViews = new RemoteViews(context.getPackageName(), R.layout.morowidget_feedonly_provider);
				else
					remoteViews = new RemoteViews(context.getPackageName(), R.layout.morowidget_provider);
			}
			
			// Remove all the views
			remoteViews.removeAllViews(R.id.activity_wrapper);
			
			String error = getString(R.string.error_msg_no_app_data);
			
			String content = "";
			
			String nickname = "";
			
			// With no model yet, the wrapper stays empty after the removal above.
			if( activityDataModel != null ) {

				ArrayList<HashMap<String, Object>> objects;
				
				// The model keeps separate lists under the keys official and users; the static
				// flag decides which one is shown.
				if(officialActivitySelected)
					objects = activityDataModel.getRecentActivity("official");
				else
					objects = activityDataModel.getRecentActivity("users");

				
				String onClickUrl;
				String imageUrl;
				// Counts rows from 1. It caps the list at eight and also serves as each linked
				// row's PendingIntent request code.
				int counter = 1;
				
				for( HashMap<String, Object> obj : objects) {
					
					// When present, associatedContent holds the row's text and link; otherwise the
					// row falls back to summary and a generic click target.
					HashMap<String, Object> associatedContent = (HashMap<String, Object>)obj.get("associatedContent");
					imageUrl = (String)obj.get("@1x");

					final RemoteViews remoteRowViews = new RemoteViews(context.getPackageName(), layoutId);

					if(associatedContent != null) {

						// Comment rows prefer message, then summary. Other rows try detailText,
						// then titleText, then summary, moving on each time a value is empty.
						if( ((String)obj.get("type")).equals("comment") ) {

							if( Utils.isEmpty( (content = (String) associatedContent.get("message"))) )
								// alt option
								content = (String) obj.get("summary");

						} else {
								
							if( Utils.isEmpty( (content = (String) associatedContent.get("detailText"))) )
								// alt option
								content = (String) associatedContent.get("titleText");
			
							if( Utils.isEmpty(content) )
								// alt option
								content = (String) obj.get("summary");
						}
	
					} else {
						
						content = (String) obj.get("summary");
					}
					
					
					// Text is set even if every fallback came back empty or null.
					remoteRowViews.setTextViewText(R.id.activity_content, content);
					remoteRowViews.setTextColor(R.id.activity_content, 0xFFFFFFFF);
					
					HashMap<String, Object> creator = (HashMap<String, Object>)obj.get("creator");
					// Reset for each row so that a row without a creator cannot show the previous
					// row's name.
					nickname = "";
					if( creator != null )
						nickname = (String)creator.get("name");
					
					// The nickname view is made visible only when there is a name; otherwise it
					// keeps the visibility set in the row layout.
					if(!Utils.isEmpty(nickname)) {
						remoteRowViews.setTextViewText(R.id.nickname, nickname);
						remoteRowViews.setTextColor(R.id.nickname, 0xFFFFFFFF);
						remoteRowViews.setViewVisibility(R.id.nickname, View.VISIBLE);							
					}

					if(!Utils.isEmpty(imageUrl)) {
						// The bitmap is handed to the ImageView through a reflective
						// setImageBitmap call on the RemoteViews.
						Bitmap bm = ImageAccess.getInstance().getImage(imageUrl, context);
						remoteRowViews.setBitmap(R.id.activity_icon, "setImageBitmap", bm);
					}
					

					// set up click action
					Intent intent;
					if(associatedContent != null) {

						// launchActivity turns the link into an intent for a specific screen, or
						// falls back to RecentActivity.
						onClickUrl = (String) associatedContent.get("link");
						intent = launchActivity(onClickUrl);
			
						// attach the intent to the row; the request code keeps each row's extras apart
						PendingIntent activityIntent = PendingIntent.getActivity(context, counter, intent, PendingIntent.FLAG_UPDATE_CURRENT);	
						// Both the text and the icon open the same target.
						remoteRowViews.setOnClickPendingIntent(R.id.activity_content, activityIntent);
						remoteRowViews.setOnClickPendingIntent(R.id.activity_icon, activityIntent);
						
					} else {
						
						// Rows without associated content open the RecentActivity screen and share
						// request code 0.
						intent = new Intent(context, RecentActivity.class);
						
						
						// attach the intent to the row
						PendingIntent activityIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);	
						remoteRowViews.setOnClickPendingIntent(R.id.activity_content, activityIntent);
						remoteRowViews.setOnClickPendingIntent(R.id.activity_icon, activityIntent);
					}
					
					
					remoteViews.addView(R.id.activity_wrapper, remoteRowViews);
					
					// Post-increment compares first: after the eighth row, counter is 8, so the
					// loop stops with at most eight rows.
					if(counter++ == 8)
						break;
				}
			}
			
			// Callers that will push the widget themselves pass false to avoid a second update.
			if( refreshView )
				updateAppWidget();
			
		}

		
		private void updateAppWidget() {
			
			try {
				// Push failures are only logged, so the service keeps running with its local views
				// intact.
				AppWidgetManager.getInstance(getApplicationContext()).updateAppWidget(thisWidget, remoteViews);
					
			} catch(Exception e) {
				Logger.loge(TAG, e.toString());
			}

		}
		
		
		
		/**
		 * Replaces all rows with one loading row; remoteViews must already exist.
		 */
		private void loadingRecentActivity(boolean refreshView) {
			remoteViews.removeAllViews(R.id.activity_wrapper);
			RemoteViews remoteRowViews = new RemoteViews(context.getPackageName(), R.layout.morowidget_row);
			remoteRowViews.setTextViewText(R.id.activity_content, getString(R.string.loading));
			remoteViews.addView(R.id.activity_wrapper, remoteRowViews);
			
			if( refreshView )
				updateAppWidget();
		}
		

		
		@Override
		public IBinder onBind(Intent intent) {
			// Start-only service; binding is not supported.
			return null;
		}

	
	
	@Override
	public void onDataReady(Object data) {
		
		// The callback payload is expected to be a RecentActivityModel; a non-null model is also
		// written to a file cache under recent_activity.
		activityDataModel = (RecentActivityModel) data;
		
		// cache it
		if(activityDataModel != null ) 
			FileSystemAccessor.getInstance().putObjectToFile(context, "recent_activity", activityDataModel);
		
		// Short-circuit order matters: updateMediaStreamer must succeed before isPlaying is
		// called. A loaded player that is not playing gets the paused controls and track info.
		if( !noMusic && (updateMediaStreamer() && !mediaPlayerService.isPlaying()) ) {

			handleStateChanged(MediaPlayerStates.PAUSED);
			// This only moves the widget to PLAYING if the player is actually playing, so here it
			// normally has no effect.
			handleProgressChanged(mediaPlayerService.getProgress(), mediaPlayerService.getElapsedTime());
		}
		
		// Builds the rows and pushes the widget, which also carries any player changes made just
		// above.
		buildRecentActivityContent(true);
	}
	
	
	@Override
	public void onDataError(Exception e, String type) {
		Logger.loge(TAG, e.toString());
		remoteViews.removeAllViews(R.id.activity_wrapper);
		RemoteViews remoteRowViews = new RemoteViews(context.getPackageName(), R.layout.morowidget_row);
		remoteRowViews.setTextViewText(R.id.activity_content, getString(R.string.error_msg_no_app_data));
		remoteViews.addView(R.id.activity_wrapper, remoteRowViews);
		updateAppWidget();
	}


	@Override
	public void onDataError(Exception e) {
		Logger.loge(TAG, e.toString());
	}

	/**
	 * Nothing happens if the player is missing or in airplane mode; otherwise the button toggles
	 * between pause and play.
	 */
	private void playButton() {
		if(updateMediaStreamer() && !mediaPlayerService.getAirplaneMode() ) {
			
			if (mediaPlayerService.isPlaying()) {
				pause();
				
			} else {
				play();
			}
		}
	}
	
	private void prevButton() {
		if(updateMediaStreamer() && !mediaPlayerService.getAirplaneMode() ) {
			// Blanks the track info and shows the spinner before asking the player to skip; the
			// player callbacks later restore the controls.
			makeControlsForLoadingState(true);
			mediaPlayerService.playPrevItem();				
		}
	}
	
	private void nextButton() {
		if( updateMediaStreamer() && !mediaPlayerService.getAirplaneMode() ) {
			makeControlsForLoadingState(true);
			mediaPlayerService.playNextItem();				
		}
	}
	
	
	/**
	 * Shows the play button and spinner and pushes that at once; the pause call itself is queued
	 * on the handler and runs after this method returns.
	 */
	private void pause() {
		makeControlsForPausedState(false);
		makeLoadingControls(true);
		handler.postDelayed(pauseMediaRunnable, 0);
	}
	
	/**
	 * Mirror of pause: shows the pause button and spinner first, then queues the start or resume.
	 */
	private void play() {
		makeControlsForPlayingState(false);
		makeLoadingControls(true);
		handler.postDelayed(playMediaRunnable, 0);
	}



	/**
	 * With clear set, it empties the three track fields. Otherwise it copies them from the
	 * player's current item, and any exception, such as a missing item, is logged.
	 */
	private void updateTrackInfo(boolean clear, boolean refreshView) {

		try {
			if( clear ) {
				
				remoteViews.setTextViewText(R.id.artist_name, "");
				remoteViews.setTextViewText(R.id.track_title, "");
				remoteViews.setTextViewText(R.id.album_name, "");			
				
				if( refreshView )
					AppWidgetManager.getInstance(getApplicationContext()).updateAppWidget(thisWidget, remoteViews);
				
			} else if(updateMediaStreamer()) {
				
				final DataRow row = mediaPlayerService.getCurrentPlayingItem();
				final String artistName = row.getValue("artist");
				final String trackTitle = row.getValue("title");
				final String albumName = row.getValue("album");


				remoteViews.setTextViewText(R.id.artist_name, artistName);
				remoteViews.setTextViewText(R.id.track_title, trackTitle);		
				remoteViews.setTextViewText(R.id.album_name, albumName);		
				
				if( refreshView )
					updateAppWidget();
			}
		} catch(Exception e) {
			Logger.loge(TAG, e.toString());
		}
	}

	private Runnable playMediaRunnable = new Runnable() {
		
		@Override
		public void run() {
			// A paused player is resumed from where it stopped; in any other state streaming
			// starts afresh.
			if (mediaPlayerService.getPlayerState() == MediaPlayerStates.PAUSED) {
				mediaPlayerService.resume();  
				
			} else {
				mediaPlayerService.startStreaming();
			}
		}
	};
	
	private Runnable pauseMediaRunnable = new Runnable() {
		
		@Override
		public void run() {
			mediaPlayerService.pause();
		}
	};

	
	@Override
	public void handleProgressChanged() {

	}

	@Override
	public void handleProgressChanged(int progress) {
	}

	@Override
	public void handleProgressChanged(int progressState, String elapsedTime) {
		
		// Promotes the widget to PLAYING when progress shows the player is running but the last
		// state handled here was different.
		if( mediaPlayerService.isPlaying() && currState != MediaPlayerStates.PLAYING )
			handleStateChanged( MediaPlayerStates.PLAYING );
		
	}

	@Override
	public void handleStateChanged() {
	}


	@Override
	public void handleStateChanged(MediaPlayerStates state) {
		
		Logger.logd(TAG, "handleStateChanged: "+state);
		
		// Records the new state before acting, so the same state repeated later is ignored.
		if( currState != state ) {
			currState = state;
			switch(state) {
				
			// Fills in track info without pushing, then the paused controls push both changes
			// together.
			case IDLE :
				
				updateTrackInfo(false, false);
				
				makeControlsForPausedState(true);
				
				break;
				
			case PAUSED :
				
				makeControlsForPausedState(false);
				updateTrackInfo(false, true);
				
				break;
				
			// DESTROYED changes nothing but is still recorded as the current state.
			case DESTROYED :
				break;
			// No break here: COMPLETED lowers the busy counter, refreshes track info, then falls
			// into LOADING's break.
			case COMPLETED : 

				stopLoading();
				
				updateTrackInfo(false, true);
	
			case LOADING : 
				
				break;
			case PLAYING :
				
				makeControlsForPlayingState(false);
				updateTrackInfo(false, true);
				
				break;

			// Any state not listed above shows the playing controls and pushes them.
			default :
				makeControlsForPlayingState(true);
				break;
			}
		}


	}

	
	/**
	 * Bolds and colours the official label with 0xFFFFFFFF and dims the user label with
	 * 0xBDBDBDBD. It shows a loading row and pushes, then queues the rebuild for the official
	 * list.
	 */
	private void officialActivityButton() {
		
		SpannableString officialText = new SpannableString(getString(R.string.official) + " "   
				+ getString(R.string.recent_activity));
		officialText.setSpan(new StyleSpan(Typeface.BOLD), 0, officialText.length(), 0);
		
		SpannableString userText = new SpannableString(getString(R.string.user) + " "   
				+ getString(R.string.recent_activity));
		userText.setSpan(new StyleSpan(Typeface.NORMAL), 0, userText.length(), 0);

		remoteViews.setTextViewText(R.id.user_activity_button, userText);
		remoteViews.setTextViewText(R.id.official_activity_button, officialText);		

		remoteViews.setInt(R.id.official_activity_button, "setTextColor", 0xFFFFFFFF);
		remoteViews.setInt(R.id.user_activity_button, "setTextColor", 0xBDBDBDBD);
		
		loadingRecentActivity(false);
		updateAppWidget();
		handler.postDelayed(loadOfficialActivity, 0);
	}
	
	
	/**
	 * Mirror of officialActivityButton: the user label is bold and bright, the official label
	 * normal and dim, and the user-list rebuild is queued.
	 */
	private void userActivityButton() {
		
		SpannableString officialText = new SpannableString(getString(R.string.official) + " "   
				+ getString(R.string.recent_activity));
		officialText.setSpan(new StyleSpan(Typeface.NORMAL), 0, officialText.length(), 0);
		
		SpannableString userText = new SpannableString(getString(R.string.user) + " "   
				+ getString(R.string.recent_activity));
		userText.setSpan(new StyleSpan(Typeface.BOLD), 0, userText.length(), 0);		
		
		remoteViews.setTextViewText(R.id.user_activity_button, userText);
		remoteViews.setTextViewText(R.id.official_activity_button, officialText);		

		remoteViews.setInt(R.id.official_activity_button, "setTextColor", 0xBDBDBDBD);
		remoteViews.setInt(R.id.user_activity_button, "setTextColor", 0xFFFFFFFF);
		
		loadingRecentActivity(false);
		updateAppWidget();
		handler.postDelayed(loadUserActivity, 0);
	}
	
	
	/**
	 * Sets the shared tab flag first so buildRecentActivityContent reads the official list.
	 */
	private Runnable loadOfficialActivity = new Runnable() {
		
		@Override
		public void run() {
			officialActivitySelected = true;
			buildRecentActivityContent(true);
		}
	};

	private Runnable loadUserActivity = new Runnable() {
		
		@Override
		public void run() {
			// Same as loadOfficialActivity but selects the users list.
			officialActivitySelected = false;
			buildRecentActivityContent(true);
		}
	};

	
	/**
	 * Shows the progress container; the playing and paused control methods hide it again.
	 */
	private void makeLoadingControls(boolean refreshView) {
		Logger.logd(TAG, "makeLoadingControls()");
		
		remoteViews.setViewVisibility(R.id.progress_container, View.VISIBLE);
		
		if( refreshView )
			updateAppWidget();
	}
	
	
	private void makeControlsForPlayingState(boolean refreshView) {
		Logger.logd(TAG, "makeControlsForPlayingState()");
		
		// Reaching a settled control state counts as one finished load.
		stopLoading();
		
		remoteViews.setViewVisibility(R.id.progress_container, View.GONE);		
		remoteViews.setViewVisibility(R.id.play_button, View.GONE);
		remoteViews.setViewVisibility(R.id.pause_button, View.VISIBLE);
		
		if( refreshView )
			updateAppWidget();

	}
	
	
	private void makeControlsForPausedState(boolean refreshView) {
		
		Logger.logd(TAG, "makeControlsForPausedState()");
		
		stopLoading();
		
		
		remoteViews.setViewVisibility(R.id.progress_container, View.GONE);	
		remoteViews.setViewVisibility(R.id.play_button, View.VISIBLE);
		remoteViews.setViewVisibility(R.id.pause_button, View.GONE);
		
		if( refreshView )
			updateAppWidget();
	}
	
	
	/**
	 * Clears artist and album and puts the loading text in the title slot, then shows the spinner.
	 */
	private void makeControlsForLoadingState(boolean refreshView) {
		Logger.logd(TAG, "makeControlsForLoadingState()");
		
		remoteViews.setTextViewText(R.id.artist_name, "");
		remoteViews.setTextViewText(R.id.album_name, "");
		remoteViews.setTextViewText(R.id.track_title, getString(R.string.loading));

		makeLoadingControls(false);

		if( refreshView )
			updateAppWidget();
	}
	
	
	@Override
	public void handleAirplaneModeChanged(boolean airplaneMode) {
		// Whatever the new airplaneMode value, this only pauses, and only when the last state
		// handled here was PLAYING.
		if (updateMediaStreamer() && currState == MediaPlayerStates.PLAYING) {
			pause();
		}
	}
	
	
	private Intent launchActivity(String url) {

		Hashtable<String, String> controllerToSection = confMan.getControllerToSectionMap();

		String section = "", id = null;
		Intent intent = new Intent( context, RecentActivity.class );

		try {

			if ( url.contains("moro://") ) {

				url = url.substring(7);  // removes moro://
				url = StringHelper.removeSpaces(url);
				String[] items = StringHelper.explode(url, "\\?");
				section = items[0];

				// A detail controller is mapped to its activity name. Example: with id=42 as the
				// second part, splitting at = gives the guid 42.
				if ( ConfigurationManager.detailControllersToActivities.containsKey(section) ) {

					section = ConfigurationManager.detailControllersToActivities.get(section);

					if ( items.length > 1 && !Utils.isEmpty(items[1]) ) {
						items = StringHelper.explode(items[1], "=");
						if( items.length > 1 )
							id = items[1];
					}

				} else {

					// An unmapped controller leaves section null; the exception from contains is
					// caught by the outer handler and the default intent is returned.
					section = controllerToSection.get(section);

					// any categories section opens the shared categories activity
					if( section.contains(AppSections.CATEGORIES) ) {
						section = AppSections.CATEGORIES;
					}

				}

				if( !Utils.isEmpty(section) ) {

					try {
						// The target class is named as the app package plus . plus section. If it
						// cannot be loaded, the error is logged and the default intent is kept.
						String clsPath = StringHelper.build( context.getPackageName(), ".", section );

						Class<?> cls = Class.forName(clsPath);

						intent = new Intent( context, cls );
						// A new task is requested because the launch comes through a PendingIntent
						// from the widget, not from an activity.
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

						// The guid extra is added only when an id was parsed from the query.
						if( !Utils.isEmpty(id ) )
							intent.putExtra(IntentExtras.get("guid"), id);

					} catch( Exception e ) {
						Logger.loge(TAG, "Error starting activity " + e.toString() + " " + e.toString() );
					}
				}
			}
		} catch (Exception e) {
			Logger.loge(TAG, "Error starting activity " + e.toString());
		}

		// Returns the RecentActivity intent when the link lacks the scheme or any step fails.
		return intent;
	}
}
