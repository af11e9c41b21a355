package com.zalralor.framework;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActionBar;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.Menu;
import android.support.v4.view.MenuItem;
import android.widget.ImageView;

import com.actionbarsherlock.R;
import com.zalralor.constants.AppSections;
import com.zalralor.constants.IntentExtras;
import com.zalralor.events.OnDataReadyListener;
import com.zalralor.helpers.AppContext;
import com.zalralor.helpers.ConfigurationManager;
import com.zalralor.helpers.MenuHelper;
import com.zalralor.helpers.ThemeManager;
import com.zalralor.helpers.Utils;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.session.Session;
import com.zalralor.session.SessionTracker;

/**
 * Abstract class used to implement shared connectivity for all Activities
 *
 */
public abstract class AbstractFragmentActivity extends FragmentActivity implements OnDataReadyListener {
	
	/**
	 * Tag string built from this class's fully qualified name, so it stays correct if the class is
	 * moved or renamed.
	 */
	public static final String TAG_ABS_FRAG_ACTIVITY = AbstractFragmentActivity.class.getName();
	
	protected ImageView backgroundImageView;				// background image view
	protected ConfigurationManager confMan;					// app configuration manager
	/**
	 * Created while the activity is being constructed, so it is bound to the creating thread's
	 * looper, the main thread for activities.
	 */
	protected Handler handler = new Handler();              // handler used for UI thread safety
	protected LayerDrawable listDivider;					// list dividers that correspond to the theme
	protected Context context;								// application context
	protected Bundle extras;								// activity intent extras
	protected int currentOrientation;							// current orientation
	protected MenuHelper menuHelper;						// global menu helper obj

	protected String categoryId;                    		// default content type to display
	protected String title;                         		// the title of content loaded in list
	private Session session;
	protected String serviceUrl;							// this service call's name
	protected boolean isPaused;
	protected boolean initialized;
	/**
	 * Starts at 0 and is never written in this class; subclasses own its meaning.
	 */
	protected int lastPosition = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// use a 32-bit pixel format for the window
        getWindow().setFormat(PixelFormat.RGBA_8888);   
		
		// Must run before AppContext.get() below, which reads back the context stored here.
		AppContext.set(getApplicationContext());
		
		this.context = AppContext.get();
		// Captures the starting orientation so onConfigurationChanged only reacts to a real
		// rotation.
		currentOrientation = Utils.getScreenOrientation(context);
		
		// never load for the main view
		if (!this.getClass().getSimpleName().equals(AppSections.MAIN)) {
			// Only non-main activities get confMan, listDivider and menuHelper; in the main view
			// they stay null, so code that uses them there must set them first.
			initConfig();
			ViewBuilder.setWindowFlags(this);
		}
	 	
     	// Extras may be null when the intent carries none; categoryId and title then keep their
     	// defaults.
     	extras = getIntent().getExtras();

     	if (extras != null) {
	     	categoryId = extras.getString(IntentExtras.get("categoryId"));
	     	title = extras.getString(IntentExtras.get("title"));
	     	// An absent title becomes "" here, but title stays null when there are no extras at
	     	// all.
	     	title = title == null ? "" : title;
     	}

     	// Guarantees categoryId is never null after onCreate; "0" is the fallback for a missing or
     	// absent extra.
     	if (categoryId == null) {
    		 categoryId = "0";
     	}
	}

	
	/**
	 * Application global settings
	 */
	protected void initConfig() {
    	 // A null result triggers one more getConfig call below, and confMan may still be null
    	 // after it. listDivider is only set when the first call returns a config.
    	 confMan = ConfigurationManager.getConfig(context);

		 if (confMan != null) {
    		 listDivider = ThemeManager.getDivider();
    	 } else {
    		 confMan = ConfigurationManager.getConfig(context);
    	 }

	     menuHelper = MenuHelper.getInstance();
	}


	
	/**
	 * Action bar formatting pass in the title of the action bar
	 */
	protected void configActionBar(String actionBarTitle, boolean isTransparent) {
		// Both the support action bar and the title view are passed straight to ViewBuilder, so
		// call this only after the content view is set.
		ViewBuilder.actionBar(getSupportActionBar(), findViewById(R.id.abs__action_bar_title), actionBarTitle, isTransparent);
	}
	

	protected void configActionBar(String actionBarTitle) {
		configActionBar(actionBarTitle, false);
	}
	

	protected void configActionBar() {
		// Uses the title from the intent extras, which may be null when the intent had no extras.
		configActionBar(title);
	}
	

	protected void hideActionBar() {
    	ActionBar ab = getSupportActionBar();

		// The support action bar can be null, for example with a theme that has no action bar, so
		// it is checked before hiding.
		if (ab != null) {
			ab.hide();
		}
    }
    
    
	 public MenuHelper getMenuHelper() {
		return menuHelper;
	}
	 
	 
	protected boolean isStyleOn(int styleToCheck) {
		// currentStyle is never assigned in this class, so it stays 0 unless a subclass sets it.
		return Utils.isStyleOn(currentStyle, styleToCheck);
	
	}

	protected int currentStyle;								// current style

	/**
	 * Create the global menu
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        boolean result;
		
		// A tab host parent builds the menu itself, so global options are added only once, by the
		// parent.
		Activity parent = getParent(); // Check if a tab activity is parent of this activity
    	if ( parent instanceof AbstractTabActivity) { 
			result = ( (AbstractTabActivity) parent).onCreateOptionsMenu(menu);
    	} else if (parent instanceof AbstractFragmentTabActivity) {
			result = ( (AbstractFragmentTabActivity) parent).onCreateOptionsMenu(menu);
    	} else { // Not part of a tab activity so add all options to menu
    		// menuHelper is null for the main view (see onCreate), so this branch expects
    		// initConfig to have run.
    		menuHelper.addGlobalOptions(menu);
        	result = super.onCreateOptionsMenu(menu);
    	}
		return result;
	 }

	/**
	 * Handle return from selected menu item
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	boolean result;

    	Activity parent = getParent(); // Check if AbstractTabActivity is parent of this activity
    	// Only AbstractTabActivity parents get item handling here; an AbstractFragmentTabActivity
    	// parent falls through to local handling, unlike onCreateOptionsMenu.
    	if ( parent instanceof AbstractTabActivity) {
			result = ( (AbstractTabActivity) parent ).onOptionsItemSelected(item);
    	} else { // Not part of a tab activity so handle menu item here
    		menuHelper.handleMenuOption(item, this);
    	    result = super.onOptionsItemSelected(item);
    	}
    	return result;
    }

	/**
	 * Track orientation changes
	 */
	@Override 
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

			// A configuration change that keeps the orientation, such as a keyboard change, does
			// not call the subclass hook.
			if (newConfig.orientation != currentOrientation) {
				currentOrientation = newConfig.orientation;
				handleConfigurationChange();
			}
	}
	
	/**
	 * Handle on configuration change
	 */
	protected void handleConfigurationChange() {}

	/**
	 * Request a garbage collection when the activity is destroyed
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		System.gc();  
	}

	/**
	 * Pause event
	 */
	@Override
	protected void onPause() {
		super.onPause();
		isPaused = true;
	}

	/**
	 * Resume event
	 */
	@Override
	protected void onResume() {
        super.onResume();
        AppContext.setCurrentActivity(this);
		isPaused = false;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// A session is tracked only if a subclass set serviceUrl before onStart; an empty or null
		// value skips tracking.
		if (!Utils.isEmpty(serviceUrl)) {
			session = SessionTracker.get().newSession(serviceUrl, getClass());
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		// The session field is not cleared, so a later onStart with an empty serviceUrl would stop
		// the old session again.
		if ( session != null) {
			SessionTracker.get().stopSession(session);
		}
	}

	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onDataError(Exception ex) { }
	
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onDataError(Exception ex, String tag) { }
	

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
		// An empty string means no background, so initBackground does nothing.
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
		// Call only after setContentView, because findViewById needs the inflated layout holding
		// the background view.
		if (hasBackgroundImage()) {
			backgroundImageView = (ImageView) findViewById(getBackgroundXmlResId());				
		  	ViewBuilder.backgroundImage(getBackgroundImageUrl(), backgroundImageView);
		}
	}
	
}
