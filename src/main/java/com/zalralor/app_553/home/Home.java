/*
 * Builds the standard home activity. It has a header bar with either a remote logo or a text
 * title, an optional remote background, a recent-activity icon and a configurable action icon,
 * plus a navigation bar and a media player. Remote header images are fetched on background threads
 * and applied through handler. A call-state listener pauses streaming during calls, resumes it
 * afterwards and is unregistered in onDestroy. Results from the check-in account picker are
 * forwarded to the check-in listener.
 */
package com.zalralor.app_553.home;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalralor.app_553.R;
import com.zalralor.cache.DataAccess;
import com.zalralor.cache.ImageAccess;
import com.zalralor.constants.AppSections;
import com.zalralor.constants.IntentExtras;
import com.zalralor.constants.MediaPlayerStates;
import com.zalralor.factory.ThreadFactory;
import com.zalralor.helpers.AppContext;
import com.zalralor.helpers.StringHelper;
import com.zalralor.helpers.ThemeManager;
import com.zalralor.helpers.Utils;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.streaming.MediaPlayerService;
import com.zalralor.userActions.OnCheckinClickListener;
import com.zalralor.userActions.OnQRClickListener;
import com.zalralor.userActions.OnRecentActivityClickListener;
import com.zalralor.views.MediaPlayerLayout;
import com.zalralor.views.NavigationBar;

public class Home extends AbstractHome {
	public static final String TAG = Home.class.getName();
	
	private ImageView headerLogo;
	private MediaPlayerLayout mediaPlayer;
	private OnCheckinClickListener checkinClickListener;
	private MyPhoneStateListener phoneListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.home);
		
		// Assigned first because the call-state listener registered below and the reattach at the
		// end both use it.
		mediaPlayer = (MediaPlayerLayout) findViewById(R.id.media_player);
		
		super.initBackground();
		super.initWindowContainer();
		super.initSearchControls();
		if ( !("1219".equals( getString(R.string.app_id)) )) {
			initTelephonyMgr(); // app 1219 gets no call-state listener
		}
		createHomeHeader();
		new NavigationBar(this, AppSections.HOME, (LinearLayout) findViewById(R.id.navigation_container));
		
		DataAccess.setSuspendTimeoutNotifications(false);
		handler.postDelayed(checkForBatchDownload, 2000); // wait 2 seconds
		
		mediaPlayer.reattach(true);
	}	

	private void createHomeHeader() {
		hideActionBar();
		setHeaderBarBackground();
		
		// With a logo URL, the image is loaded on a max-priority thread, and headerLogoReady then
		// either shows it or falls back to the text title. Without a URL, the text title is shown
		// at once.
		final String logoUrl = confMan.getHeaderLogoUrl(); 
		
		if (!Utils.isEmpty(logoUrl)) {
			headerLogo = (ImageView) findViewById(R.id.header_logo);
			headerLogo.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			
			Thread thread = ThreadFactory.newThread(new Runnable() {
				public void run() {	
					 ImageAccess.getInstance().getImage(logoUrl, context); // allow cache
					 // headerLogoReady asks ImageAccess for the same URL again instead of
					 // receiving this result, so no bitmap is passed between the threads here.
					 handler.post(headerLogoReady);  
				}
			}, StringHelper.build(TAG, "->createHomeHeader() retrieve header bar image"));
			thread.setPriority(Thread.MAX_PRIORITY);
			thread.start();

		} else {
			createTextTitle();
		}
		
		String homeActionType = confMan.getValue("kHomeActionType");
		
		// activity button
		ImageView leftIcon = (ImageView) findViewById(R.id.left_icon);
		leftIcon.setImageDrawable(ThemeManager.getActionBarIcon(R.drawable.ab_activity_icon));
		leftIcon.setOnClickListener(new OnRecentActivityClickListener());
		
		// action button
		ImageView rightIcon = (ImageView) findViewById(R.id.right_icon);
		
		// Only "qr" and "checkin" add an action, and check-in also needs configured services.
		// Otherwise only the right divider is hidden, and checkinClickListener stays null, which
		// onActivityResult checks for.
		if ("qr".equals(homeActionType) ) {
			rightIcon.setImageDrawable(ThemeManager.getActionBarIcon(R.drawable.ab_qr_icon));
			rightIcon.setOnClickListener(new OnQRClickListener());
			
		} else if ("checkin".equals(homeActionType) && !Utils.isEmpty(confMan.getCheckinServices()) ) {
			rightIcon.setImageDrawable(ThemeManager.getActionBarIcon(R.drawable.ab_checkin_icon));
			checkinClickListener = new OnCheckinClickListener();
			rightIcon.setOnClickListener(checkinClickListener);
			
		} else {
			ImageView divider = (ImageView) findViewById(R.id.right_divider);
			divider.setVisibility(View.GONE);
		}
	}

	
	/**
	 * Both branches end with a background on the header wrapper. It is the downloaded bitmap, or
	 * the theme's action bar background when there is no URL or the download returns null.
	 */
	private void setHeaderBarBackground() {
		final RelativeLayout view = (RelativeLayout) findViewById(R.id.header_bar_wrapper);
		final String headerUrl = confMan.getHeaderBackgroundUrl(); 
		if (!Utils.isEmpty(headerUrl)) {
			Thread thread = ThreadFactory.newThread(new Runnable() {
				public void run() {	
					final Bitmap bitmap = ImageAccess.getInstance().getImage(headerUrl, context );
					handler.post(new Runnable() {
						public void run() {
							if (bitmap!=null) {
								BitmapDrawable bd = new BitmapDrawable(bitmap);
								view.setBackgroundDrawable(bd);
							} else {
								view.setBackgroundDrawable(ThemeManager.getActionBarBackground(false));
							}
						}	
					} );  
				}
			}, StringHelper.build(StringHelper.build(TAG, "->")));
			thread.setPriority(Thread.MAX_PRIORITY);
			thread.start();
		} else {
			view.setBackgroundDrawable(ThemeManager.getActionBarBackground(false));
		}
		
	}
	
	private void createTextTitle() {
		TextView headerTitle = (TextView) findViewById(R.id.header_title);
		ViewBuilder.titleText(headerTitle, confMan.getAppName());
		headerTitle.setGravity(Gravity.CENTER);
		headerTitle.setTextColor(ThemeManager.getNavigationTextColor());
		headerTitle.setVisibility(View.VISIBLE);
	}	
	
	private Runnable headerLogoReady = new Runnable() {
		public void run() {
			// A null bitmap, such as one from a failed download, falls back to the text title, so
			// the header shows either the logo or the app name.
			Bitmap bm = ImageAccess.getInstance().getImage(confMan.getHeaderLogoUrl(), context );
			if (bm!=null) {
				headerLogo.setImageBitmap(bm);
				headerLogo.setVisibility(View.VISIBLE);
			}  else {
				createTextTitle();
			}
		}
	};
	
	
	private void initTelephonyMgr() {
		phoneListener = new MyPhoneStateListener();
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		telephonyManager.listen(phoneListener, android.telephony.PhoneStateListener.LISTEN_CALL_STATE);
	}
	
	
	private class MyPhoneStateListener extends PhoneStateListener {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
		  MediaPlayerService mediaService = getMediaStreamer();
		  // On IDLE, playback resumes only when the service is PAUSED and wasPlaying is set. The
		  // flag is then cleared whatever the outcome, so the next call starts fresh.
		  switch(state) {
		    case TelephonyManager.CALL_STATE_IDLE: //** Call was ended or rejected
		    	if (mediaService != null) {
		    		if (mediaService.getPlayerState() == MediaPlayerStates.PAUSED  && mediaPlayer.wasPlaying()) {
		    			mediaService.resume();
		    		}
		    		mediaPlayer.setWasPlaying(false);
		    	}
		      break;
		        
		    case TelephonyManager.CALL_STATE_OFFHOOK: //** Call was picked up
		    case TelephonyManager.CALL_STATE_RINGING: //** Phone is ringing
		    	if (mediaService != null) {
		    		// Remembers, until the call ends, that playback was active before pausing, for
		    		// the resume check on idle.
		    		if (mediaService.isPlaying())  {
		    			mediaPlayer.setWasPlaying(true);
		    		}
		    		// Pause is sent on both ringing and off-hook, even when nothing is playing.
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
		super.onDestroy();
		// phoneListener is null when no listener was registered, so there is nothing to remove.
		// LISTEN_NONE stops all callbacks to it.
		if (phoneListener != null) {
			TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
			phoneListener = null;
		}
		mediaPlayer.cleanup();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, final Intent data) {
		// The current activity is set again first, whatever the request code.
		AppContext.setCurrentActivity(this);
        switch (requestCode) {
        case 208: // social check-in selection
          	// Request 208 reads the returned account type and starts a check-in with it. A missing
          	// listener, intent or extra, or an empty type, does nothing. The case then falls
          	// through to default, which only breaks.
          	if (checkinClickListener != null && data != null && data.hasExtra(IntentExtras.get("accountType"))) {
          		String type = data.getStringExtra(IntentExtras.get("accountType"));
          		if (!Utils.isEmpty(type))
          			checkinClickListener.checkin(type);
          	}
        default:
        	break;
        }
	}

}
