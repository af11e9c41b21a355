/*
 * Gathers the shared names for the beacon feature: message codes passed between Application and
 * DetectService, intent extras and actions, preference keys, and timing values in milliseconds.
 * DetectService implements the interface so it can use these names unqualified.
 */
package com.zalralor.app_553.cyberen;

public interface SNConstants {

	public static final String INTENT  				      = "com.cyberen.action.TEST";

	public static final int REQ_GET_NOTIFICATIONS  	     = 1000;
	
	public static final int NOTIF_SYSTEM_BEACON    		          = 10002;
	public static final int NOTIF_ACTIVATION          		      = 10001;
	
	/**
	 * Request code used for the notification alarm that carries no activation id; reusing it makes
	 * a newer such alarm replace the older.
	 */
	public static final int ALARM_REQ_NOTIF           			  = 9999;

	/**
	 * Minimum gap between vibrations in createNotification: 900000 ms is 15 minutes.
	 */
	public static final long VIBRATE_TIMEOUT 		 = 900000; 
	
	public static final long APP_SHUTDOWN_MILLIS  	 = 1320337883000L;
	/**
	 * checkShutdown keeps a listening service alive while the last beacon is newer than this.
	 */
	public static final long LISTEN_IN_BG_TIMEOUT    = 120000; // 2 minutes
	public static final long ALARM_TIMEOUT 			 = 1800000; // 30 min in millis
	/**
	 * Sets both how long a heard beacon blocks repeats and how often checkShutdown checks again.
	 */
	public static final long BEACON_EXPIRATION_MILLIS = 60000; // 1 minute in millis
	/**
	 * Sent as arg1 of MSG_BEACON_TEST, this value makes DetectService reset everything instead of
	 * simulating a beacon.
	 */
	public static final long BEACON_RESET_CODE 		 = 9999; 
	public static final long FLASH_DELAY = 500;
	
	public static final long FLASH_TIMEOUT 			 = 3000;		 
	
	/**
	 * Values of Message.what; DetectService acts on requests, and Application's handlers receive
	 * replies such as MSG_ACTIVATION_RECEIVED, MSG_BEACON_FOUND and MSG_RETURN_UUID.
	 */
	public static final int MSG_REGISTER_CLIENT    		      = 1;
	public static final int MSG_UNREGISTER_CLIENT           	  = 2;
	public static final int MSG_STOP_SERVICE 			          = 7;
	public static final int MSG_START_SEARCHING_FOR_SONIC_BEACON  = 3;
	public static final int MSG_STOP_SEARCHING_FOR_SONIC_BEACON	  = 4;
	public static final int MSG_ATTACHED_IS_RAW_DATA	= 5;
	public static final int MSG_ATTACHED_IS_CODE		= 6;
	public static final int MSG_BEACON_TEST				= 9;
	public static final int MSG_ACTIVATION_RECEIVED 	= 8;
	public static final int MSG_ENGAGED					= 11;
	public static final int MSG_RESET					= 10;
	public static final int MSG_ENABLE_DEBUG			= 12;
	public static final int MSG_START_BACKGROUND_TIMER  = 15;
	public static final int MSG_UNLOCKED 				= 14;
	public static final int MSG_BEACON_FOUND 			= 13;
	public static final int MSG_STOP_BACKGROUND_TIMER   = 16;
	public static final int MSG_ENABLE_PASSIVE			= 17;
	public static final int MSG_DISABLE_PASSIVE			= 18;
	public static final int MSG_GET_UUID				= 19;
	public static final int MSG_RETURN_UUID				= 20;
	
	/**
	 * Bundle keys used with Message.setData and getData.
	 */
	public static final String BUNDLE_ACTIVATION_UUID = "uuid";
	public static final String BUNDLE_UUID = "com.cyberen.extra.deviceID";
	
	public static final String PREF_FILE_NAME = "sonic.prefs";
	public static final String PREF_LAST_VIBRATE = "sonic.lastVibrate";
	
	public static final String EXTRA_ACTIVATION_UUID = "com.cyberen.extra.uuid";
	public static final String EXTRA_URL = "com.cyberen.extra.url";
	public static final String EXTRA_BEACON_CODE = "com.cyberen.extra.beaconCode";
	public static final String EXTRA_HIDE_QUESTION_ICON = "com.cyberen.extra.hideQuestionIcon";
	public static final String EXTRA_LAYOUT_ID = "com.cyberen.extra.layoutId";
	
	/**
	 * Separates alarm-driven starts from plain starts in DetectService.onStartCommand.
	 */
	public static final String ACTION_ALARM_NOTIF = "com.zalralor.app_553.cyberen.ACTION_ALARM_NOTIF";
	
}
