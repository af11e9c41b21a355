/*
 * Implements every location callback by only writing a debug or warning log line tagged with the
 * caller's token, keeping no state. Subclasses override onLocationChanged and call super to keep
 * the log line.
 */
package com.zalralor.helpers;

import android.location.Location;
import android.os.Bundle;

import com.zalralor.events.MoroLocationListener;

public class LocationAdapter implements MoroLocationListener 
{
	public static final String TAG = LocationAdapter.class.getName();
	
	/**
	 * Shown in brackets in each log line so instances can be told apart.
	 */
	private String logToken;
	
	public LocationAdapter(String logTokenRef) 
	{
		this.logToken = logTokenRef;
	}
	
	public void onLocationChanged(Location location) 
	{ 
		if(location != null) 
		{
			Logger.logd(TAG, StringHelper.build("onLocationChanged() callback [", logToken, 
					"] location: ", LocationHelper.latLonString(location)));
		}else 
		{
			// Null is logged here instead of reaching latLonString, which reads the coordinates.
			Logger.logw(TAG, "Location could not be retrieved: null");
		}
	}
	public void onProviderDisabled(String provider) 
	{ 
		Logger.logd(TAG, StringHelper.build("onProviderDisabled() callback [", logToken, 
				"] provider: ", provider));
	}
	public void onProviderEnabled(String provider) 
	{  
		Logger.logd(TAG, StringHelper.build("onProviderEnabled() callback [", logToken, 
				"] provider: ", provider));
	}
	public void onStatusChanged(String provider, int status, Bundle extras) 
	{
		Logger.logd(TAG, StringHelper.build("onStatusChanged() callback [", logToken, 
				"] provider: ", provider, ", status: ", String.valueOf(status)));
	}
	
	public void onNoLocation() 
	{
		Logger.logd(TAG, StringHelper.build("onNoLocation() callback [", logToken, "]"));
	}
}
