/*
 * Tracks airplane mode and forwards each change to the media streamer. On each broadcast it reads
 * the current setting and compares it with the last value it saw, kept in a static field. Only a
 * new value is logged and sent, first to the home screen's streamer if it is bound, otherwise to
 * the widget provider's streamer if it has one. Any exception is logged and swallowed.
 */
package com.zalralor.app_553;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.zalralor.app_553.home.AbstractHome;
import com.zalralor.helpers.Logger;
import com.zalralor.widget.MoroWidgetProvider;

public class ServiceStateBroadcastReceiver extends BroadcastReceiver {
	public static final String TAG = ServiceStateBroadcastReceiver.class.getName();

	/**
	 * The value is static, so it is shared by every receiver instance. It stays null until the
	 * first broadcast, which therefore always counts as a change.
	 */
	public static Boolean airplaneMode;
	
	@Override
	public void onReceive(Context context, Intent intent) {	
		try {
			// If the setting is missing, the default of 0 reads as airplane mode off.
			boolean newAirplaneMode = Settings.System.getInt(context.getContentResolver(), 
				      Settings.System.AIRPLANE_MODE_ON, 0) != 0;
			
			if (airplaneMode == null || newAirplaneMode != airplaneMode.booleanValue()) {
				Logger.logi(TAG, "AirplaneMode = "+newAirplaneMode);
				airplaneMode = newAirplaneMode;
				
				if (AbstractHome.isMediaStreamerBound()) {
					AbstractHome.getMediaStreamer().broadcastAirplaneModeChanged( airplaneMode );
				} else if (MoroWidgetProvider.getMediaStreamer() != null) {
					MoroWidgetProvider.getMediaStreamer().broadcastAirplaneModeChanged( airplaneMode );
				}
			}
		} catch (Exception e) {
			Logger.loge(TAG, e.toString());
		}
	}
}
