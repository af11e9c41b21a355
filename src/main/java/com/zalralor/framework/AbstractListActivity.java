package com.zalralor.framework;

import android.app.ListActivity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.actionbarsherlock.R;
import com.zalralor.constants.IntentExtras;
import com.zalralor.events.OnDataReadyListener;
import com.zalralor.helpers.AppContext;
import com.zalralor.helpers.ConfigurationManager;
import com.zalralor.helpers.ThemeManager;
import com.zalralor.helpers.Utils;
import com.zalralor.helpers.Versions;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.session.Session;
import com.zalralor.session.SessionTracker;

/**
 * Abstact class used to implement shared connectivity for all views that use
 * ListView
 * 
 */
public abstract class AbstractListActivity extends ListActivity
		implements OnDataReadyListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener {
	
	/**
	 * Page size constant for paged list loading, shared by subclasses.
	 */
	public static final String TAG_ABSTRACT_LIST_ACTIVITY = AbstractListActivity.class.getName();
	public static final int NUM_ROWS_PER_PAGE = 30;		// default rows to display per page
	
	protected Handler handler = new Handler();        	// handler used for UI thread safety
	protected ConfigurationManager confMan;			    // app configuration manager
	protected LayerDrawable listDivider;				// list dividers that correspond to the theme
	protected Context context;							// application context
	protected Bundle extras;							// activity intent extras
	protected int currentOrientation;					// current orientation
	protected String title;                         	// the title of content loaded in list
	protected String categoryId;                    	// default content type to display
	protected ImageView backgroundImageView;			// background image view
	protected boolean initialized;						// is the activity started?
	protected String serviceUrl;						// this service call's name
	private Session session;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// use a 32-bit pixel format for the window
        getWindow().setFormat(PixelFormat.RGBA_8888);   
	    
		AppContext.set(getApplicationContext());
		context = AppContext.get();
		confMan = ConfigurationManager.getConfig(context);
    	extras = getIntent().getExtras();
		currentOrientation = Utils.getScreenOrientation(context);
		listDivider = ThemeManager.getDivider();	
		ViewBuilder.setWindowFlags(this);	

     	if(extras != null) {
     		// Unlike the other list base, a missing title stays null.
     		title = extras.getString(IntentExtras.get("title"));
     		categoryId = extras.getString(IntentExtras.get("categoryId"));
     	}

     	// Guarantees categoryId is never null after onCreate.
     	if(categoryId == null) {
    		 categoryId = "0"; 
     	}
	}

	/**
	 * Force portrait orientation when the configuration tier is below 2
	 */
	@Override 
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
	   	// confMan may be null if getConfig returned null; then the orientation is left alone.
	   	// Tiers below 2 are locked to portrait after each configuration change.
	   	if( (confMan != null) && (confMan.getTier() < 2) ) {
	   		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    }
	}
	
	/**
	 * Is a background image available for this activity?
	 * 
	 * @return true if it exists
	 */
	public boolean hasBackgroundImage() {
		return !Utils.isEmpty(getBackgroundImageUrl());
	}
	
	
	/**
	 * 
	 * @return the background image url string (immediate children can override)
	 */
	protected String getBackgroundImageUrl() {
		return "";
	}
	

	/**
	 * Get the R.id to use for the initial background image
	 * @return default is R.id.background_image
	 */
	protected int getBackgroundXmlResId() {
		return R.id.background_image;
	}
	
	
	/**
	 * Init and draw the background image when view loads
	 */
	protected void initBackground() {
		if (hasBackgroundImage()) {
			backgroundImageView = (ImageView) findViewById(getBackgroundXmlResId());	
		  	ViewBuilder.backgroundImage(getBackgroundImageUrl(), backgroundImageView);
		}
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Needs the list view after super.onDestroy; the content view must have been set.
		unregisterForContextMenu(getListView());
		System.gc();       	
	}

	@Override
	protected void onResume() {
        super.onResume();
        AppContext.setCurrentActivity(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		System.gc();  
	}
	
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// Tracking starts only when serviceUrl is set before onStart.
		if (!Utils.isEmpty(serviceUrl)) {
			session = SessionTracker.get().newSession(serviceUrl, getClass());
		}
	}
	
	
	@Override
	protected void onStop() {
		super.onStop();
		
		if ( session != null) {
			SessionTracker.get().stopSession(session);
		}
	}
		
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result;
		
		  // Returns true, so the menu is shown, only on versions before Honeycomb; no options are
		  // added here.
		  result = !Versions.minHoneycomb();
		
    	return result;
    	
    }
	
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onDataReady(Object data) { }
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onDataReady(Object data, String tag) { }
	

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onDataReady(Object data, String tag, Object params) { }
	

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onDataError(Exception ex, String tag) { }
	

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onDataError(Exception ex) { }
	

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onDataError(Exception ex, String tag, Object params) { }
	
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {	}

	
	/**
	 * {@inheritDoc}
	 */
	 @Override
	 public void onScrollStateChanged(AbsListView arg0, int arg1) { }

	 /**
	  * {@inheritDoc}
	  */
	 @Override
	 public void onScroll(AbsListView view, int firstVisItem, int visItemCount, int totalItemCount) { }
	
}
