package com.zalralor.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.zalralor.helpers.Logger;
import com.zalralor.streaming.MediaPlayerService;

/**
 * Home-screen widget: each update starts MoroWidgetUpdateService, which builds and refreshes the
 * widget's views. The widget's music controls reach the shared MediaPlayerService through
 * getMediaStreamer(Context), which binds to it with the application context.
 */
public class MoroWidgetProvider extends AppWidgetProvider {

	public static final String TAG = MoroWidgetProvider.class.getName();

	/**
	 * Android creates a new provider object for each broadcast, so the player binding is kept in
	 * static fields to outlive a single onUpdate.
	 */
	private static MediaPlayerService mediaPlayerService = null;
	private static boolean bound = false;			// a bind was requested and not undone

	private static ServiceConnection mediaPlayerServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			MediaPlayerService.MediaStreamerBinder binder = (MediaPlayerService.MediaStreamerBinder) service;
			mediaPlayerService = binder.getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// bound stays true here, so no second bind is requested; with BIND_AUTO_CREATE the
			// existing binding reconnects when the service comes back.
			mediaPlayerService = null;
		}
	};

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		// The service builds the views for every instance of the widget.
		context.startService(new Intent(context, MoroWidgetUpdateService.class));
	}

	/**
	 * The last widget instance is gone: the update service and the player binding are let go.
	 */
	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
		context.stopService(new Intent(context, MoroWidgetUpdateService.class));

		if (bound) {
			// The unbind goes through the application context because the bind was made through
			// it.
			context.getApplicationContext().unbindService(mediaPlayerServiceConnection);
			bound = false;
			mediaPlayerService = null;
		}
	}

	/**
	 * @return the player bound by the widget, or null
	 */
	public static MediaPlayerService getMediaStreamer() {
		return mediaPlayerService;
	}

	/**
	 * Binds to the player on the first call; the binding completes asynchronously, so null is
	 * returned until the service is connected.
	 */
	public static MediaPlayerService getMediaStreamer(Context context) {
		if (!bound) {
			Context appContext = context.getApplicationContext();
			// A receiver's own context may not bind to services, so the application context is
			// used. bound takes the result, so a refused bind is tried again on the next call.
			bound = appContext.bindService(new Intent(appContext, MediaPlayerService.class),
					mediaPlayerServiceConnection, Context.BIND_AUTO_CREATE);
			Logger.logi(TAG, "bindService() -> " + bound);
		}
		return mediaPlayerService;
	}
}
