/*
 * Runs the common startup of the home screens: it reads configuration, may build a banner ad, adds
 * a one-shot location listener and requests the home gallery data. When the gallery data arrives
 * it caches the first image, may schedule an action modal, and builds the home strategy that
 * configuration chooses. The startup prompts run as a chain of Runnables on the handler, starting
 * at the protected checkForBatchDownload: offline download first, then push registration, then the
 * mailing list. Each dialog button posts the next step. The media player service binding, the ad
 * view and the ad listener live in static fields that the static getters hand out. onDestroy tears
 * these down again.
 */
package com.zalralor.app_553.home;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.ads.AdListener;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.google.android.c2dm.C2DMessaging;
import com.zalralor.app_553.C2DMConfig;
import com.zalralor.app_553.MailingList;
import com.zalralor.app_553.R;
import com.zalralor.batchdownload.BatchDownloadManager;
import com.zalralor.cache.DataAccess;
import com.zalralor.cache.ImageAccess;
import com.zalralor.constants.AppSections;
import com.zalralor.constants.MediaPlayerStates;
import com.zalralor.dialogs.ActionModalDialog;
import com.zalralor.events.AdListenerAdapter;
import com.zalralor.events.OnDataReadyAdapter;
import com.zalralor.factory.ThreadFactory;
import com.zalralor.framework.AbstractFragmentActivity;
import com.zalralor.helpers.HttpClient;
import com.zalralor.helpers.LocationAdapter;
import com.zalralor.helpers.LocationHelper;
import com.zalralor.helpers.LockedContentManager;
import com.zalralor.helpers.Logger;
import com.zalralor.helpers.PreferenceManager;
import com.zalralor.helpers.StringHelper;
import com.zalralor.helpers.Utils;
import com.zalralor.helpers.Versions;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.models.DataRow;
import com.zalralor.models.HomePhotosModel;
import com.zalralor.session.SessionTracker;
import com.zalralor.streaming.MediaPlayerService;
import com.zalralor.userActions.MoroConnectSensorListener;
import com.zalralor.views.MoroToast;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Abstract superclass for home activities.  Handles several common startup
 * procedures.
 */
public abstract class AbstractHome extends AbstractFragmentActivity {

	public static final String TAG_ABSTRACT_HOME = AbstractHome.class.getName(); 
	
	/**
	 * Dialog ids go to showDialog and are switched on in onCreateDialog, so each id must be
	 * distinct.
	 */
	private static final int DIALOG_MAILING = 0;
	private static final int DIALOG_PUSH = 1;
	private static final int DIALOG_ACTION_MODAL = 2;
	private static final int DIALOG_PROMPT_FOR_OFFLINE = 3;
	
	/**
	 * Delay in milliseconds before a dialog button posts the next prompt in the chain.
	 */
	private static final int PROMPT_DELAY = 500;
	
	/**
	 * Static, so getAdView can reach it from anywhere; it is assigned only when initAdmob finds
	 * AdMob configured with a publisher id, and otherwise keeps its earlier value.
	 */
	private static AdView adView;
	private static DummyAdListener adListener = new DummyAdListener();
	/**
	 * Set by the connection callbacks below and cleared in destroyDependants; read through
	 * getMediaStreamer and isMediaStreamerBound.
	 */
	private static MediaPlayerService mediaPlayerService = null;
	private static boolean mediaPlayerServiceBound = false;
	
	protected PreferenceManager prefMan;
	protected NotificationManager noteMan;
	protected ImageView searchButton;
	protected RelativeLayout windowContainer;
	protected boolean regularPromptsFinished = false;
	
	/**
	 * Filled from the gallery data and read when onCreateDialog builds DIALOG_ACTION_MODAL, so it
	 * must be set before processActionModal posts that dialog.
	 */
	private DataRow actionModal;
	/** This abstracts out all the layout and functionality for the home page. **/
	private IHomeStrategy homeStrategy;
	/**
	 * Appended to once in onDataReady and then handed to the strategy constructors as the same
	 * list.
	 */
	private ArrayList<DataRow> homePhotos = new ArrayList<DataRow>();
	
	/**
	 * Created only for the app id checked in onCreate; onResume registers it under the same check,
	 * so for other apps sensorMgr stays null and onPause skips unregistering.
	 */
	private MoroConnectSensorListener sensorListener;
	private SensorManager sensorMgr = null;
	
	private ServiceConnection mediaPlayerServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// This cast only works for the binder that MediaPlayerService returns from its bind.
			MediaPlayerService.MediaStreamerBinder binder = (MediaPlayerService.MediaStreamerBinder) service;
			mediaPlayerService = binder.getService();
			mediaPlayerServiceBound = true;
			// The player bar asked for the startup music in onCreate, before the service was bound.
			if (confMan.isMusicAtStartUp() && mediaPlayerService.getPlayerState() == MediaPlayerStates.IDLE) {
				mediaPlayerService.startStreaming();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			mediaPlayerServiceBound = false;
		}		
	};
	
	/**
	 * Starts or prompts for the offline batch download if the client uses it,
	 * otherwise runs the regular dialog-prompts.
	 */
	protected Runnable checkForBatchDownload = new Runnable() {
		
		@Override
		public void run() {
			// Any kOfflineMode value other than "none", which is also the default when the key is
			// absent, counts as using the batch download.
			boolean clientUsesBatch = confMan.getValue("kOfflineMode", "none").equals("none") ? false : true;
			boolean userAcceptedBatch = prefMan.getBooleanPreference("userAcceptedBatch");
			boolean finishedBatch = prefMan.getBooleanPreference("batchDownloadFinished", false);
			boolean userPromptedBatch = prefMan.getBooleanPreference("userPromptedForBatchDownload", false);
			
			// Example: network up, batch in use and not finished. If the user was never prompted,
			// the dialog shows. If the user was prompted and accepted, the download restarts
			// without a dialog and homePrompts is not run here. If the user was prompted and
			// declined, control falls through to homePrompts.
			if(Utils.isNetworkUp() && clientUsesBatch && !finishedBatch && (!userPromptedBatch || userAcceptedBatch)) {
				
				if(userPromptedBatch && userAcceptedBatch) {
					new BatchDownloadManager().start(AbstractHome.this);
				} else {
					showHomeDialog(DIALOG_PROMPT_FOR_OFFLINE);
				}				
			} else {
				homePrompts.run();
			}
		}
	};
	
	/**
	 * A helper Runnable to show the push and mailing list dialogs.
	 */
	protected Runnable homePrompts = new Runnable() {
		
		@Override
		public void run() {
			// Below Froyo the push step is skipped and the chain goes straight to the mailing list
			// prompt.
			if(Versions.minFroyo()) {
				String registrationId = C2DMessaging.getRegistrationId(context);
				boolean declinedPush = prefMan.getBooleanPreference("declined_push");			
				
				// An empty registration id means the device is not registered. The push dialog is
				// offered unless the user declined before; the dialog's buttons then continue the
				// chain.
				if(Utils.isEmpty(registrationId)) {
					if(!declinedPush) {
						showHomeDialog(DIALOG_PUSH);						
					} else {
						handler.post(mailingListPrompt);
					}
				} else {
					// The device is already registered: it registers again one time. The stored
					// flag keeps this from repeating while it stays set.
					if(!declinedPush && !prefMan.getBooleanPreference("push_updated_33")) {
						registerC2DUser();
						prefMan.setBooleanPreference("push_updated_33", true);
					}
					
					handler.post(mailingListPrompt);
				}
			} else {
				handler.post(mailingListPrompt);
			}
		}
	};
	
	/** A helper Runnable to show the mailing list prompt if need be. */
	private Runnable mailingListPrompt = new Runnable() {

		@Override
		public void run() {
			boolean hasMailingList = confMan.isMailingList();
			boolean alreadyRun = prefMan.getBooleanPreference("is_already_run");
			boolean isNetworkUp = Utils.isNetworkUp();
			
			// All three must hold. createMailingListDialog sets is_already_run when it builds the
			// dialog, so later launches skip this prompt.
			if(hasMailingList && !alreadyRun && isNetworkUp) {
				showHomeDialog(DIALOG_MAILING);
			}			
		}		
	};
	
	/**
	 * Logs the user's location to the backend on a location-change; the
	 * listener is removed afterwards.
	 */
	private LocationAdapter locationListener = new LocationAdapter(getClass().getSimpleName()) {
		
		// Each location change triggers logLocation, which ends by removing this listener, so
		// normally only the first fix gets logged.
		@Override
		public void onLocationChanged(Location location) {
			super.onLocationChanged(location);
			logLocation();			
		}		
	};
	
	/**
	 * Removes the location listener.
	 */
	private Runnable stopListening = new Runnable() {
		
		@Override
		public void run() {
			LocationHelper.removeListener(locationListener);			
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// prefMan must exist before any of the prompt Runnables read preferences.
		this.prefMan = new PreferenceManager();
		this.noteMan = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		
		if("1219".equals(getString(R.string.app_id))) {
			sensorListener = new MoroConnectSensorListener();
		}
		
		// serviceUrl is an inherited field that getHomeGallery reads, so it must be assigned
		// before the call below.
		serviceUrl = confMan.getHomePicturesUrl();
		initAdmob();
		// Removed again by stopListening, either after the first logged location or in
		// destroyDependants.
		LocationHelper.addListener(locationListener);
		getHomeGallery();
	}

	/** Creates the AdView object if necessary **/
	private void initAdmob() {
		DataRow adData = confMan.getAdData();
		String provider = adData.getValue("provider");
		// The provider must be "admob" in any letter case, and a missing or empty provider
		// disables ads.
		boolean adMobOn = (!Utils.isEmpty(provider) && provider.equalsIgnoreCase("admob")) ? true : false;
		String publisherId = adData.getValue("provider_site_identifier");
		
		// The &= folds in the publisher id check. Example: provider "AdMob" with an empty id gives
		// false, so no AdView is created.
		if(adMobOn &= !Utils.isEmpty(publisherId)) {
			adView = new AdView(this, AdSize.BANNER, publisherId);		
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Binding happens only when this preference is set. BIND_AUTO_CREATE starts the service if
		// needed, and the connection callbacks fill the static fields.
		if( prefMan.getBooleanPreference("is_player_include")) {
			Intent sevice = new Intent( this, MediaPlayerService.class );
			bindService(sevice, mediaPlayerServiceConnection, Context.BIND_AUTO_CREATE);
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Gives the menu item with id 1 the share title and icon each time the menu is prepared.
		menu.findItem(1)
			.setTitle(R.string.share_app)
			.setIcon(R.drawable.ic_menu_share);
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	/** One of several primed-and-ready mailing list/push prompts. */
	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		
		// With the deprecated showDialog, this runs only the first time an id is shown and the
		// dialog is then reused, so each builder below runs at most once per activity instance.
		switch(id) {
			case DIALOG_MAILING :
				dialog = createMailingListDialog();
				break;		
				
			case DIALOG_PUSH :
				// Returns null both before Froyo and for the app id that uses the sensor listener.
				if(Versions.minFroyo() && !"1219".equals(getString(R.string.app_id))) {
					dialog = createPushNotificationsDialog();
				} else {
					dialog = null;
				}
				break;
				
			case DIALOG_PROMPT_FOR_OFFLINE :
				dialog = createBatchOfflineDialog();
				break;
				
			case DIALOG_ACTION_MODAL :
				dialog = createActionModalDialog();
				break;
			
			default :
				dialog = null;
				break;
		}
		
		return dialog;
	}
	
	/** Creates the mailing list prompt and marks it as already shown. */
	private Dialog createMailingListDialog() {
		// Set when the dialog is built rather than on a button press, so a "no thanks" or a
		// dismissal also counts as already run.
		prefMan.setBooleanPreference("is_already_run", true);
		String msg = getString(R.string.mailing_list_header);
		String cmsg = confMan.getMailingListCustomMessage();
		
		// A non-empty custom message from configuration replaces the default header text.
		if(!Utils.isEmpty(cmsg)) {
			msg = cmsg;
		}
		
		Dialog dialog = new AlertDialog.Builder(AbstractHome.this)
			.setIcon(R.drawable.icon)
			.setTitle(R.string.mailing_list)
			.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(context, MailingList.class);
					startActivity(intent);			
				}
				
			})
			.setNegativeButton(R.string.no_thanks, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dismissDialog(DIALOG_MAILING);					
				}	
			})
			.setMessage(msg)
			.create();
			
		return dialog;
	}
	
	/** Creates the C2DM push prompt if necessary. */
	private Dialog createPushNotificationsDialog() {
		Dialog dialog = new AlertDialog.Builder(AbstractHome.this)
		.setIcon(R.drawable.icon)
		.setTitle(R.string.push_settings)
		.setMessage(String.format(getString(R.string.push_message), confMan.getBandName()))
		.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Accepting clears the declined flag and registers. Both buttons continue the
				// chain to the mailing list prompt after PROMPT_DELAY.
				prefMan.setBooleanPreference("declined_push", false);
				registerC2DUser();				
				handler.postDelayed(mailingListPrompt, PROMPT_DELAY);
			}
			
		})
		.setNegativeButton(R.string.no_thanks, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				prefMan.setBooleanPreference("declined_push", true);				
				dismissDialog(DIALOG_PUSH);				
				handler.postDelayed(mailingListPrompt, PROMPT_DELAY);
			}	
		})
		.create();
		
		return dialog;
	}
	
	private Dialog createBatchOfflineDialog() {
		Dialog dialog = new AlertDialog.Builder(AbstractHome.this)
			.setIcon(R.drawable.icon)
			.setTitle(R.string.offline_caching)
			.setMessage(R.string.offline_caching_question)
			.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
	
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Both buttons mark the user as prompted, so checkForBatchDownload never asks
					// again. The accepted flag decides whether later launches restart the download
					// silently or skip to homePrompts.
					prefMan.setBooleanPreference("userAcceptedBatch", true);
					prefMan.setBooleanPreference("userPromptedForBatchDownload", true);
					new BatchDownloadManager().start(AbstractHome.this);
					handler.postDelayed(homePrompts, PROMPT_DELAY);
				}
				
			})
			.setNegativeButton(R.string.no_thanks, new DialogInterface.OnClickListener() {
	
				@Override
				public void onClick(DialogInterface dialog, int which) {
					prefMan.setBooleanPreference("userAcceptedBatch", false);
					prefMan.setBooleanPreference("userPromptedForBatchDownload", true);
					dialog.dismiss();					
					handler.postDelayed(homePrompts, PROMPT_DELAY);
				}	
			})
			.create();
		return dialog;
	}
	
	private ActionModalDialog createActionModalDialog() {
		// Reads actionModal when the dialog is first built for this id.
		ActionModalDialog dialog = new ActionModalDialog(this, R.style.MoroActionModalDialogStyle);
		dialog.init(actionModal);
		return dialog;
	}
	
	private void processActionModal() {
		// Shows the action modal three seconds after its image is known to be cached.
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				showHomeDialog(DIALOG_ACTION_MODAL);
							
			}
		}, 3000);
	}
	
	private void getHomeGallery() {
		Logger.logd(TAG_ABSTRACT_HOME, "Retrieving home gallery...");

		// The result arrives in OnGalleryDataReadyListener, which fills homePhotos and triggers
		// initHomeStrategy.
		DataAccess.getInstance().getData(serviceUrl, true,
				AppSections.HOME,
				new OnGalleryDataReadyListener(), 60000L);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		destroyDependants();		
	}

	@SuppressWarnings("unchecked")
	private void destroyDependants() {
		// cancelAll clears this app's notifications. The batch download's notification is also
		// cancelled by its id, which is the hash of BatchDownloadManager.TAG.
		this.noteMan.cancelAll(); // kill any push-messages
		noteMan.cancel(BatchDownloadManager.TAG.hashCode());
		stopListening.run(); // just in case, doesn't hurt!
		ImageAccess.getInstance().clearLivestreamCache(context);
		
		if(homeStrategy != null) {
			((AbstractHomeStrategy)homeStrategy).shutdownBitmapManager();
		}
		
		SessionTracker.get().shutdown();
		
		// Unbinds only when bound, then clears both static fields so the getters stop returning
		// the old service.
		if( mediaPlayerServiceBound ) {
			unbindService( mediaPlayerServiceConnection );
			Logger.logi( TAG_ABSTRACT_HOME, "unbindService()" );
			AbstractHome.mediaPlayerServiceBound = false;
			AbstractHome.mediaPlayerService = null;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if(sensorMgr != null) {
			sensorMgr.unregisterListener(sensorListener);
		}
		
		// Two seconds after pausing, the strategy is recycled only if the activity is still
		// paused. onResume calls resume on it when the activity comes back.
		handler.postDelayed(new Runnable() {	
			@Override
			public void run() {
				if(isPaused && homeStrategy != null) {
					homeStrategy.recycle();
				}
			}
		}, 2000L);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		if("1219".equals(getString(R.string.app_id))) {
			// sensor setup
			if(sensorMgr == null) {
				sensorMgr = (SensorManager) getSystemService(SENSOR_SERVICE);
			}
	
			// registerListener returns false when no accelerometer is available, and the listener
			// is then unregistered.
			boolean accelSupported = sensorMgr.registerListener(
					 sensorListener, 
					 sensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					 SensorManager.SENSOR_DELAY_NORMAL);
			
			if(!accelSupported) {
				sensorMgr.unregisterListener(sensorListener);
			}
		}
		
		// initialized becomes true only after the strategy is built, or when there are no photos,
		// in which case homeStrategy stays null and is skipped.
		if(initialized && homeStrategy != null) {
			homeStrategy.resume();
		}
	}
	
	@Override
	protected String getBackgroundImageUrl() {
		// Returns an empty string when configuration is not loaded yet.
		return (confMan == null) ? "" : confMan.getLauncherBackgroundUrl();
	}
	
	public static MediaPlayerService getMediaStreamer() {
		return mediaPlayerService;
	}
	
	public static boolean isMediaStreamerBound() {
		return mediaPlayerServiceBound;
	}
	
	public static AdView getAdView() {
		return adView;
	}
	
	public static AdListener getAdListener() {
		return adListener;
	}
	
	/**
	 * Collects the home photos once the gallery data is ready, caches the first image,
	 * schedules the action modal if needed and initializes the home strategy.
	 */
	private class OnGalleryDataReadyListener extends OnDataReadyAdapter {
		
		@SuppressWarnings("unchecked")
		@Override
		public void onDataReady(Object data) {			
			HomePhotosModel dataModel = (HomePhotosModel) data;
			ImageAccess images = ImageAccess.getInstance();
			homePhotos.addAll(dataModel.getData());
			
			// With no photos the activity is marked initialized without a strategy, and no action
			// modal is considered.
			if( homePhotos.isEmpty() ) {
				initialized = true;
			} else {
				// Pre-caches the first photo's image if it is not cached yet, with no callback.
				String url = homePhotos.get(0).getValue(R.string.K_IMG);
				
				if(!images.exists(url)) {
					images.put(url, context, false, null);
				}
				
				actionModal = dataModel.getModalDataRow();
				
				// The modal is shown only if the data carries one and its id has not been viewed
				// before.
				if((actionModal != null) && !LockedContentManager.getInstance().hasBeenViewed(actionModal.getValue(R.string.K_ID))) {
					url = actionModal.getValue(R.string.K_ONE_X);
					
					// If the modal image is already cached, the modal is scheduled at once;
					// otherwise it is scheduled from the callback after the image is stored.
					if(images.exists(url)) {
						processActionModal();
					} else {
						images.put(url, context, true, new Runnable() {
							
							@Override
							public void run() {
								processActionModal();						
							}
						});
					}
					
				}
				
				// Strategy setup and the initialized flag are set on the handler rather than
				// inside this data callback.
				handler.post( new Runnable() {			
					@Override
					public void run() {
						initHomeStrategy();
						initialized = true;						
					}
				});
			}
		}
		
		@Override
		public void onDataError(Exception e) {
			Logger.loge(TAG_ABSTRACT_HOME, "ERROR: Home gallery");
		}			
	}
	
	/** Creates and initializes the home strategy (a coverflow, gallery or slideshow) **/
	private void initHomeStrategy() {
		String style = confMan.getValue("kHomeViewStyle", "default");
		
		// The default style, or a single photo, always gives the gallery. Example: "coverflow"
		// with one photo still yields GalleryStrategy.
		if(style.equalsIgnoreCase("default") || (homePhotos.size() == 1)) {
			homeStrategy = new GalleryStrategy(context, this, homePhotos);
		} else {
			// Coverflow needs a tier below 2. "slideshow" is matched case-sensitively, and every
			// other case falls back to the gallery.
			if(style.equalsIgnoreCase("coverflow") && (confMan.getTier() < 2)) {
				homeStrategy = new CoverFlowStrategy(context, this, homePhotos);
			} else if(style.equals("slideshow")) {
				homeStrategy = new SlideShowStrategy(context, this, homePhotos);
			} else {
				homeStrategy = new GalleryStrategy(context, this, homePhotos);
			}
		}
		
		homeStrategy.init();
	}
	
	/** Coverflow gets a black window_container, other styles the themed window background **/
	protected void initWindowContainer() {
		windowContainer = (RelativeLayout) findViewById(R.id.window_container);
		// Coverflow gets a plain black container. Every other style uses the themed window
		// background from ViewBuilder.
		boolean coverflow = confMan.getValue("kHomeViewStyle").equalsIgnoreCase("coverflow");
		
		if(coverflow) {
			windowContainer.setBackgroundColor(Color.BLACK);
		} else {
			ViewBuilder.windowBackground(windowContainer);
		}
	}
	
	/** Enables the tap listener for the global-search button if its' tier and network-state allows **/
	protected void initSearchControls() {
		searchButton = (ImageView) findViewById(R.id.search);
		
		// Tier 0, or no configuration, hides the button. When enabled, a tap while offline shows a
		// toast instead of starting the search.
		if((confMan != null) && (confMan.getTier() > 0)) {
			searchButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(!Utils.isNetworkUp()) {
						MoroToast.makeText(R.string.not_available_offline, Toast.LENGTH_SHORT);
					} else {
						onSearchRequested();
					}
				}
			});
		} else {
			searchButton.setVisibility(View.GONE);
		}
	}
	
	@TargetApi(8) 
	private void registerC2DUser() {
		C2DMessaging.register(context, C2DMConfig.C2DM_SENDER);
	}
		
	/** Shows a Mailing-prompt or C2DM "turn on push notifications?" prompt. */
	private void showHomeDialog(final int dialogId) {
		// showDialog can throw BadTokenException when the window is not ready yet. It is retried
		// once after two seconds, and the retry has no catch.
		try {
			showDialog(dialogId);
		} catch(WindowManager.BadTokenException e) {
			handler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					showDialog(dialogId);					
				}
			}, 2000L);
		}
	}

	private static class DummyAdListener extends AdListenerAdapter {}
	
	/** Posts the most recent user-location to the location logger, then stops listening. **/
	private void logLocation() {
		// The HTTP post runs on its own thread. stopListening is posted back to the handler
		// whether or not a location was found, so the listener is removed in both cases.
		ThreadFactory.newThread(new Runnable() {
			
			@Override
			public void run() {		
				Location location = LocationHelper.getRecentLocation();
				
				if(location != null) {
					String url = confMan.getLocationLoggerUrl();					
		
					ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("device_id", confMan.getDeviceId()));
					params.add(new BasicNameValuePair("latitude", Double.toString(location.getLatitude())));
					params.add(new BasicNameValuePair("longitude", Double.toString(location.getLongitude())));
		
					HttpClient httpClient = HttpClient.getInstance(context);
					Logger.logi(TAG_ABSTRACT_HOME, "Executing log location transation...");
					httpClient.postRequest(url, params);	
				} else {
					Logger.loge(TAG_ABSTRACT_HOME, "No user-location to log on startup!");
				}
				
				handler.post(stopListening); // shut down the listener!
			}	
		}, StringHelper.build(TAG_ABSTRACT_HOME, "->", "logLocation()")).start();
	}
}
