/*
 * Runs the sonic beacon listener in the background, acting as the SDK's SonicClient and serving
 * app clients over a Messenger. onCreate initializes SonicAPI and starts listening. codeFound
 * filters repeat beacons through mBeaconsFound. receivedActivation either shows content now or
 * schedules an alarm that comes back through AlarmReceiver to onStartCommand. createNotification
 * saves content to a file-backed map, pings clients and may open a screen and vibrate.
 * checkShutdown calls safeStop, which releases the wake-lock references taken by sendWakefulWork,
 * once no client is registered and the SDK is not listening or has heard nothing within
 * LISTEN_IN_BG_TIMEOUT.
 */
package com.zalralor.app_553.cyberen;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.Vibrator;

import com.zalralor.app_553.NotificationServicePopup;
import com.zalralor.app_553.R;
import com.zalralor.constants.AppSections;
import com.zalralor.constants.IntentExtras;
import com.zalralor.helpers.AppContext;
import com.zalralor.helpers.ConfigurationManager;
import com.zalralor.helpers.FileSystemAccessor;
import com.zalralor.helpers.Logger;
import com.zalralor.helpers.PreferenceManager;
import com.zalralor.helpers.StringHelper;
import com.cyberen.sdk.SonicAPI;
import com.cyberen.sdk.SonicClient;
import com.cyberen.sdk.SonicVersion;
import com.cyberen.sdk.db.objects.Activation;
import com.cyberen.sdk.db.objects.Content;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

public class DetectService extends Service implements SNConstants, SonicClient {
	
	// Constants
	private static final String TAG = DetectService.class.getName();
	private static final String LOCK_NAME_STATIC = DetectService.class.getName();
	/**
	 * Shared by every instance and created lazily in getLock; it is reference counted, so each
	 * acquire needs its own release.
	 */
	private static volatile PowerManager.WakeLock mWakeLock = null;
	
	// Variables
	private LinkedList<BeaconFound> mBeaconsFound = new LinkedList<BeaconFound>();
	/**
	 * Reply messengers of registered clients; a client whose send fails is removed in
	 * broadcastClientMessage.
	 */
	private LinkedList<Messenger> mClients = new LinkedList<Messenger>();
	private Handler mShutdownHandler = new Handler();
	private FileSystemAccessor files;
	private PreferenceManager prefMan;
	private Application mApplication;
	/**
	 * Set on each plain start and on each detected code; checkShutdown compares its age with
	 * LISTEN_IN_BG_TIMEOUT to keep listening for a while after the last beacon.
	 */
	private long mLastBeaconFoundMillis;
	
	/**
	 * Posted by checkShutdown to run again every BEACON_EXPIRATION_MILLIS while a beacon was heard
	 * recently; stopCheckShutdown cancels it.
	 */
	private Runnable mShutdownCheckAction = new Runnable() {
		
		@Override
		public void run() {
			checkShutdown();
		}
	};
	
	/**
	 * Synchronized so two threads cannot create separate wake locks; a partial lock keeps the CPU
	 * running while the screen may be off.
	 */
	private synchronized static PowerManager.WakeLock getLock(Context context) {
		if (mWakeLock == null) {

			PowerManager mgr = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			
			mWakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOCK_NAME_STATIC);
			mWakeLock.setReferenceCounted(true);
			
		}
		return mWakeLock;
	}
	
	/**
	 * Acquires before startService so the device cannot sleep between the alarm broadcast and the
	 * service running; each call adds one lock reference.
	 */
	public static void sendWakefulWork(Context ctxt, Intent i)
	{
		getLock(ctxt).acquire();
		ctxt.startService(i);
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		Logger.logi(TAG, "DetectService onBind()");
		return mMessenger.getBinder();
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		
		Logger.logi(TAG, "DetectService onUnbind()");

		// Listening stops when the last bound client leaves, so a later checkShutdown goes on to
		// stop the service.
		final SonicAPI sn = SonicAPI.get();
		if(sn != null) {
			sn.stopListening();
		}
		
		return super.onUnbind(intent);
	}
	
	@Override
	public void onCreate() {
		
		Logger.logd(TAG, "DetectService onCreate()");
		
		super.onCreate();
		
		mApplication = (Application)getApplication();
		
		AppContext.set(mApplication);

		prefMan = new PreferenceManager();

		//Sonic Notify
		final String snAppId = ConfigurationManager.getConfig(mApplication).getValue("kCybeRenAppID");
		// The service is the SDK's client: an instance a screen made first (without a client) is replaced.
		SonicAPI.recycle();
		SonicAPI.initialize(this, SonicVersion.VERSION_NATIVE_32BIT, this, snAppId);
		
		final SonicAPI sn = SonicAPI.get();
		if(sn != null) {
			sn.startListening();
		}
	}
	
	@Override
	public void onDestroy() {
		
		try{
			// Any exception, including the one thrown when no SonicAPI instance exists, is logged
			// as a warning so destruction still completes.
			SonicAPI.get().shutdown();
			SonicAPI.recycle();
		} catch (Exception e) {
			Logger.logw(TAG, StringHelper.build("Failed to cleanly shutdown sonic (probably not an issue)", e.toString()));
		}
		
		Logger.logd(TAG, "Destroyed Service");
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		Logger.logd(TAG, "DetectService onStartCommand()");
				
		int ret;
		
		// A null intent (as on a sticky restart), a missing action or any action other than
		// ACTION_ALARM_NOTIF counts as a plain start: listening resumes and the background timer
		// counts from now.
		if(intent == null || intent.getAction() == null
				|| !intent.getAction().equals(ACTION_ALARM_NOTIF)){
			
			mLastBeaconFoundMillis = System.currentTimeMillis();
			
			SonicAPI.get().startListening();

			Logger.logd(TAG, "Starting service");
			//Actions for Starting if an alarm is not setting off this intent
			ret = START_STICKY;
			
		} else {
			
			//Actions for processing scheduled alarm checks
			final String uuid = intent.getStringExtra(EXTRA_ACTIVATION_UUID);
			
			// An id means the alarm was set for one activation's show time, so its notification is
			// built now.
			if(uuid != null){
				final SonicAPI sn = SonicAPI.get();
				final Activation activation = sn.getActivation(uuid);
				
				if(activation != null){
					createNotification(activation);
				}
				else
				{
					Logger.loge(TAG, "Activation is null");
				}
			} else {
				// Without an id this is the ALARM_TIMEOUT check of content due later: its alarm is
				// set again.
				for(Content content : SonicAPI.get().getAllScheduledContentInTheFuture()){
					scheduleNotificationAlarmCheck(SonicAPI.get().getActivation(content.getActivationUuid()));
				}
			}
			
			//Keep the service alive if clients are connected
			ret = mClients != null && mClients.size() > 0 ? START_STICKY :
																	START_NOT_STICKY;
		}
		
		return ret;
	}
	
	private void stopCheckShutdown(){
		mShutdownHandler.removeCallbacks(mShutdownCheckAction);
	}
	
	/**
	 * With a client registered, the pending check is cancelled and nothing stops. Otherwise a
	 * listening SDK that heard a beacon within LISTEN_IN_BG_TIMEOUT reschedules the check, and
	 * every other case stops listening and calls safeStop. Example: last beacon 90 s ago gives
	 * 90000 < 120000, so the check runs again in 60 s.
	 */
	private void checkShutdown(){
		
		if(isClientConnected()){
			Logger.logd(TAG, "Clients are connected, not shutting down");
			mShutdownHandler.removeCallbacks(mShutdownCheckAction);
		} else {
			
			if(SonicAPI.get()== null)
			{
				Logger.loge(TAG, "SONICAPI get is null");
			}else if(!SonicAPI.get().isListening())
			{
				Logger.logd(TAG, "is Listenting is false");
			}
			
			if(SonicAPI.get()!= null && SonicAPI.get().isListening()
				&& System.currentTimeMillis() - mLastBeaconFoundMillis < LISTEN_IN_BG_TIMEOUT){
				
				Logger.logd(TAG, "Found a beacon recently, not shutting down yet");
				
				mShutdownHandler.postDelayed(mShutdownCheckAction, BEACON_EXPIRATION_MILLIS);
			} else {
				try {
					
					if(!(SonicAPI.get()==null))
						{
							SonicAPI.get().stopListening();
						}
					
				} catch(Exception e){
					Logger.logw(TAG, StringHelper.build("Stop listen failed", e.toString()));
				}
				
				safeStop();
			}
		}
		
	}
	
	private boolean isClientConnected(){
		return mClients != null && mClients.size() > 0;
	}
	
	/**
	 * Handles client requests on the thread that created the service; msg.what selects the action,
	 * and codes with no case are ignored.
	 */
	private final Messenger mMessenger = new Messenger(new Handler()
	{
		
		@Override
		public void handleMessage(Message msg) {
			
			final Bundle data = msg.getData();
			
			switch (msg.what)
			{
			
				case MSG_START_BACKGROUND_TIMER:
					
					// Runs the same check as MSG_STOP_SERVICE; with a client still registered it
					// only cancels any pending check.
					checkShutdown();
					
					break;
					
				case MSG_STOP_BACKGROUND_TIMER:
					
					stopCheckShutdown();
					
					break;
			
				case MSG_REGISTER_CLIENT:
					
					// The same messenger can be added more than once; each MSG_UNREGISTER_CLIENT
					// removes one entry.
					mClients.add(msg.replyTo);
					
					break;
					
				case MSG_UNREGISTER_CLIENT:
					
					mClients.remove(msg.replyTo);
					
					break;
				case MSG_START_SEARCHING_FOR_SONIC_BEACON:
					
					final SonicAPI shutdown = SonicAPI.get();
					shutdown.startListening();
					
					break;
				
				case MSG_STOP_SEARCHING_FOR_SONIC_BEACON:
					
					final SonicAPI clear = SonicAPI.get();
					clear.stopListening();
					
					break;
					
				case MSG_STOP_SERVICE:
					
					checkShutdown();
				
					break;
					
				case MSG_BEACON_TEST:
					// arg1 holds the beacon code to simulate; the reserved BEACON_RESET_CODE value
					// clears all state instead.
					if(msg.arg1 == BEACON_RESET_CODE)
					{
						resetAll();
					}
					else
					{
						SonicAPI.get().testBeaconFound(msg.arg1);
					}
					break;
					
				case MSG_RESET:
					resetAll();
					break;
					
				case MSG_ENGAGED:
					final SonicAPI api = SonicAPI.get();
					api.markActivationEngaged(data.getString(BUNDLE_ACTIVATION_UUID));
					break;
					
				case MSG_ENABLE_PASSIVE:
					SonicAPI.get().enablePassiveActivation();
					break;
				
				case MSG_DISABLE_PASSIVE:
					SonicAPI.get().disablePassiveActivation();
					break;
					
				case MSG_GET_UUID:
					final Bundle msgBundle = new Bundle();
					msgBundle.putString(BUNDLE_UUID, SonicAPI.get().getDeviceId());
					// The reply goes to every registered client, not only to the sender.
					broadcastClientMessage(MSG_RETURN_UUID, 0, 0, msgBundle);
					break;
					
			}
		}
	});
	
	@Override
	public void returnedAllOfflineActivations(Activation activation) {
		if (activation != null)
		Logger.loge(TAG, "Returned Offline Activations with content that should be cached " + activation.getContent().getTitle());
	}
	
	
	//Helper methods
	
	private void scheduleNotificationAlarmCheck(Activation activation){
		
		// The alarm fires at the earlier of the content's show time and now plus ALARM_TIMEOUT.
		// Only when the show time is earlier does the intent carry the activation id, with the
		// id's hash as request code so each activation keeps its own alarm; otherwise the shared
		// ALARM_REQ_NOTIF alarm is replaced and serves as the periodic recheck. Example: a show
		// time 10 min away is before now+30 min, so the alarm fires then, carrying the id.
		final AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		long nextTime = System.currentTimeMillis() + ALARM_TIMEOUT;
		String uuid = null;
		
		final Content content = activation.getContent();
		
		if(content.getShowTime() < nextTime){
			nextTime = content.getShowTime(); 
			uuid = content.getActivationUuid();
		}
		
		final Intent intent = new Intent(ACTION_ALARM_NOTIF);
		
		if(uuid != null){
			intent.putExtra(EXTRA_ACTIVATION_UUID, uuid);
		}
		
		final PendingIntent pendingIntent = PendingIntent.getBroadcast(this, uuid != null ? uuid.hashCode() : ALARM_REQ_NOTIF,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		am.set(AlarmManager.RTC_WAKEUP, nextTime, pendingIntent);
	}
	
	/**
	 * Records when a beacon code was heard; equality and hash use only the code, so list lookups
	 * match any record for the same beacon.
	 */
	private static class BeaconFound {
		
		private long mBeaconId;
		private long mFoundMillis;
		private long mLifeMillis;
		
		public BeaconFound(long beaconId){
			mBeaconId = beaconId;
			mFoundMillis = System.currentTimeMillis();
		}
		
		public long getBeaconId(){
			return mBeaconId;
		}
		
		public long getFoundMillis(){
			return mFoundMillis;
		}
		
		public long getLifeMillis(){
			return mLifeMillis;
		}
		
		/**
		 * Also refreshes mLifeMillis, which getLifeMillis then reports; a record older than
		 * BEACON_EXPIRATION_MILLIS counts as expired.
		 */
		public boolean isExpired(){
			mLifeMillis = System.currentTimeMillis() - mFoundMillis;
			return mLifeMillis > BEACON_EXPIRATION_MILLIS;
		}
		
		@Override
		public int hashCode() {
			return (int)(mBeaconId);
		}
		
		@Override
		public boolean equals(Object o) {
			return mBeaconId == ((BeaconFound)o).getBeaconId();
		}
	}
	
	/**
	 * Returns false when an unexpired record for beaconId exists, and otherwise true after pruning
	 * expired records. The scan returns at the first match, so pruning happens only on the true
	 * path. Example: a record 30 s old for the same id blocks it; at 70 s the record is pruned and
	 * the id passes.
	 */
	private boolean checkActivationHistory(long beaconId){
		
		synchronized(mBeaconsFound){

			boolean isValid = true;

			final ArrayList<BeaconFound> beaconsToRemove = new ArrayList<BeaconFound>();

			for(BeaconFound beacon: mBeaconsFound){
				if (beacon.isExpired()) {

					Logger.logd(TAG, String.format("Beacon expired %d with life %d", beacon.getBeaconId(), beacon.getLifeMillis()));

					beaconsToRemove.add(beacon);

				} else {

					if (beacon.getBeaconId() == beaconId) {

						Logger.logd(TAG, String.format("Beacon (%d) was shown less than %d milliseconds ago at %d", beaconId, beacon.getLifeMillis(), beacon.getFoundMillis()));	

						return false;
					}
				}
			}

			mBeaconsFound.removeAll(beaconsToRemove);

			return isValid;
		}
	}

	/**
	 * Merges the activation's content into a map keyed by content id, read from and written back
	 * to a file named after the band id. Content already flagged deleted is left as it is and
	 * nothing else happens. Otherwise clients are pinged, autoEngage picks an action ("1" opens
	 * CybeRen with the URL, "2" shows a popup, "3" only logs), and the device vibrates at most
	 * once per VIBRATE_TIMEOUT.
	 */
	private void createNotification(Activation activation)
	{
		final Content content = activation.getContent();
		final String title = content.getTitle();
		final String description = content.getDescription();
		final long contentId = content.getId();
		
		if(files == null)
		{
			files = FileSystemAccessor.getInstance();
		}
		
		final String fileName = StringHelper.build(ConfigurationManager.getConfig(mApplication).getBandId(), "snf237459283");
		
		final Object file = files.getReadFileToObject(mApplication, fileName);
		
		HashMap<Long, SonicNotifytModel> snContentMap;
		boolean deleted = false;
		SonicNotifytModel snContent;
		
		// A missing file starts an empty map; otherwise the file's object is taken to be this map
		// type.
		if(file != null)
		{
			snContentMap = (HashMap<Long, SonicNotifytModel>)file;
		} else {
			snContentMap = new HashMap<Long, SonicNotifytModel>();
		}
		
		//If it contains the snContent, we want to maintain the "deleted" flag, so we don't show snContent
		//we don't want the user to see again.
		if(snContentMap.containsKey(contentId))
		{
			snContent = snContentMap.get(contentId);
			deleted = snContent.getDeleted();
		} else {
			snContent = new SonicNotifytModel();
		}
		
		if (!deleted){
			snContent.setContentId(contentId);
			snContent.setActivationId(content.getActivationUuid());
			snContent.setTitle(title);
			snContent.setDescription(description);
			snContent.setContentUrl(content.getField("contentUrl"));
			snContent.setExpiresOn(content.getExpiresOn());
		
			snContentMap.put(contentId, snContent);
			files.putObjectToFile(mApplication, fileName, snContentMap);
	
			// pings notifications page to update
			broadcastClientMessage(MSG_ACTIVATION_RECEIVED, 0, 0, null);
			
			final String autoEngage;
			
			// Any failure here, from opening a screen to vibrating, is logged and skips the
			// remaining steps; the content is already saved by then.
			try {
				autoEngage = content.getField("autoEngage");
			
				if("1".equals(autoEngage))
				{
					final Intent notificationIntent = new Intent(this, CybeRen.class);
					notificationIntent.putExtra(IntentExtras.get("autoStart"), true);
					notificationIntent.putExtra(IntentExtras.get("autoStartUrl"), snContent.getContentUrl());
					notificationIntent.putExtra(IntentExtras.get("autoStartTitle"), snContent.getTitle());
					final PendingIntent pNotificationIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					pNotificationIntent.send();
				} else if ("2".equals(autoEngage))
				{
					final Intent dialogIntent = new Intent(this, NotificationServicePopup.class);
					dialogIntent.putExtra(IntentExtras.get("message"), getString(R.string.sonic_notify_dialog));
					dialogIntent.putExtra(IntentExtras.get("title"), snContent.getTitle());
					dialogIntent.putExtra(IntentExtras.get("initiator"), AppSections.SONIC_NOTIFY);
					dialogIntent.putExtra(IntentExtras.get("action"), snContent.getContentUrl());
					dialogIntent.putExtra(IntentExtras.get("id"), TAG.hashCode());
					final PendingIntent pDialogIntent = PendingIntent.getActivity(this, 0, dialogIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					pDialogIntent.send();
				}
				else if ("3".equals(autoEngage))
				{
					Logger.logd(TAG, "Auto Engage On - background");
				}
			
				final SharedPreferences prefs = prefMan.getSNPreferences();
				final long lastVibrate = prefs.getLong(PREF_LAST_VIBRATE, 0);

				// Example: a vibration 10 min ago gives 600000, not above 900000, so there is no
				// vibration; the timestamp lives in SN preferences and survives restarts.
				if(System.currentTimeMillis() - lastVibrate > VIBRATE_TIMEOUT)
				{
					((Vibrator)getSystemService(Service.VIBRATOR_SERVICE)).vibrate(300);

					final SharedPreferences.Editor editor = prefs.edit();
					editor.putLong(PREF_LAST_VIBRATE, System.currentTimeMillis());
					editor.commit();
				}
			} catch (Exception e) {
				Logger.loge(TAG, e.toString());
			}
		}
	}
	
	/**
	 * Clears the SDK state, every SN preference including the last-vibrate time, and the
	 * repeat-beacon history, then pings clients to refresh.
	 */
	private void resetAll()
	{
		SonicAPI.get().reset();
		prefMan.getSNPreferences().edit().clear().commit();
		synchronized(mBeaconsFound){
			mBeaconsFound.clear();
		}
		// pings notifications page to update
		broadcastClientMessage(MSG_ACTIVATION_RECEIVED, 0, 0, null);
	}
	
	private void broadcastClientMessage(int msgId, int arg1, int arg2, Bundle bundle){
		
		final Message msg = Message.obtain(null, msgId, arg1, arg2);
		
		if(bundle != null){
			msg.setData(bundle);
		}
		
		// Runs backward so removing a dead client by index does not skip the next one; each client
		// receives its own copy from Message.obtain(msg).
		for (int i = mClients.size() - 1; i >= 0; i--) {
            try {
                mClients.get(i).send(Message.obtain(msg));
            } catch (RemoteException e) {
                mClients.remove(i);
            }
        }
	}
	
	private void safeStop()
	{
		// Releases every reference taken by sendWakefulWork acquires.
		while(getLock(this).isHeld())
		{
			getLock(this).release();
		}
		stopSelf();
	}
	
	/**
	 * Stops the service directly; unlike safeStop, it leaves wake-lock references held.
	 */
	public void stopService()
	{
		stopSelf();
	}

	@Override
	public void receivedActivation(long beaconCode, Activation activation) {
		
		// A null activation removes the beacon's history record so the same code can be acted on
		// again at once.
		if(activation == null){
			
			//Remove hash record so we still show beacon 
			final BeaconFound beacon = new BeaconFound(beaconCode);
			
			synchronized(mBeaconsFound){
				mBeaconsFound.remove(beacon);
			}
			
		} else {
			
			final long showTime = activation.getContent().getShowTime();
			long currMillis = System.currentTimeMillis();
			
			// Content whose show time has passed is handled now; a future show time goes to
			// scheduleNotificationAlarmCheck.
			if(showTime < currMillis)
			{
		
				Logger.logi(TAG, StringHelper.build("Activation for beacon id: ",
						String.valueOf(beaconCode), "; uuid:", activation.getUuid()));
			
				// A positive past show time still goes through an alarm, which fires at once
				// carrying the activation id; a show time of zero or less builds the notification
				// directly.
				if(activation.getContent().getShowTime() > 0){
					scheduleNotificationAlarmCheck(activation);
				} else {
					createNotification(activation);
				}
				
				final Bundle bundle = new Bundle();
				bundle.putString(BUNDLE_ACTIVATION_UUID, activation.getUuid());

				// pings notifications page to update
				broadcastClientMessage(MSG_ACTIVATION_RECEIVED, 0, 0, bundle);
				
			} else {
				scheduleNotificationAlarmCheck(activation);
			}
		}
	}

	/**
	 * Returns true only for a non-zero code with no unexpired record. Every call refreshes the
	 * background timer and notifies clients. The second contains check under the lock catches a
	 * record another thread added after checkActivationHistory ran.
	 */
	@Override
	public boolean codeFound(long beaconId) {
		
		mLastBeaconFoundMillis = System.currentTimeMillis();
		
		Logger.logd(TAG, "Found beacon with id: " + beaconId);
		
		boolean beaconIsValid = false;
		
		broadcastClientMessage(MSG_BEACON_FOUND, 0, 0, null);
		
		if(beaconId != 0 && checkActivationHistory(beaconId)){
			
			Logger.logd(TAG, "Valid beacon found; going to attempt to get an activation: " + beaconId);
			
			final BeaconFound beacon = new BeaconFound(beaconId);
			
			synchronized(mBeaconsFound){
				if(mBeaconsFound.contains(beacon)){
					Logger.logw(TAG, "Final check found beacon record: " + beaconId);
				} else {
					beaconIsValid = true;
					mBeaconsFound.add(beacon);
				}
			} 
			
		} else {
			Logger.loge(TAG, "Ignoring beacon: " + beaconId);
		}
		
		return beaconIsValid;
	}

}
