/*
 * Base tab activity that sets up a TabHost whose first tab is a hidden placeholder. In onCreate it
 * loads the shared context, the configuration, the intent extras, the screen orientation and the
 * list divider. A subclass calls initTabHost or initSubTabHost, which differ only in the
 * tab-change listener they install, and then adds its own tabs. This activity is also the content
 * factory for tabs added with setContent(this), and every data callback is a no-op to override.
 */
package com.zalralor.framework;

import android.app.TabActivity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.actionbarsherlock.R;
import com.zalralor.app_553.OnSubTabChangedListener;
import com.zalralor.app_553.OnTabChangedListener;
import com.zalralor.constants.IntentExtras;
import com.zalralor.events.OnDataReadyListener;
import com.zalralor.helpers.AppContext;
import com.zalralor.helpers.ConfigurationManager;
import com.zalralor.helpers.ThemeManager;
import com.zalralor.helpers.Utils;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.views.TabView;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractTabActivity extends TabActivity implements OnDataReadyListener, TabHost.TabContentFactory {

	protected Handler handler = new Handler();
	protected ConfigurationManager confMan;
	protected Context context;
	protected Bundle extras;
	protected String categoryId;
	/**
	 * Captured once in onCreate; onConfigurationChanged does not update it.
	 */
	protected int currentOrientation;
	protected TabHost mTabHost;
	protected ImageView backgroundImageView;
	protected Integer lastSelectedIdx;
	protected List<TabHost.OnTabChangeListener> tabChangeListeners = new ArrayList<TabHost.OnTabChangeListener>();
	protected LayerDrawable listDivider;
	
	public void onCreate(Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );

		// Sets a 32-bit RGBA window format before any content is drawn.
		getWindow().setFormat( PixelFormat.RGBA_8888 );
		
		AppContext.set( getApplicationContext() );
		
		context = AppContext.get();
		confMan = ConfigurationManager.getConfig( context );
			
		extras = getIntent().getExtras();	
		
		currentOrientation = Utils.getScreenOrientation( context );
		
		listDivider = ThemeManager.getDivider();
		ViewBuilder.setWindowFlags( this );
		
		if ( extras != null ) {
			categoryId = extras.getString( IntentExtras.get( "categoryId" ) );
		}
		
		// Defaults to "0" both when there are no extras and when the category key is absent.
		if ( categoryId == null ) {
			categoryId = "0";
		}
		
	}	
	
	protected void initTabHost() {		
		mTabHost = getTabHost();
		
		// Hidden placeholder tab so the host has content before real tabs are added
		TabView dummy = new TabView( this );
		// Hidden with GONE so the placeholder's indicator takes no room in the tab bar.
		dummy.setVisibility( View.GONE );
		dummy.init( "dummy", 0 );
		
		// setContent(this) makes createTabContent build this tab's view.
		mTabHost.addTab( mTabHost.newTabSpec( "dummy" )
				.setIndicator( dummy )
				.setContent( this ) );
		
		mTabHost.setOnTabChangedListener( new OnTabChangedListener( mTabHost ) );
	}
	
	protected void initSubTabHost() {
		// Setup Sub Tab Control
		mTabHost = getTabHost();						
		TabView dummy = new TabView( this );
		dummy.setVisibility( View.GONE );
		dummy.init( "dummy", 0 );
		
		// Same placeholder setup as initTabHost; only the listener installed afterwards differs.
		mTabHost.addTab( mTabHost.newTabSpec( "dummy" )
				.setIndicator( dummy )
				.setContent( this ) );	
		
		mTabHost.setOnTabChangedListener( new OnSubTabChangedListener( mTabHost ) );
	}
	
	public void addTabChangeListener( TabHost.OnTabChangeListener listener ) {
		tabChangeListeners.add( listener );
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Locks portrait only for tiers below 2: tier 1 calls setRequestedOrientation, while tier
		// 2 leaves the orientation as it is. The null check skips the lock while confMan is not
		// loaded.
		if ( confMan != null && confMan.getTier() < 2 ) {
			setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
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
	
	public boolean hasBackgroundImage() {
		return !Utils.isEmpty( getBackgroundImageUrl() );
	}
	
	protected String getBackgroundImageUrl() {
		return "";
	}
	
	protected void initBackground() {
		// With the default empty URL this does nothing, so the background view is looked up only
		// when a subclass supplies a URL.
		if ( hasBackgroundImage() ) {
			backgroundImageView = (ImageView) findViewById( R.id.background_image );
			ViewBuilder.backgroundImage( getBackgroundImageUrl(), backgroundImageView );
		}
	}	
		
    @Override
	public View createTabContent( String tag ) {    	
    	// Every tag, the hidden placeholder included, gets a new empty TextView as its content.
    	return new TextView( context );
    }
}
