/*
 * Clears the image cache and the livestream image cache through ImageAccess when this broadcast
 * arrives, then requests garbage collection. Any exception is logged instead of propagating out of
 * onReceive.
 */
package com.zalralor.app_553;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalralor.cache.ImageAccess;
import com.zalralor.helpers.Logger;

public class LowStorageSpaceBroadcastReceiver extends BroadcastReceiver {
	public static final String TAG = LowStorageSpaceBroadcastReceiver.class.getName();

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			ImageAccess.getInstance().clearCache(context);
			ImageAccess.getInstance().clearLivestreamCache(context);
			System.gc();
		} catch (Exception e) {
			Logger.loge(TAG, e.toString());
		}
	}
}
