/*
 * Base map activity that reads a category id from the launching intent and keeps a tracking
 * session open while the activity is started. onCreate publishes the application context and loads
 * the configuration before it reads the extras, and onResume registers this as the current
 * activity. The data callbacks are no-ops for subclasses to override.
 */
package com.zalralor.framework;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;

import com.google.android.maps.MapActivity;
import com.zalralor.constants.IntentExtras;
import com.zalralor.events.OnDataReadyListener;
import com.zalralor.helpers.AppContext;
import com.zalralor.helpers.ConfigurationManager;
import com.zalralor.helpers.Utils;
import com.zalralor.session.Session;
import com.zalralor.session.SessionTracker;

public abstract class AbstractMapActivity extends MapActivity implements OnDataReadyListener {
	
	protected String categoryId;
	protected Handler handler = new Handler();
	protected ConfigurationManager confMan;
	protected Context context;
	protected Bundle extras;
	/**
	 * A subclass must set this before onStart runs; if it is null or empty, no session is opened.
	 */
	protected String serviceUrl;
	private Session session;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);				
				
		getWindow().setFormat( PixelFormat.RGBA_8888 );
		
		AppContext.set( getApplicationContext() );
		
		context = AppContext.get();
		confMan = ConfigurationManager.getConfig( context );
		extras = getIntent().getExtras();
			
		if ( extras != null ) {
			categoryId = extras.getString( IntentExtras.get( "categoryId" ) );
		}
		
		// Defaults to "0" both when there are no extras and when the category key is absent.
		if ( categoryId == null ) {
			categoryId = "0";
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		System.gc();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		AppContext.setCurrentActivity( this );
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		System.gc();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		if ( !Utils.isEmpty( serviceUrl ) ) {
			session = SessionTracker.get().newSession( serviceUrl, getClass() );
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Null when onStart skipped the session because serviceUrl was empty.
		if ( session != null ) {
			SessionTracker.get().stopSession( session );
		}
	}
	
	@Override
	public void onDataError( Exception e ) {}
	@Override
	public void onDataReady( Object result ) {}
	
	@Override
	public void onDataError( Exception e, String extra ) {}
	@Override
	public void onDataReady( Object result, String extra ) {}

	@Override
	public void onDataError( Exception e, String extra, Object extras ) {}
	@Override
	public void onDataReady( Object result, String extra, Object extras ) {}
}
