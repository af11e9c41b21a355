/*
 * Handles a broadcast by only logging an info line marking the device boot; any exception thrown
 * while logging is caught and logged as an error.
 */
package com.zalralor.app_553;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalralor.helpers.Logger;

public class DeviceBootedBroadcastReceiver extends BroadcastReceiver {
	public static final String TAG = DeviceBootedBroadcastReceiver.class.getName();

	@Override
	public void onReceive(Context context, Intent intent) {
		try{
			Logger.logi(TAG, "*****************DEVICE BOOTED *************************");
		} catch(Exception e){
			Logger.loge(TAG, e.toString());
		}
	}
}
