/*
 * Turns a fired alarm broadcast into work for DetectService: it builds an ACTION_ALARM_NOTIF
 * intent, carries over the activation id when the alarm had one, and starts it through
 * sendWakefulWork so a wake lock is held first.
 */
package com.zalralor.app_553.cyberen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalralor.helpers.Logger;

public class AlarmReceiver extends BroadcastReceiver {
	
	private static final String TAG = AlarmReceiver.class.getName();
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		Logger.logi(TAG, "Alarm Receiver triggered");
		
		final String uuid = intent.getStringExtra(SNConstants.EXTRA_ACTIVATION_UUID);
        final Intent i = new Intent(context, DetectService.class);
        i.setAction(SNConstants.ACTION_ALARM_NOTIF);
        
        if(uuid != null){
        	i.putExtra(SNConstants.EXTRA_ACTIVATION_UUID, uuid);
        }
    
        DetectService.sendWakefulWork(context, i);		
	}
}
