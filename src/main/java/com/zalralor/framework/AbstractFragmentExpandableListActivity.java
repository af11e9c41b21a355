package com.zalralor.framework;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActionBar;
import android.support.v4.app.FragmentExpandableListActivity;
import android.support.v4.view.Menu;
import android.support.v4.view.MenuItem;
import android.widget.ImageView;

import com.actionbarsherlock.R;
import com.zalralor.constants.IntentExtras;
import com.zalralor.events.OnDataReadyListener;
import com.zalralor.helpers.AppContext;
import com.zalralor.helpers.ConfigurationManager;
import com.zalralor.helpers.MenuHelper;
import com.zalralor.helpers.ThemeManager;
import com.zalralor.helpers.Utils;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.models.DataRow;
import com.zalralor.session.Session;
import com.zalralor.session.SessionTracker;

import java.util.Hashtable;
import java.util.List;

/**
 * Abstact class used to implement shared connectivity for all views that use
 * ExpandableListView
 * 
 */
public abstract class AbstractFragmentExpandableListActivity extends FragmentExpandableListActivity
		implements OnDataReadyListener {
	
	protected ImageView backgroundImageView;            // background image view
	/**
	 * Maps each group name to its child rows; keys are expected to match the entries in groups.
	 */
	protected Hashtable<String, List<DataRow>> items;	// array list that has the group->items pairing
	protected List<String> groups;						// list of the group items to display
	protected ConfigurationManager confMan;			    // app configuration manager
	protected Handler handler = new Handler();          // handler used for UI thread safety
	protected LayerDrawable listDivider;				// list dividers that correspond to the theme
	protected Context context;							// application context
	protected Bundle extras;							// activity intent extras
	protected int currentOrientation;					// current orientation
	protected MenuHelper menuHelper;					// global menu helper obj

	protected String categoryId;                    	// default content type to display
	protected String title;                         	// the title of content loaded in list
	private Session session;							// session tracking obj
	protected String serviceUrl;						// this service call's name
	protected int lastPosition = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// use a 32-bit pixel format for the window
        getWindow().setFormat(PixelFormat.RGBA_8888);
		
		AppContext.set(getApplicationContext()); 
		context = AppContext.get();
		
		// Unlike AbstractFragmentActivity, the config, menu helper and divider load for every
		// subclass, with no main-view exception.
		confMan = ConfigurationManager.getConfig(context);
		menuHelper = MenuHelper.getInstance();
    	extras = getIntent().getExtras();
		currentOrientation = Utils.getScreenOrientation(context);
		listDivider = ThemeManager.getDivider();	
		ViewBuilder.setWindowFlags(this);
		
     	if(extras != null) {
	     	categoryId = extras.getString(IntentExtras.get("categoryId"));
	     	// Unlike the sibling bases, a missing title stays null here instead of becoming "".
	     	title = extras.getString(IntentExtras.get("title"));
     	}

     	// Guarantees categoryId is never null after onCreate.
     	if(categoryId == null) {
    		 categoryId = "0"; 
     	}
	}

	
	/**
	 * Track orientation changes
	 */
	@Override 
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Only a real orientation change calls the subclass hook.
		if(newConfig.orientation != currentOrientation) {
			currentOrientation = newConfig.orientation;
			handleConfigurationChange();
		}
	}
	
	/**
	 * Handle on configuration change
	 */
	protected void handleConfigurationChange() { }

	
	/**
	 * Action bar formatting pass in the title of the action bar
	 */
	protected void configActionBar(String actionBarTitle, boolean isTransparent) {
		// Call only after the content view is set so the title view can be found.
		ViewBuilder.actionBar(getSupportActionBar(), findViewById(R.id.abs__action_bar_title), actionBarTitle, isTransparent);
	}
	

	protected void configActionBar(String actionBarTitle) {
		configActionBar(actionBarTitle, false);
	}
	

	protected void configActionBar() {
		configActionBar(title);
	}
	

	protected void hideActionBar() {
    	ActionBar ab = getSupportActionBar();

		// The support action bar can be null when the theme has none.
		if (ab != null) {
			ab.hide();
		}
    }


	/**
	 * Menu
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result;
    	Activity parent = getParent();
    	
    	// A tab host parent owns the menu. Any other parent, including a fragment tab host, gets
    	// the global options.
    	if(parent instanceof AbstractTabActivity) {
			result = ((AbstractTabActivity)parent).onCreateOptionsMenu(menu);
    	} else {
    		menuHelper.addGlobalOptions(menu);
        	result = super.onCreateOptionsMenu(menu);
    	}
    	return result;
    }
    

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	boolean result;
    	Activity parent = getParent(); // Check if AbstractTabActivity is parent of this activity
    	
    	if(parent instanceof AbstractTabActivity) {
			result = ((AbstractTabActivity)parent).onOptionsItemSelected(item);
		} else { // Not part of a tab activity so handle menu item here
    		menuHelper.handleMenuOption(item, this);
    	    result = super.onOptionsItemSelected(item);
    	}
    	return result;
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
	 * Init and draw the background image when view loads
	 */
	protected void initBackground() {
		if (hasBackgroundImage()) {
			// The view id is fixed here; unlike the sibling bases there is no
			// getBackgroundXmlResId override point.
			backgroundImageView = (ImageView) findViewById(R.id.background_image);				
		  	ViewBuilder.backgroundImage(getBackgroundImageUrl(), backgroundImageView);
		}
	}
	

	/**
	 * Request a garbage collection when the activity is destroyed
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		System.gc();
	}
	

	/**
	 * Resume event
	 */
	@Override
	protected void onResume() {
        super.onResume();
        AppContext.setCurrentActivity(this);
	}
	
	
	/**
	 * Pause event
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// A garbage collection is requested on every pause as well as on destroy.
		System.gc();
	}
	
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// Tracking starts only if a subclass set serviceUrl before onStart.
		if (!Utils.isEmpty(serviceUrl)) {
			session = SessionTracker.get().newSession(serviceUrl, getClass());
		}
	}
	
	
	@Override
	protected void onStop() {
		super.onStop();
		
		// The stopped session stays referenced until the next onStart replaces it.
		if (session != null) {
			SessionTracker.get().stopSession(session);
		}
	}
	
	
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

}
