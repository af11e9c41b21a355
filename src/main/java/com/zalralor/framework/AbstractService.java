/*
 * Base service whose data callbacks are no-ops for subclasses to override. onStart publishes the
 * application context to AppContext and then loads confMan, so confMan stays null until the
 * service has been started.
 */
package com.zalralor.framework;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.zalralor.events.OnDataReadyListener;
import com.zalralor.helpers.AppContext;
import com.zalralor.helpers.ConfigurationManager;

public abstract class AbstractService extends Service implements OnDataReadyListener {

	public static final String TAG_ = AbstractService.class.getName();
	protected Handler handler = new Handler();
	protected Context context;
	protected ConfigurationManager confMan;

	public AbstractService() {
		context = this;
	}
	
	public void onStart( Intent intent, int startId ) {
		AppContext.set( getApplicationContext() );		
		initConfig();
	}
	
	/**
	 * Runs on every onStart, so the configuration is fetched again each time the service starts;
	 * override to load more.
	 */
	protected void initConfig() {
		confMan = ConfigurationManager.getConfig( context );
	}
	
	@Override
	public void onDataError( Exception e ) {}

	@Override
	public void onDataError( Exception e, String extra ) {}

	@Override
	public void onDataReady( Object result ) {}

	@Override
	public void onDataReady( Object result, String extra ) {}

	@Override
	public void onDataError( Exception e, String extra, Object extras ) {}

	@Override
	public void onDataReady( Object result, String extra, Object extras ) {}
}
