/*
 * Runs the launcher-style home screen. It shows a paged button grid with an optional background, a
 * header image sized from the launcher config, a media player and a call-state listener that
 * pauses streaming during calls. When a CybeRen app id is configured, each resume shows the beacon
 * icon and, if preferences enable it, starts the SDK and its service once. Service messages arrive
 * through handleMessage, where they flash the icon and may auto-engage an activation. Launch and
 * new intents carrying a uuid or beacon code go through handleSNIntent, and onPause and onDestroy
 * send the background-timer message to the service.
 */
package com.zalralor.app_553.home;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zalralor.app_553.R;
import com.zalralor.app_553.cyberen.Application;
import com.zalralor.app_553.cyberen.SNConstants;
import com.zalralor.app_553.cyberen.SNMessageHandler;
import com.zalralor.app_553.cyberen.CybeRen;
import com.zalralor.cache.DataAccess;
import com.zalralor.cache.ImageAccess;
import com.zalralor.constants.MediaPlayerStates;
import com.zalralor.helpers.Logger;
import com.zalralor.helpers.StringHelper;
import com.zalralor.helpers.Utils;
import com.zalralor.launcher.LauncherHorizontalView;
import com.zalralor.models.DataRow;
import com.zalralor.streaming.MediaPlayerService;
import com.zalralor.views.MediaPlayerLayoutPro;
import com.zalralor.views.PageControl;
import com.cyberen.sdk.SonicAPI;
import com.cyberen.sdk.SonicVersion;
import com.cyberen.sdk.db.objects.Activation;
import com.cyberen.sdk.db.objects.Content;

/**
 * Launcher-style home screen with optional header image, media player and CybeRen beacon
 * integration.
 */
public class HomePro extends AbstractHome implements SNMessageHandler {
	public static final String TAG = HomePro.class.getName();
	
	private String cybeRenAppId;
	private boolean hasCybeRen;
	private boolean cybeRenInitialized;
	private DataRow launcherData;
	private MediaPlayerLayoutPro mediaPlayer;
	private boolean mFlashOn;
	private long mFlashStarted;
	
	private ImageView headerImageView;
	private MyPhoneStateListener phoneListener;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); 

		setContentView(R.layout.home_pro);
		
		// launcherData must be read before initHeaderImage and initMediaPlayer, which both read it
		// without a null check.
		launcherData = confMan.getLauncherData();

		// The shared background is skipped only for the coverflow view style, compared ignoring
		// case. A missing value counts as "default".
		if ( ! confMan.getValue("kHomeViewStyle", "default").equalsIgnoreCase("coverflow")) {
			super.initBackground();
		}
		super.initWindowContainer();
		super.initSearchControls();
		initButtonGrid();
		initButtonGridBackground();
		
		initHeaderImage();
		
		initMediaPlayer();
		
		if ( !("1219".equals( getString(R.string.app_id)) )) {
			initTelephonyMgr(); // app 1219 gets no call-state listener
		}
		
		DataAccess.setSuspendTimeoutNotifications(false);
		handler.postDelayed(checkForBatchDownload, 2000); // wait 2 seconds
		
		hideActionBar();
	}


	@Override
	protected void onResume() {
		
		// Runs on every resume before super so the CybeRen icon and state follow the current
		// config and preference.
		cybeRenAppId = confMan.getValue("kCybeRenAppID");
		ImageView snIcon = (ImageView) findViewById(R.id.sonic_logo);
		if (!Utils.isEmpty( cybeRenAppId) ) {
			// show the CybeRen icon
			snIcon.setVisibility(View.VISIBLE);
			snIcon.bringToFront();
			snIcon.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, CybeRen.class);
					startActivity(intent);
				}
			});
			
			hasCybeRen = true;
			
			String snEnabledVal = prefMan.getStringPreference("cybeRenEnabled");
			// Only the exact string "1" enables it. A missing or different value leaves the SDK
			// untouched on this resume.
			boolean isSNEnabled = (!Utils.isEmpty(snEnabledVal) && snEnabledVal.equals("1")) ? true : false;
			if (isSNEnabled) {
				initCybeRen();
			}
			
		} else {
			snIcon.setVisibility(View.GONE);
			hasCybeRen = false;
		}
		
		super.onResume();
		
	}
	

	
	/**
	 * Runs at most once per activity instance, because cybeRenInitialized is only ever set to
	 * true, so later resumes skip the SDK setup and the service messages. The steps run in this
	 * order: initialize the SDK, register this activity as message handler, reload preferences,
	 * bind the service, stop its background timer, start the beacon search, then handle the launch
	 * intent.
	 */
	private void initCybeRen() {
		if (!cybeRenInitialized) {
			// init CybeRen sdk
			SonicAPI.initialize(this, SonicVersion.VERSION_NATIVE_32BIT, null, cybeRenAppId);
			
			((Application)getApplication()).addHandler(this);
			
			prefMan.reloadSNPreferences();
			
			Logger.loge(TAG, "*********************************HOME - BIND SERVICE*********************************");
			((Application)getApplication()).bindCybeRenService(true);
			((Application)getApplication()).sendServiceMessage(Message.obtain(null, SNConstants.MSG_STOP_BACKGROUND_TIMER));
			((Application)getApplication()).sendServiceMessage(Message.obtain(null, SNConstants.MSG_START_SEARCHING_FOR_SONIC_BEACON));
			
			// handle CybeRen intent
			handleSNIntent( getIntent() );
			
			cybeRenInitialized = true;

		}
	}
	
	
	private void initButtonGrid() {
		LauncherHorizontalView launcherView = (LauncherHorizontalView) findViewById(R.id.launcher);
		launcherView.setPageControl((PageControl) findViewById(R.id.page_control));
	}

	
	private void initButtonGridBackground() {
		String gridBgUrl = confMan.getGridBackgroundUrl();
		if  (!Utils.isEmpty(gridBgUrl)) {
			ImageView gridImage = (ImageView) findViewById(R.id.launcher_bg);
			// The image is fetched synchronously during onCreate. A null bitmap leaves the grid
			// background view unchanged.
			Bitmap bg = ImageAccess.getInstance().getImage(gridBgUrl, context);
			if (bg!=null) {
				gridImage.setImageBitmap(bg);
	 			gridImage.setScaleType(ImageView.ScaleType.FIT_XY);
				gridImage.setVisibility(View.VISIBLE);
			}
		}
	}
	
	
	private void initHeaderImage() {
		// we have an image to show ONLY if we have enough space between top and grid container.
		int buttonHeight = Integer.parseInt(launcherData.getValue("button_height"));
		// These three launcher values must be numeric strings, or parseInt throws.
		int buttonMarginY = Integer.parseInt(launcherData.getValue("button_margin_y"));
		int rows = Integer.parseInt(launcherData.getValue("rows"));
		int displayHeight = Utils.getDeviceHeight(context);
		
		// 50 is some extra margin between grid and image
		int headerHeight = displayHeight - ((buttonHeight + buttonMarginY) * rows) - 50;  
		
		String headerUrl =  launcherData.getValue("header_image_small");
		// headerHeight only decides whether the image is shown. For example, a 1280 px display
		// with 150 px buttons, 20 px margins and 3 rows gives 1280 - 170*3 - 50 = 720, which is
		// above zero. The image's own height comes from its aspect ratio below.
		if (!Utils.isEmpty(headerUrl) && headerHeight > 0) {
			Bitmap headerBitmap = ImageAccess.getInstance().getImage(headerUrl, context);
			if (headerBitmap != null) {
				
				RelativeLayout header = new RelativeLayout(context);
				ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				header.setLayoutParams(params);
					
				headerImageView = new ImageView(context);
				headerImageView.setImageBitmap(headerBitmap);
				headerImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				
				int displayWidth = Utils.getDeviceWidth(context);
				// Scales the bitmap to the display width while keeping its ratio. A 640x200 bitmap
				// on a 720 px wide display gets 200*720/640 = 225 px, and the integer division
				// truncates.
				int headerBackgroundHeight = headerBitmap.getHeight() * displayWidth / headerBitmap.getWidth();
				
				params = new ViewGroup.LayoutParams(displayWidth, headerBackgroundHeight);
				headerImageView.setLayoutParams(params);
				
				header.addView(headerImageView);
				// The header is appended last to windowContainer, which is why the search button
				// is brought to front after it. That also happens when the bitmap is null.
				windowContainer.addView(header);
			}
			
			// ensure search button is above everything
			searchButton.bringToFront();
		}
	}
	
	
	private void initMediaPlayer() {
		mediaPlayer =  (MediaPlayerLayoutPro) findViewById(R.id.media_player);
		String playerEnabled = launcherData.getValue("player_enabled");
		// When the launcher config marks the player as disabled, it is hidden and never attached.
		// onDestroy still calls cleanup on it.
		if (Utils.isFalse(playerEnabled)) {
			mediaPlayer.setVisibility(View.GONE);
		} else {
			mediaPlayer.attach();
		}
	}

	
	private void initTelephonyMgr() {
		phoneListener = new MyPhoneStateListener();
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		telephonyManager.listen(phoneListener, android.telephony.PhoneStateListener.LISTEN_CALL_STATE);
	}
	
	
	private class MyPhoneStateListener extends PhoneStateListener {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
		  MediaPlayerService mediaService = getMediaStreamer();
		  switch(state) {
		    case TelephonyManager.CALL_STATE_IDLE: //** Call was ended or rejected
		    	if (mediaService != null) {
		    		// Resumes only while the service is PAUSED and wasPlaying is set, and clears
		    		// the flag either way.
		    		if (mediaService.getPlayerState() == MediaPlayerStates.PAUSED  && mediaPlayer.wasPlaying()) {
		    			mediaService.resume();
		    		}
		    		mediaPlayer.setWasPlaying(false);
		    	}
		      break;
		        
		    case TelephonyManager.CALL_STATE_OFFHOOK: //** Call was picked up
		    case TelephonyManager.CALL_STATE_RINGING: //** Phone is ringing
		    	// Ringing and then off-hook both reach here. wasPlaying is set only while
		    	// something plays and cleared only on idle, so the flag set on ringing survives
		    	// the second pass, when the service is already paused.
		    	if (mediaService != null) {
		    		if (mediaService.isPlaying())  {
		    			mediaPlayer.setWasPlaying(true);
		    		}
		    		mediaService.pause();
		    	}
		      break;
		    default:
		      break;
		  }
		}
	}
	
	
	
	@Override
	protected void onDestroy() {
		// Only tears down CybeRen when onResume found an app id; it runs before
		// super.onDestroy.
		if (hasCybeRen) {
			((Application)getApplication()).removeHandler(this);
			((Application)getApplication()).bindCybeRenService(false);
			((Application)getApplication()).sendServiceMessage(Message.obtain(null, SNConstants.MSG_START_BACKGROUND_TIMER));
		}
		// phoneListener is null when the listener was never registered. LISTEN_NONE detaches it
		// from the telephony service.
		if (phoneListener != null) {
			TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
			phoneListener = null;
		}
		super.onDestroy();
		// cleanup runs after super.onDestroy, whether or not the player was attached.
		mediaPlayer.cleanup();
	}
	
	
	/**
	 * Toggles the CybeRen icon every 500 ms for at least 3000 ms, and keeps going past that
	 * until it lands on the off image.
	 */
	private Runnable mFlashAction = new Runnable() {

		@Override
		public void run() {
			ImageView imageView = (ImageView) findViewById(R.id.sonic_logo);
			if( mFlashOn )
			{
	            imageView.setImageDrawable(getResources().getDrawable(R.drawable.sonic_logo_off));
			}
			else
			{
	            imageView.setImageDrawable(getResources().getDrawable(R.drawable.sonic_logo_on));
			}
			// mFlashOn is true while the on image shows, and flashBeaconFound does not reset it,
			// so a restart continues from the current image. With the documented timings, the
			// images alternate at 0, 500, 1000 ms and so on. The run at about 3000 ms shows on, so
			// one more run at about 3500 ms shows off and stops the chain.
			mFlashOn = !mFlashOn;
			
			if( System.currentTimeMillis() - mFlashStarted < SNConstants.FLASH_TIMEOUT || mFlashOn ) 
			{
				handler.postDelayed(mFlashAction, SNConstants.FLASH_DELAY);
			}
		}
		
	};

	private void flashBeaconFound() {
		// A new beacon restarts the 3000 ms window and the one runnable chain.
		mFlashStarted = System.currentTimeMillis();
		// Removing any queued run before posting keeps a single chain, so repeated beacons do not
		// speed up the toggling.
		handler.removeCallbacks(mFlashAction);
		handler.post(mFlashAction);
	}
	
	@Override
	public void handleMessage(Message message) {
		Bundle bundle = message.getData();
		switch (message.what) {
		
		// An activation received flashes the icon and checks the activation with the given uuid
		// for auto engage; a beacon found only flashes.
		case SNConstants.MSG_ACTIVATION_RECEIVED:
			flashBeaconFound();
			// getData creates an empty bundle when none is set, so a missing uuid reads as null
			// and onActivationReceived skips it.
			onActivationReceived(bundle.getString("uuid"));
			break;

		case SNConstants.MSG_BEACON_FOUND:
			flashBeaconFound();
			break;

		default:
			break;
		}
	}

	private void onActivationReceived(String uuid) {
		
		if (!Utils.isEmpty(uuid)) {
			try {
				// Any exception from the lookup or the content check is logged and swallowed.
				Activation activation = SonicAPI.get().getActivation(uuid);
				Content content = activation.getContent();
				if (content.isAutoEngage()) {
					engageActivation(uuid);
				}
			} catch (Exception e) {
				Log.e(TAG, "Failed to check content for auto engage", e);
			}
		}
	}
	
	protected void handleSNIntent(Intent intent) {	      
		final String uuid = intent.getStringExtra("com.cyberen.extra.uuid");
		// -1 marks an absent beacon code. A uuid takes precedence when both extras are present.
		long beaconCode = intent.getLongExtra("com.cyberen.extra.beaconCode", -1);
		
		if(!Utils.isEmpty(uuid)) {
			NotificationManager mgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			mgr.cancel(SNConstants.NOTIF_ACTIVATION);
			
			intent.removeExtra("com.cyberen.extra.uuid"); // remove to prevent running this logic multiple times
			
			Log.d(TAG, "Sonic Started with UUID: " + uuid);
			
			// engage after a short delay
			final Handler handler = new Handler();
			// The new Handler binds to the current thread's looper, and the uuid is captured as
			// final for the delayed engage.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					engageActivation(uuid);
				}
			}, 500);

		} else if (beaconCode > -1) {
			NotificationManager mgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			mgr.cancel(SNConstants.NOTIF_SYSTEM_BEACON);
			
			((Application)getApplication()).sendServiceMessage(Message.obtain(null, SNConstants.MSG_BEACON_TEST, (int)beaconCode, 0));
			// The beacon code travels in arg1 after an int cast, which keeps only its low 32 bits.
			// Removing the extra stops the same intent from sending the test again.
			intent.removeExtra("com.cyberen.extra.beaconCode");
		}
	}
	
	/**
	 * Tells the service to engage the activation, clears all notifications and opens the
	 * CybeRen screen; nothing happens if the activation or its content is null.
	 */
	private void engageActivation(String uuid) {
		try {
			Activation activation = SonicAPI.get().getActivation(uuid);
			
			if(activation != null) {
				Content content = activation.getContent();
				if(content != null) {
					Bundle bundle = new Bundle();
					bundle.putString("uuid", uuid);

					// The service receives MSG_ENGAGED with the uuid in the message data before
					// the CybeRen screen opens.
					Message msg = Message.obtain(null, SNConstants.MSG_ENGAGED);
					msg.setData(bundle);
					((com.zalralor.app_553.cyberen.Application)getApplication()).sendServiceMessage(msg);
					
					NotificationManager mgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
					mgr.cancelAll();
					Intent intent = new Intent(context, CybeRen.class); 
					startActivity(intent);
				}
			}
		} catch(Exception e) {
			// Only the exception message is logged, without the stack trace.
			Logger.loge(TAG, StringHelper.build("Failed to engage activation", e.getMessage() ) );
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Intents are ignored when no CybeRen app id was configured at the last resume.
		if (hasCybeRen) {
			handleSNIntent(intent);
		}
		
		super.onNewIntent(intent);
	}
	
	@Override
	protected void onPause() {
		if (hasCybeRen) {
			// Stops the flash chain so it does not run while paused, then tells the service to
			// start its background timer.
			handler.removeCallbacks(mFlashAction);
			((Application)getApplication()).sendServiceMessage(Message.obtain(null, SNConstants.MSG_START_BACKGROUND_TIMER));
		}
		super.onPause();
	}

}
