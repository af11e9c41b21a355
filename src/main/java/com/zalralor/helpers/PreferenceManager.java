/*
 * Wraps three SharedPreferences stores. Every typed getter and setter uses the private login
 * store; the app's default preferences are only read, as a map; a separate sonic store can be
 * fetched again on demand. Keys are shared string constants, so a reader must use the same
 * constant as the writer. Social login checks combine stored flags with token-and-expiry pairs.
 */
package com.zalralor.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

public class PreferenceManager {
	
	public static final String TAG                           = PreferenceManager.class.getName();
	/**
	 * The values are stored as key names exactly as written, so changing one leaves data already
	 * saved under the old name unreachable.
	 */
	public static final String HAS_ACCEPTED_DISCLAIMER       = "hasAcceptedDisclaimer";
	public static final String USER_ACCEPT_BATCH_DOWNLOAD    = "userAcceptedBatch";
	public static final String USER_PROMPTED_FOR_BATCH_DOWNLOAD = "userPromptedForBatchDownload";
	public static final String BATCH_DOWNLOAD_FINISHED       = "batchDownloadFinished";
	public static final String IAP_RESTORE_TRANSACTION       = "iapRestoreTransactions";
	public static final String PREFERENCE_FACEBOOK_SESSION   = "fbsession";
	public static final String PREFERENCE_FACEBOOK_FBUID     = "fbuid";
	public static final String IS_LOGGEDIN_FACEBOOK          = "isLoggedInFacebook";
	public static final String IS_LOGGEDIN_FOURSQUARE        = "isLoggedInFoursquare";
	public static final String PREFERENCE_FOURSQUARE_TOKEN   = "token";
	public static final String PREFERENCE_TWITTER_USERNAME   = "twitter_username";
	public static final String PREFERENCE_TWITTER_PASS       = "twitter_pass";
	public static final String IS_LOGGEDIN_TWITTER           = "isLoggedInTwitter";
	public static final String USER_SAVE_LOCATION            = "userSaveLocation";
	public static final String IS_ALREDY_RUN                 = "is_already_run";
	public static final String PREFERENCE_COMMERCE_CART      = "commerce_cart";
	public static final String MORO_CONNECT_MORODEV          = "moro_connect_morodev";
	public static final String MORO_CONNECT_APPID            = "moro_connect_appId";
	public static final String MORO_CONNECT_USERNAME         = "moro_connect_username";
	public static final String MORO_CONNECT_PASSWORD         = "moro_connect_password";
	public static final String REGISTERED_PUSH               = "registered_push";
	public static final String DECLINED_PUSH                 = "declined_push";
    public static final String PREFERENCE_RENREN_EXP         = "renren_exp";
    public static final String PREFERENCE_RENREN_TOKEN       = "renren_token";
	public static final String PREFERENCE_WEIBO_EXP          = "weibo_exp";
	public static final String PREFERENCE_WEIBO_TOKEN        = "weibo_token";
	public static final String PREFERENCE_FAVORITE           = "favortie";
	public static final String UPDATED_C2DM_ID               = "push_updated_33";
	public static final String PREFERENCE_SONIC_NOTIFY       = "cybeRen";
	public static final String PREFERENCE_SONIC_NOTIFY_ENABLED = "cybeRenEnabled";
	public static final String PREFERENCE_LOGIN              = "login_preference";
	public static final String PREFERENCE_IS_MUSIC_AT_STARTUP= "is_music_at_startup";
    public static final String PREFERENCE_IS_DYNAMIC_CONFIGURATION = "is_dynamic_configuration";

	public static final String PREFERENCE_IS_PLAYER_INCLUDE  = "is_player_include";
    public static final String PREFERENCE_IS_PLAYER_OPEN     = "is_player_open";	
	public static final String PREFERENCE_BAND_NAME          = "bandName";
	public static final String PREFERENCE_LOCK_MAILINGLIST   = "lockMailingList";	
	public static final String PREFERENCE_CERT_TYPE          = "certType";	
	
	/**
	 * All four stay null when there is no application context at construction, and any getter or
	 * setter then fails; reloadSNPreferences is the only method that fetches a store again.
	 */
	private SharedPreferences settings;
	private SharedPreferences generalPreferences;
	private SharedPreferences cybeRenPreferences;
	private SharedPreferences.Editor editor;
	
	public PreferenceManager(){
        Context context = AppContext.get();
        if(context != null) {
	        settings = context.getSharedPreferences(PREFERENCE_LOGIN, Context.MODE_PRIVATE);
	        // One editor is created here and reused for every write.
	        editor = settings.edit();
	        generalPreferences = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
	        cybeRenPreferences = context.getSharedPreferences("sonic.prefs", Context.MODE_PRIVATE);
        }
	}
	
	public void setBooleanPreference(String type, boolean preference){
		// Every setter commits at once, and commit writes synchronously, so several values set in
		// a row cost one write each.
		editor.putBoolean(type, preference);
		editor.commit();
	}
	
	public void setStringPreference(String type, String preference){
		editor.putString(type, preference);
		editor.commit();
	}

	public void setIntPreference(String type, int preference){
		editor.putInt(type, preference);
		editor.commit();
	}	
	
	public boolean getBooleanPreference(String type){
		// A missing key reads as false, null or 0, which cannot be told apart from a stored value
		// of that kind.
		return settings.getBoolean(type, false);
	}
	
	public boolean getBooleanPreference(String type, boolean val){
		return settings.getBoolean(type, val);
	}	
	
	public String getStringPreference(String type){
		return settings.getString(type, null);
	}

	public int getIntPreference(String type){
		return settings.getInt(type, 0);
	}	
	
	public Map<String,?> getGeneralPreferences(){
		return generalPreferences.getAll(); 
	}
	
	/**
	 * The expiry is stored as a numeric string and parsed here. A missing or non-numeric value
	 * throws, is logged, and counts as logged out, so expiry "abc" gives false. A non-empty token
	 * whose expiry DateUtil says has not passed gives true.
	 */
	public boolean isLoggedIn(String tokenPref, String expirationPref) {
		boolean isLoggedIn = false;
		try {
			Long renExp = Long.parseLong(getStringPreference(expirationPref));
			String token = getStringPreference(tokenPref);  			
			isLoggedIn = !Utils.isEmpty(token) && !DateUtil.hasExpired(renExp);
		} catch (Exception e) {
			Logger.logd(TAG, e.getMessage());
		}	
		return isLoggedIn;
	}
	
	/**
	 * Twitter and Facebook count on their boolean flags alone, while Renren and Weibo need a
	 * non-empty token with an unexpired time; checking stops at the first service that reports
	 * logged in.
	 */
	public boolean isLoggedIn() {		
		return (getBooleanPreference(IS_LOGGEDIN_TWITTER)		
				|| getBooleanPreference(IS_LOGGEDIN_FACEBOOK)
				|| isLoggedIn(PREFERENCE_RENREN_TOKEN, PREFERENCE_RENREN_EXP)
				|| isLoggedIn(PREFERENCE_WEIBO_TOKEN, PREFERENCE_WEIBO_EXP)
		);
	}
	
	/**
	 * Null when the instance was created or reloaded without a context.
	 */
	public SharedPreferences getSNPreferences() {
		return cybeRenPreferences;
	}
	
	/**
	 * This fetches the sonic preferences again from the current context, and leaves the reference
	 * null only if there is no context.
	 */
	public void reloadSNPreferences() {
		synchronized (this) {
			Context context = AppContext.get();
			cybeRenPreferences = context != null ? context.getSharedPreferences("sonic.prefs", Context.MODE_PRIVATE) : null;
		}		
	}
	
}
