/*
 * Shows a pushed notification as a dialog. onCreate reads the id, text, title, queue id, action
 * and initiator from the launch extras, cancels the matching status-bar notification and opens the
 * dialog. Pressing OK reports the push to the tracking URL when a queue id is present, launches
 * the action when one is given, and then closes the activity.
 */
package com.zalralor.app_553;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.zalralor.constants.AppSections;
import com.zalralor.constants.IntentExtras;
import com.zalralor.factory.ThreadFactory;
import com.zalralor.framework.AbstractActivity;
import com.zalralor.helpers.AppContext;
import com.zalralor.helpers.HttpClient;
import com.zalralor.helpers.LaunchActionHelper;
import com.zalralor.helpers.StringHelper;
import com.zalralor.helpers.Utils;

public class NotificationServicePopup extends AbstractActivity {
	public static final String TAG = NotificationServicePopup.class.getName();
    private static final int DIALOG_NOTIFICATION = 0;
	
	private NotificationManager noteMan;
	private String message;
	private int notificationId;
	private String queueId;
	private String title;
	private String actionUrl;
	private String initiator;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notification_service_popup);
		LinearLayout windowContainer = (LinearLayout) findViewById(R.id.window_container);
		// 0 is transparent, so only the dialog shows over whatever lies behind this activity.
		windowContainer.setBackgroundColor(0);
		
		notificationId = extras.getInt(IntentExtras.get("id"));
		message = extras.getString(IntentExtras.get("message"));
		title = extras.getString(IntentExtras.get("title"));
		queueId = extras.getString(IntentExtras.get("queueId"));
		actionUrl = extras.getString(IntentExtras.get("action"));
		initiator = extras.getString(IntentExtras.get("initiator"));
		
		// With no initiator (a push message) the action is launched as from the home section.
		if (Utils.isEmpty(initiator))
			initiator = AppSections.HOME;
		
		// An empty title falls back to the app name from the config.
		if (Utils.isEmpty(title))
			title = confMan.getAppName();
		
		noteMan = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Cancels the notification that has the id from the extras, so it leaves the status bar
		// once the popup opens.
		noteMan.cancel(notificationId);
		
		showDialog(DIALOG_NOTIFICATION);
	}
	
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// The id is not checked, so every dialog request gets this same alert.
		return new AlertDialog.Builder(this)
        .setIcon(R.drawable.icon)
        .setTitle(title)
        .setMessage(message)
        .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
    			if(!Utils.isEmpty(queueId))
    				trackPush();
            	
            	if(!Utils.isEmpty(actionUrl))
            		new LaunchActionHelper(context, actionUrl, initiator,title);
            	
            	finish();
            }
        }).create();
	}
	
	
	/** Tracks the push notification */
	private void trackPush() {
		// The request runs on its own named thread so the OK click does not wait on the network;
		// the response string is not used.
		Thread t = ThreadFactory.newThread(new Runnable() {
			public void run() {
        		// The queue id is sent as "queue-" followed by the id, e.g. "queue-42", under the
        		// Push tracking category.
        		String url = confMan.getTrackUrl("Push", StringHelper.build("queue-", queueId));
        		HttpClient httpClient = HttpClient.getInstance(AppContext.get());
        		httpClient.makeHttpGetRequestGetString(url);
			}
		}, StringHelper.build(TAG, "->", "trackPush()"));
		t.start();
	}
}
