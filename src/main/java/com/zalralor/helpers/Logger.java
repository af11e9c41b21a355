/*
 * Wraps the Android log calls per level and drops any message Utils.isEmpty rejects, so a null
 * exception message passed straight from getMessage is not logged.
 */
package com.zalralor.helpers;

import android.util.Log;

public class Logger 
{
	public static void logd(String TAG, String message)
	{
		if(!Utils.isEmpty(message)) Log.d(TAG, message);
	}
	
	public static void loge(String TAG, String message)
	{
		if(!Utils.isEmpty(message)) Log.e(TAG, message);
	}
	
	public static void logi(String TAG, String message)
	{
		if(!Utils.isEmpty(message)) Log.i(TAG, message);
	}
	
	public static void logw(String TAG, String message)
	{
		if(!Utils.isEmpty(message)) Log.w(TAG, message);
	}
	
	public static void logv(String TAG, String message)
	{
		if(!Utils.isEmpty(message)) Log.v(TAG, message);
	}
}
