/*
 * Holds the single running instance of the sonic beacon SDK: initialize builds it once, and the
 * constructor records the app key, starts device registration and starts a cache refresh.
 * Background tasks are handed this object as their listener, and onTaskComplete routes their
 * results by request code to the registration, activation and cache handlers, which pass
 * activations on to the SonicClient. A detected beacon code is posted to the main thread, offered
 * to the client, and answered from the local ORMLite tables when matching triggers exist,
 * otherwise through a GetActivationTask. The sampler is created lazily on startListening, and the
 * listening and registration states persist in SharedPreferences.
 */
package com.cyberen.sdk;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.cyberen.core.util.Log;
import com.cyberen.sdk.audio.BeaconSamplerNative;
import com.cyberen.sdk.audio.Sampler;
import com.cyberen.sdk.db.DatabaseHelper;
import com.cyberen.sdk.db.objects.Activation;
import com.cyberen.sdk.db.objects.Content;
import com.cyberen.sdk.db.objects.ContentTriggers;
import com.cyberen.sdk.db.objects.SNLocation;
import com.cyberen.sdk.receivers.PassiveLocationReceiver;
import com.cyberen.sdk.tasks.GetActivationTask;
import com.cyberen.sdk.tasks.HTTPTask;
import com.cyberen.sdk.tasks.MarkEngagedTask;
import com.cyberen.sdk.tasks.RegisterDeviceTask;
import com.cyberen.sdk.tasks.TaskResult;
import com.cyberen.sdk.tasks.UpdateCacheContentTask;
import com.cyberen.sdk.tasks.UpdateLocationInformationTask;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

public class SonicSystem implements SonicConstants, SonicSDKConfig, HTTPTask.HTTPTaskListener {
	
	private static final String TAG = "SonicSystem";

	/**
	 * Set only inside initialize's lock and cleared by shutdown, so get returns null before the
	 * first initialize and after shutdown.
	 */
	private static SonicSystem mInstance;

    /** The handler for the main thread so we can do ui stuff. */
    private Handler mMainHandler = new Handler();
    
    private Context mContext;
    private SonicVersion mVersion;
    private SonicClient mClient;
    private String mAppKey;
    private boolean mDebug;
    /**
     * Closed and set to null by shutdown; several methods go through DatabaseHelper.get() instead
     * of this field.
     */
    private DatabaseHelper mDb;
    
    /** The sampler implementation we will be grabbing the audio from and analyzing it. */
    private Sampler mSampler;
    
    private List<Message> mPendingMessages;
    /**
     * Non-null while a registration request is outstanding, which stops checkDeviceRegistration
     * from starting a second one; onDeviceRegistered and reset set it back to null.
     */
    private RegisterDeviceTask mRegisterTask;
    /**
     * Loaded lazily by getCorePreferences and dropped by reloadPreferences so the next access
     * re-reads the file.
     */
    private SharedPreferences mCorePrefs;
    private SharedPreferences mPrefs;

	/**
	 * Runs only through initialize; it does not create the sampler, which waits for
	 * startListening.
	 */
	private SonicSystem(Context ctx, SonicVersion version, SonicClient client, String appKey, boolean debug) {
		
		mContext = ctx;
		mVersion = version;
		mClient = client;
		mAppKey = appKey;
		mDebug = debug;
        
		mDb = new DatabaseHelper(mContext);
        
        // Setup the pending messages
        mPendingMessages = new LinkedList<Message>();
        
        // Force the associated GUID for the app
        SharedPreferences.Editor e = getPreferences().edit();
        // Written on every construction, so the most recent app key replaces any earlier one.
        e.putString("sonic.guid", appKey);
        e.commit();
        
		// Registration starts before the cache refresh; neither call waits for its task, so their
		// results may arrive in any order.
		checkDeviceRegistration();
		updateCacheContent();
	}

	/**
	 * Returns true only once onDeviceRegistered has stored the registered flag; otherwise it
	 * starts one registration task if none is outstanding and returns false.
	 */
	private boolean checkDeviceRegistration() {
		if (!getPreferences().getBoolean("sonic.registered", false)) {
			if (mRegisterTask == null) {
				Log.d(TAG, "Starting device registration");
				mRegisterTask = new RegisterDeviceTask(mContext, this);
			} else {
				Log.d(TAG, "Device registration is in progress");
			}
			return false;
		}
		
		Log.d(TAG, "Device is already registered");
		return true;
	}
	
	/** Private method of create a sampler for use. This way, this method can always remain compatible and 
	 * abstract from what the end user does.
	 */
	private void createSampler() {
		// An existing sampler is stopped and destroyed before being replaced, so only one sampler
		// holds the audio input at a time.
		if (mSampler != null) {
			mSampler.stopListening();
			mSampler.destroy();
			mSampler = null;
		}

		// Only the native 32-bit version maps to a sampler; any other value throws
		// IllegalArgumentException.
		switch (mVersion) {
			case VERSION_NATIVE_32BIT:
				mSampler = new BeaconSamplerNative(this);
			break;
			default:
				throw new IllegalArgumentException("You selected a " +
						" d version that does not have a sampler associated");
		}
	}
	
	public static final SonicSystem get() {
		return mInstance;
	}
	
	
	/**
	 * Combines telephony, Android ID and Wi-Fi MAC values into one UUID string, so the same inputs
	 * always give the same identifier.
	 */
	public static String getDeviceId(Context context) {
	  	final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		final WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		final String tmDevice, androidId, tmSerial, info;
		final WifiInfo wifiInfo;
		
		// String concatenation turns a null result into the text "null", so missing values still
		// produce a hash.
		tmDevice = "" + tm.getSimSerialNumber();
		androidId = "" + android.provider.Settings.Secure.getString(context.getContentResolver(), 
							android.provider.Settings.Secure.ANDROID_ID);

		wifiInfo = wm.getConnectionInfo();
		info = "" + wifiInfo.getMacAddress();
		tmSerial = "" + tm.getDeviceId() + "-" + info;
		
		// The high 64 bits are the Android ID hash; the low 64 bits carry the device-ID-plus-MAC
		// hash shifted into the upper 32 bits, ORed with the SIM serial hash.
		UUID deviceUuid = new UUID(androidId.hashCode(), ((long)tmSerial.hashCode() << 32) | tmDevice.hashCode());
		return deviceUuid.toString();
	}
	
	/**
	 * Double-checked locking: once an instance exists, later calls with different arguments are
	 * ignored until shutdown clears it.
	 */
	public static void initialize(Context ctx, SonicVersion version, SonicClient client, String appKey, boolean debug) {
		if (mInstance == null) {
			synchronized(SonicSystem.class) {
				if (mInstance == null) {
					mInstance = new SonicSystem(ctx, version, client, appKey, debug);
				}
			}
		}
	}
	
	public static boolean isInitialized() {
		synchronized(SonicSystem.class) {
			return mInstance != null;
		}
	}
	
	/**
	 * Builds an open-network configuration for the given SSID and adds it through WifiManager.
	 */
	public void addWifi(String SSID){
		 
        	WifiConfiguration wifiConfig = new WifiConfiguration();
 
        	// WifiConfiguration expects a plain SSID in double quotes, so MyNet becomes "MyNet".
        	wifiConfig.SSID = "\"".concat(SSID).concat("\"");
        	wifiConfig.status = WifiConfiguration.Status.DISABLED;
        	wifiConfig.priority = 40;
 
        	// KeyMgmt.NONE makes this an open network with no passphrase.
        	wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        	wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
        	wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
        	wifiConfig.allowedAuthAlgorithms.clear();
        	wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
        	wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
        	wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
        	wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
        	wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
        	wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
 
        	WifiManager wifiManag;
        	wifiManag = (WifiManager) mContext.getSystemService(
                  Context.WIFI_SERVICE);

        	// addNetwork returns -1 on failure; the network id it returns on success is not kept.
        	if(wifiManag.addNetwork(wifiConfig) != -1){
        		
        	}
	 
	 }
	
	public void beginPassiveActivation(){
		
	}
	
	/**
	 * Returns true only when local triggers match the beacon and a client is set; each linked
	 * content gets a fresh timestamp and activation count, is saved, and its activation goes to
	 * the client. Any exception gives false.
	 */
	public boolean cacheActivationsAvailable(long beaconCode){
        Dao<ContentTriggers, Long> cDao;
        try {
                cDao = DatabaseHelper.get().getContentTriggersDao();
                QueryBuilder<ContentTriggers, Long> qb = cDao.queryBuilder();
                qb.where().eq("beaconId", beaconCode);
                PreparedQuery<ContentTriggers> pq = qb.prepare();
                List<ContentTriggers> ctList;
                ctList = cDao.query(pq);
                // No stored trigger for this beacon means the caller must fetch the activation
                // from the server.
                if(ctList.size() == 0){
                		return false;
                } else {
                        if(mClient == null) {
                                Log.e( TAG, "Cache Activation Available, but client is null");
                                return false;
                        } else {
                                for(ContentTriggers ct : ctList){
                                		List<Content> contents = ct.getContentsByQuerying();
                                		for(Content c : contents) {
                                				// The timestamp feeds the lastUpdated ordering used
                                				// by the content listing queries.
                                				c.setLastUpdated(System.currentTimeMillis());
                                				c.incrementNumberActivations();
                                				DatabaseHelper.get().getContentDao().createOrUpdate(c);
                                				Activation a = DatabaseHelper.get().getActivationDao().queryForId(c.getActivationUuid());
                                				mClient.receivedActivation(beaconCode,a);
                                		}
                                }
                        }
                        // True is returned even when the matched triggers carry no contents, in
                        // which case the client receives no callback.
                        return true;
                }
        } catch (Exception e) {
                Log.e(TAG, "Exception is ", e);
        }
        return false;

}
	
	public void disablePassiveActivation(){
		Intent intent = new Intent(mContext, PassiveLocationReceiver.class);
	    // The same Intent, request code 0 and flags 0 as enablePassiveActivation yield a matching
	    // PendingIntent, which removeUpdates needs to find the registration.
	    PendingIntent locationListenerPendingIntent = PendingIntent.getBroadcast(mContext, 0, intent, 0);
		mlocManager = (LocationManager)mContext.getSystemService(Context.LOCATION_SERVICE);
	    mlocManager.removeUpdates(locationListenerPendingIntent);
	}
	
	public void enablePassiveActivation(){
		Intent intent = new Intent(mContext, PassiveLocationReceiver.class);
	    PendingIntent locationListenerPendingIntent = PendingIntent.getBroadcast(mContext, 0, intent, 0);
		mlocManager = (LocationManager)mContext.getSystemService(Context.LOCATION_SERVICE);
	    // Network-provider fixes are delivered as broadcasts to PassiveLocationReceiver with a 30
	    // ms minimum interval and no minimum distance.
	    mlocManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 30, 0, locationListenerPendingIntent);
	}
	
	/**
	 * Assigned only by enablePassiveActivation and disablePassiveActivation;
	 * retrieveLocationConfiguration reads it.
	 */
	LocationManager mlocManager;
	
	public void enteringForeground(){
		SharedPreferences.Editor editor = getPreferences().edit();
		editor.putBoolean("Application in Foreground", true);
		editor.commit();
	}
	
	public Activation getActivation(String uuid) {
		Activation activation = null;
		
		try {
			activation = mDb.getActivationDao().queryForId(uuid);
		} catch (Exception e) {
			Log.e(TAG, "Failed to get activation: " + uuid, e);
		}
		
		return activation;
	}

	/**
	 * Returns content that is currently showable: expiresOn in the future or 0, at least one
	 * activation, and showTime at or before now, newest lastUpdated first. On a query failure it
	 * returns an empty list rather than null.
	 */
	public List<Content> getAllContentByLastUpdated() {
		List<Content> content = null;
		
		try {
			QueryBuilder<Content,Integer> qb = mDb.getContentDao().queryBuilder();
			Where<Content,Integer> w = qb.where(); 
			// Use the where builder
			w.and(
					w.and(
							w.or(
									w.ge("expiresOn", System.currentTimeMillis()),
									w.eq("expiresOn",0)
							),
						w.gt("numberActivations", 0)
					),
					w.le("showTime", System.currentTimeMillis())
				 );
			// false means descending, so the most recently updated content comes first.
			qb.orderBy("lastUpdated",false);
			content = qb.query();
		} catch (Exception e) {
			Log.e(TAG, "Failed to get content", e);
		}
		
		// Initialize it, if needed
		if (content == null) {
			content = new ArrayList<Content>();
		}
		
		return content;
	}
	
	/**
	 * Same filters as getAllContentByLastUpdated except showTime must be later than now, so the
	 * two lists never share an item.
	 */
	public List<Content> getAllScheduledContentInTheFuture() {
		List<Content> content = null;
		
		try {
			QueryBuilder<Content,Integer> qb = mDb.getContentDao().queryBuilder();
			Where<Content,Integer> w = qb.where(); 
			// Use the where builder
			w.and(
					w.and(
							w.or(
									w.ge("expiresOn", System.currentTimeMillis()),
									w.eq("expiresOn",0)
							),
						w.gt("numberActivations", 0)
					),					
					w.gt("showTime", System.currentTimeMillis())
				 );
			qb.orderBy("lastUpdated",false);
			content = qb.query();
		} catch (Exception e) {
			Log.e(TAG, "Failed to get content", e);
		}
		
		// Initialize it, if needed
		if (content == null) {
			content = new ArrayList<Content>();
		}
		
		return content;
	}

	/**
	 * Falls back to the built-in URL until setBaseURL stores one under the same core-preferences
	 * key.
	 */
	public String getBaseURL() {
		return getCorePreferences().getString("sonic.registered", "https://beta.beacon-platform.example");
	}
	
	public Context getContext() {
		return mContext;
	}
	
	/**
	 * Double-checked lazy load under the instance lock; reloadPreferences resets it.
	 */
	public SharedPreferences getCorePreferences() {
		if (mCorePrefs == null) {
			synchronized(this) {
				if (mCorePrefs == null) {
					mCorePrefs = mContext.getSharedPreferences("sonic.prefs.core", Context.MODE_PRIVATE);
				}
			}
		}
		
		return mCorePrefs;
	}
	
	public SharedPreferences getPreferences() {
    	if (mPrefs == null) {
    		synchronized(this) {
    			if (mPrefs == null) {
    				mPrefs = mContext.getSharedPreferences("sonic.prefs", Context.MODE_PRIVATE);
    			}
    		}
    	}

    	return mPrefs;
	}
	
	public boolean isDebugging() {
		return mDebug;
	}

	/**
	 * Reports the live sampler state, whereas isListeningGlobal reports the persisted flag that
	 * setListening writes.
	 */
	public boolean isListening() {
		return mSampler == null ? false : mSampler.isListening();
	}
	
	public Boolean isListeningGlobal(){
		return getPreferences().getBoolean("sonic.running", false);
	}
	
	/**
	 * Holds the only pending background countdown so leavingForeground can cancel it before
	 * starting another.
	 */
	private CountDownTimer mBackgroundTimer;
	
	public void leavingForeground(){
		SharedPreferences.Editor editor = getPreferences().edit();
		editor.putBoolean("Application in Foreground", false);
		editor.commit();
	    // If we are put in background for 10 minutes end
		if (mBackgroundTimer != null) {
			mBackgroundTimer.cancel();
		}
		// 600000 ms is ten minutes, ticking once every 60000 ms, which only logs.
		mBackgroundTimer = new CountDownTimer(600000,60000) {

			@Override
			public void onFinish() {
				Log.d(TAG,"Turning off after 10 mins in background");
				// enteringForeground does not cancel the timer, so this flag check stops listening
				// only if the app is still in the background.
				if (!getPreferences().getBoolean("Application in Foreground", false)) {
					stopListening();
				}	
			}

			@Override
			public void onTick(long millisUntilFinished) {
				Log.d(TAG,"Countdown to turnoff");
			}
			
	      }.start();
	}
	
	public void markActivationEngaged(String uuid) {
		MarkEngagedTask task = new MarkEngagedTask(mContext, uuid, this);
	}
	
	/**
	 * Only valid for results whose task is a GetActivationTask, because the cast reads the beacon
	 * id from it.
	 */
	public void onActivationReceived(TaskResult result) {
		GetActivationTask task = (GetActivationTask) result.getTask();
		long code = task.getBeaconId();
		
    	Log.d(TAG, "Activations RECEIVED: " + result.isSuccess());
    	if (mClient == null) {
    		Log.e(TAG, "Activation RECEIVED, but client is null");
    	} else {
    		if (result.isSuccess()) {
    			// On success each activation is passed to the client separately; an empty list
    			// produces no callback.
    			List<Activation> activationList = (List<Activation>) result.getExtraInfo();
    			
    	    	Log.d(TAG, "Activations RECEIVED: " + activationList.size());
			for (Activation activation: activationList) {
				mClient.receivedActivation(code, activation);
			}
    		} else {
    			// A failed request still reaches the client, as a null activation for the beacon
    			// code.
    			mClient.receivedActivation(code, null);
    		}
    	}
	}

	/**
	 * May be called from the sampler's thread; posting to mMainHandler runs the client callback
	 * and database work on the thread the handler was created on.
	 */
	public void onBeaconFound(final long beaconCode) {
		mMainHandler.post(new Runnable() {
			
			@Override
			public void run() {
				boolean foundAction = false;
				
		        if (mClient != null) {
		        	foundAction = mClient.codeFound(beaconCode);
		        } else {
		        	Log.d(TAG, "Client is NOT SET");
		        }
		        
		        // A server lookup happens only when the client accepts the code and no cached
		        // trigger answers it.
		        if(foundAction && !cacheActivationsAvailable(beaconCode)) {
		        	if (!checkDeviceRegistration()) {
		        		Log.d(TAG, "Beacon found, but device is not registered");
		        	}
		        	
		        	// The activation request is made whether or not registration has completed;
		        	// the check above only starts registration if needed.
		        	new GetActivationTask(mContext, beaconCode, SonicSystem.this);
		        }
			}
		});
	}

	/**
	 * Each cached activation is passed to the client in its own call; a failure is reported as one
	 * call with null.
	 */
	public void onCacheUpdateReceived(TaskResult result) {
    	if (mClient == null) {
    		Log.e(TAG, "Update Cache Content RECEIVED, but client is null");
    	} else {
    		if (result.isSuccess()) {
    			List<Activation> activationList = (List<Activation>) result.getExtraInfo();
    	    	Log.d(TAG, "Cache Activations RECEIVED: " + activationList.size());
			for (Activation activation: activationList) {
				mClient.returnedAllOfflineActivations(activation);
			}
    		} else {
    			mClient.returnedAllOfflineActivations(null);
    		}
    	}		
	}

	/**
	 * The registered flag is stored only on success; a failure leaves it unset so the next
	 * checkDeviceRegistration tries again.
	 */
	public void onDeviceRegistered(TaskResult result) {
		if (result.isSuccess()) {
			Log.d(TAG, "Device registration succeeded");
			
			SharedPreferences.Editor e = getPreferences().edit();
			e.putBoolean("sonic.registered", true);
			e.commit();
		} else {
			Log.e(TAG, "Device registration failed");
		}
		
		// Clearing the task reference on both outcomes allows a new registration attempt.
		synchronized(this) {
			// Make note that we are done processing this one
			mRegisterTask = null;
		}
	}

	/**
	 * Request code 0 is registration, 1 is activation lookup and 3 is cache update; any other code
	 * is ignored.
	 */
	@Override
	public void onTaskComplete(TaskResult result) {
		switch (result.getTask().getRequestCode()) {
			// Register device
			case 0:
				onDeviceRegistered(result);
			break;
			
			// Get activation
			case 1:
				onActivationReceived(result);
			break;

			// Update cache content
			case 3:
				onCacheUpdateReceived(result);
			break;
		}		
	}
	

    /**
     * Forces both preference files to be re-read on their next access.
     */
    public void reloadPreferences() {
    	synchronized(this) {
    		mPrefs = null;
    		mCorePrefs = null;
    	}
    }

	/**
	 * Deletes the activation with this uuid and its content; returns true on every path, including
	 * when the lookup or a delete throws.
	 */
	public boolean removeActivation(String uuid) {
        Dao<Activation, String> activationDao;
        Dao<Content, Integer> contentDao;
        try {
        	activationDao = DatabaseHelper.get().getActivationDao();
        	contentDao = DatabaseHelper.get().getContentDao();
        	
    		QueryBuilder<Activation,String> qb = activationDao.queryBuilder();
    		qb.where().eq("uuid", uuid);
    		PreparedQuery<Activation> pq = qb.prepare();
    		Activation a = activationDao.queryForFirst(pq);

    		// The content row is removed before its activation.
    		contentDao.delete(a.getContent());
    		activationDao.delete(a);
        } catch (Exception e) {
            Log.e(TAG, "Exception is ", e);
        }
        
        return true;
	}
	
	/**
	 * Only disables the network; its saved configuration stays with WifiManager.
	 */
	public void removeWifi(int netId){
		
		WifiManager wifiManag;
		wifiManag = (WifiManager) mContext.getSystemService(
          Context.WIFI_SERVICE);
		wifiManag.disableNetwork(netId);
		
	}

	/**
	 * Empties the five SDK tables; the registered flag in preferences is left as it is.
	 */
	public void reset() {
		mRegisterTask = null;
		
		SQLiteDatabase db = DatabaseHelper.get().getWritableDatabase();
		
		db.execSQL("delete from activation");
		db.execSQL("delete from content");
		db.execSQL("delete from locations");
		db.execSQL("delete from content_trigger_content_mapping");
		db.execSQL("delete from contentTriggers");
	}
	
	/**
	 * Picks a scan window of 500, 750 or 950 from distances to stored locations near the last
	 * network fix, returning 750 if anything throws, for example while mlocManager or the fix is
	 * null.
	 */
	public float retrieveLocationConfiguration() {
		float scanWindow = 750;
		try{
			DatabaseHelper db = new DatabaseHelper(mContext);
	        Dao<SNLocation, Integer> locDao = db.get().getSNLocationDao();
	        QueryBuilder<SNLocation, Integer> qb = locDao.queryBuilder();
	        Where<SNLocation,Integer> w = qb.where(); 
            // mlocManager is set only after enablePassiveActivation or disablePassiveActivation
            // has run.
            Location loc = mlocManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
	        
	        w.and(
                    w.between("latitude", loc.getLatitude() - 1, loc.getLatitude() + 1),
                    w.between("longitude", loc.getLongitude() - 1, loc.getLongitude() + 1)
                    );
	        
	        PreparedQuery<SNLocation> snQuery = qb.prepare();
	        List<SNLocation> locs = locDao.query(snQuery);
	        
	        
	        int num = 0;
	        int sum = 0;
	        float distanceMod = 1;
	        float intermed = 0;
	        Location otherLocation = new Location("db");
	        for(SNLocation l : locs) {
	            otherLocation.setLatitude(l.getSNLocationLatitude());
	            otherLocation.setLongitude(l.getSNLocationLongitude());
	            int distance = (int)loc.distanceTo(otherLocation);
	            // Nearer locations are scaled down more: 8 km becomes 4000, 15 km becomes 10500,
	            // 40 km becomes 36000.
	            if(distance < 10000) distanceMod = 0.5f;
	            else if (distance < 20000) distanceMod = 0.7f;
	            else if (distance < 50000) distanceMod = 0.9f;
	            else distanceMod = 1.0f;
	            sum += (int)(distance * distanceMod);
	            num++;
	            // Integer division: one location 30 km away gives 27000, 27000/1/100000 is 0, so
	            // intermed is 0; an average of 150000 gives 1 times 750.
	            intermed = (sum / num / 100000) * 750.0f;
	        }
	        // An average below 100000 yields 0 and a window of 500, 100000 to 199999 yields 750,
	        // and 200000 or more yields 1500, capped to 950; no stored locations also gives 500.
	        if(intermed > 950) {
	            scanWindow = 950;
	        } else if (intermed < 500){
	            scanWindow = 500;
	        } else {
	            scanWindow = 750;
	        }
	    } catch (Exception e) {
	        Log.e(TAG, "Exception is ", e);
	    }
		
		return scanWindow;
	}
	
	/**
	 * Same derivation as getDeviceId, using the stored context.
	 */
	public String returnDeviceId(){
	    TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		final WifiManager wm = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
		final String tmDevice, androidId, tmSerial, info;
		final WifiInfo wifiInfo;
		
		tmDevice = "" + tm.getSimSerialNumber();
		androidId = "" + android.provider.Settings.Secure.getString(mContext.getContentResolver(), 
							android.provider.Settings.Secure.ANDROID_ID);

		wifiInfo = wm.getConnectionInfo();
		info = "" + wifiInfo.getMacAddress();
		tmSerial = "" + tm.getDeviceId() + "-" + info;
		
		UUID deviceUuid = new UUID(androidId.hashCode(), ((long)tmSerial.hashCode() << 32) | tmDevice.hashCode());
		return deviceUuid.toString();
	}

	
	/**
	 * A null URL is ignored and keeps the previous value.
	 */
	public void setBaseURL(String baseUrl) {
		if (baseUrl == null) return;
		
		getCorePreferences().edit().putString("sonic.registered", baseUrl).commit();
	}
	
	/**
	 * Persists the flag that isListeningGlobal reads, so it outlives the sampler.
	 */
	public void setListening(Boolean b) {
		SharedPreferences.Editor e = getPreferences().edit();
		e.putBoolean("sonic.running", b);
		e.commit();
	}

	/**
	 * Tears down in order: listening flag, sampler, database, then the singleton, after which
	 * initialize can build a new instance.
	 */
	public void shutdown() {
		setListening(false);

		if (mSampler != null) {
			mSampler.stopListening();
			mSampler.destroy();
			mSampler = null;
		}
		
		if (mDb != null) {
			mDb.close();
			mDb = null;
		}
		
		synchronized (SonicSystem.class) {
			mInstance = null;
		}
	}
	
	/**
	 * Creates the sampler once under the instance lock, then persists the listening flag before
	 * starting audio capture.
	 */
	public void startListening() {
		if (mSampler == null) {
			synchronized(this) {
				if (mSampler == null) {
					createSampler();
				}
			}
		}
		
		setListening(true);
		mSampler.startListening();
	}

	/**
	 * Function to stop the process associated with the recording of audio from the user's microphone.
	 */
	public void stopListening() {
		// The sampler is kept for reuse by startListening; only shutdown destroys it.
		if (mSampler != null) {
			mSampler.stopListening();
		}
		
		setListening(false);
	}
	
	public void switchDebug() {
		mDebug = !mDebug;
	}
	
	/**
	 * Runs the full detection path for a code without audio input.
	 */
	public void testBeaconFound(long code){
		onBeaconFound(code);
	}
	
	/**
	 * The result is handled by onCacheUpdateReceived through request code 3.
	 */
	public void updateCacheContent() {
		UpdateCacheContentTask task = new UpdateCacheContentTask(mContext, this);
	}
	
	/**
	 * Previous coordinates default to 0 when none are stored under "previous values".
	 */
	public void updateLocation(){
	    SharedPreferences locationPrefs = mContext.getSharedPreferences("previous values", 0);
	    
	    float prevLat = locationPrefs.getFloat("prevLat", 0);
	    float prevLong = locationPrefs.getFloat("prevLong", 0);
	    
	    UpdateLocationInformationTask ulTask = new UpdateLocationInformationTask(mContext, -1, prevLat, prevLong, 10, this);
    
	}
}
