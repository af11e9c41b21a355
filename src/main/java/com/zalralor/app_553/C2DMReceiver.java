/*
 * Handles Cloud-To-Device messaging callbacks. Registration posts the device id, band id and token
 * to the push-save URL, and unregistration posts the device and band ids to the push-delete URL;
 * each request runs on its own new thread. Errors are shown as a long toast posted through the
 * handler. Each incoming message becomes a status-bar notification whose tap opens
 * NotificationServicePopup with the message fields as extras. The registration, unregistration and
 * message callbacks catch any exception and log it.
 */
package com.zalralor.app_553;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.widget.Toast;

import com.google.android.c2dm.C2DMBaseReceiver;
import com.zalralor.constants.IntentExtras;
import com.zalralor.factory.ThreadFactory;
import com.zalralor.helpers.AppContext;
import com.zalralor.helpers.ConfigurationManager;
import com.zalralor.helpers.HttpClient;
import com.zalralor.helpers.Logger;
import com.zalralor.helpers.StringHelper;
import com.zalralor.views.MoroToast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class C2DMReceiver extends C2DMBaseReceiver {
	public static final String TAG = C2DMReceiver.class.getName();
	/**
	 * new Handler() binds to the Looper of the thread that constructs the receiver, and onError
	 * posts its toast there.
	 */
	private Handler handler = new Handler();

	public C2DMReceiver() {
		// The sender id from C2DMConfig is handed to the base receiver.
		super(C2DMConfig.C2DM_SENDER);
	}
	
	@Override
	public void onError(Context context, final String errorId) {
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				// The toast text is the push_error string, a blank line, then the raw error id.
				MoroToast.makeText(StringHelper.build(getString(R.string.push_error), "\n\n", errorId), Toast.LENGTH_LONG);					
			}
		});

	}
	
	@Override
	public void onRegistered(Context context, String registrationId)	throws IOException {
		try {
			// AppContext is set from the application context before the configuration lookup,
			// which reads it back through AppContext.get().
			AppContext.set(getApplicationContext());
			final ConfigurationManager confMan = ConfigurationManager.getConfig(AppContext.get());
			String dataSource = confMan.getPushServiceSaveUrl();
			final List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("device_id", confMan.getDeviceId()));
			params.add(new BasicNameValuePair("band_id", confMan.getBandId()));
			params.add(new BasicNameValuePair("token", registrationId));
			
			final HttpClient httpClient = HttpClient.getInstance(context);
			// A final copy is needed so the anonymous Runnable can capture the URL.
			final String finalDataSource = dataSource;
			
			// The POST runs on a named new thread, so the callback returns without waiting for the
			// network. Exceptions thrown by postRequest inside that thread are outside this try
			// block.
			ThreadFactory
				.newThread(new Runnable() {
		
					public void run() {
						httpClient.postRequest(finalDataSource, params);
					}
				}, StringHelper.build(TAG, "->onRegistered().pushServiceSave"))
				.start();			
		}
		catch (Exception e) {
			Logger.loge(TAG, "An error occured while sending push registrationId to server for onRegistered()");
		}		

	}	
	
	@Override
	public void onUnregistered(Context context) {
		try {
			AppContext.set(getApplicationContext());
			final ConfigurationManager confMan = ConfigurationManager.getConfig(AppContext.get());
			// Unregistration sends no token, only the device and band ids.
			String dataSource = confMan.getPushServiceDeleteUrl();
			final List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("device_id", confMan.getDeviceId()));
			params.add(new BasicNameValuePair("band_id", confMan.getBandId()));
			
			final HttpClient httpClient = HttpClient.getInstance(context);
			final String finalDataSource = dataSource;
			
			ThreadFactory
				.newThread(new Runnable() {
		
					public void run() {
						httpClient.postRequest(finalDataSource, params);
					}
				}, StringHelper.build(TAG, "->onUnregistered().pushServiceDelete"))
				.start();			
		}
		catch (Exception e) {
			Logger.loge(TAG, "An error occured while sending push registrationId to server for unregistered()");
		}		
	}	

	@Override
	protected void onMessage(Context context, Intent intent) {
		try {
			// If the intent carries no extras, getExtras() returns null, and the resulting
			// exception is logged by the catch below.
			String alert = intent.getExtras().getString(C2DMConfig.C2DM_MESSAGE_EXTRA);
			String title = intent.getExtras().getString(C2DMConfig.C2DM_TITLE_EXTRA);
			String action = intent.getExtras().getString(C2DMConfig.C2DM_ACTION_EXTRA);
			String queueId = intent.getExtras().getString(C2DMConfig.C2DM_QUEUE_ID);

			String contentTitle = getString(R.string.app_name);
			int icon = R.drawable.icon;
			// The ticker is push_notification_from formatted with the app name.
			CharSequence tickerText = String.format(getString(R.string.push_notification_from), contentTitle);
			CharSequence contentText = alert;
			
			Intent notificationIntent = new Intent(this, NotificationServicePopup.class);
			notificationIntent.putExtra(IntentExtras.get("message"), alert);
			notificationIntent.putExtra(IntentExtras.get("title"), title);
			notificationIntent.putExtra(IntentExtras.get("action"), action);
			notificationIntent.putExtra(IntentExtras.get("queueId"), queueId);
			// The id extra is the same TAG.hashCode() value later used for notify, so the popup
			// receives the notification's id.
			notificationIntent.putExtra(IntentExtras.get("id"), TAG.hashCode());
			// FLAG_UPDATE_CURRENT puts a later message's extras into the existing PendingIntent.
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	
	        Notification notification = new Notification(icon, tickerText, System.currentTimeMillis());
	        // The alert text is passed as the notification title and the ticker text as its body.
	        notification.setLatestEventInfo(this, contentText, tickerText, contentIntent);
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	        // A fixed notification id means each new message replaces the previous notification
	        // instead of adding another.
	        notificationManager.notify(TAG.hashCode(), notification);
		}
		catch (Exception e) {
			Logger.loge(TAG, e.getMessage());
		}
	}	
	
	
}
