package com.zalralor.framework;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActionBar;
import android.support.v4.app.FragmentListActivity;
import android.support.v4.view.Menu;
import android.support.v4.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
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
import com.zalralor.session.Session;
import com.zalralor.session.SessionTracker;

/**
 * Abstact class used to implement shared connectivity for all views that use
 * ListView
 *
 */
public abstract class AbstractFragmentListActivity extends FragmentListActivity implements OnDataReadyListener,
			AbsListView.OnScrollListener, AdapterView.OnItemClickListener {
	/**
	 * The tag comes from AbstractListActivity, not this class, so both list bases log under the
	 * same name.
	 */
	public static final String TAG_ABSTRACT_LIST_ACTIVITY = AbstractListActivity.class.getName();

	// scrolling
	public static final int NUM_ROWS_PER_PAGE = 30;		// default rows to display per page
 	
 	// general members
 	protected Handler handler = new Handler();          // handler used for UI thread safety
 	protected ConfigurationManager confMan;			    // app configuration manager
 	protected LayerDrawable listDivider;				// list dividers that correspond to the theme
 	protected Context context;							// application context
 	protected Bundle extras;							// activity intent extras
	protected int currentOrientation;					// current orientation
	protected ImageView backgroundImageView;			// background image view
	protected boolean initialized;						// activity initialized
	protected MenuHelper menuHelper;					// global menu helper obj

	// content loading
	protected String categoryId;                    	// default content type to display
	protected String title;                         	// the title of content loaded in list
	private Session session;							// session tracking obj
	protected String serviceUrl;						// this service call's name


	/**
	 * Initialize the global members
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// use a 32-bit pixel format for the window
        getWindow().setFormat(PixelFormat.RGBA_8888);

		AppContext.set(getApplicationContext());
		context = AppContext.get();
		// Unlike the other bases, the window flags are set before the configuration loads.
		ViewBuilder.setWindowFlags(this);

		confMan = ConfigurationManager.getConfig(context);
		menuHelper = MenuHelper.getInstance();
    	extras = getIntent().getExtras();
		currentOrientation = Utils.getScreenOrientation(context);
		listDivider = ThemeManager.getDivider();

     	if(extras != null) {
	     	categoryId = extras.getString(IntentExtras.get("categoryId"));
     		title = extras.getString(IntentExtras.get("title"));
     		// Title becomes "" when absent, but stays null if the intent has no extras.
     		title = title == null ? "" : title;
     	}

     	// Guarantees categoryId is never null after onCreate.
     	if(categoryId == null) {
    		 categoryId = "0";
     	}
	}


	/**
	 * Track when the orientation changes
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if(newConfig.orientation != currentOrientation) {
			// remember the orientation for subsequent calls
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
    	Activity parent = getParent(); // Check if AbstractTabActivity is parent of this activity

    	// A tab host parent owns the menu so global options are not added twice.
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
	 * Get the R.id to use for the initial background image
	 * @return default is R.id.background_image
	 */
	protected int getBackgroundXmlResId() {
		// Subclasses with a different layout override this to point at their own background view.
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

		// Runs after super.onDestroy and still needs the list view, so the content view must have
		// been set.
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

		// Tracking starts only when a subclass has set serviceUrl before onStart.
		if (!Utils.isEmpty(serviceUrl)) {
			session = SessionTracker.get().newSession(serviceUrl, getClass());
		}
	}


	@Override
	protected void onStop() {
		super.onStop();

		if (session != null) {
			SessionTracker.get().stopSession(session);
		}
	}


	/**
	 * {@inheritDoc}
	 */
	public void onDataReady(Object data) { }


	/**
	 * {@inheritDoc}
	 */
	public void onDataReady(Object data, String tag) { }


	/**
	 * {@inheritDoc}
	 */
	public void onDataReady(Object data, String tag, Object params) { }


	/**
	 * {@inheritDoc}
	 */
	public void onDataError(Exception ex, String tag) { }


	/**
	 * {@inheritDoc}
	 */
	public void onDataError(Exception ex) { }


	/**
	 * {@inheritDoc}
	 */
	public void onDataError(Exception ex, String tag, Object params) { }


	/*
     *  onItemClick
     */
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) { }


	/**
	 * {@inheritDoc}
	 */
	 @Override
    public void onScrollStateChanged(AbsListView arg0, int arg1) { }


     /**
      * {@inheritDoc}
      */
     @Override
     public void onScroll(AbsListView view, int firstVisItem,
    		 int visItemCount, int totalItemCount) { }

}
