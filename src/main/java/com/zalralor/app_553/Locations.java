/*
 * Shows locations as a two-tab screen, a map tab and a list tab, over one data set that is
 * requested once in onCreate through DataAccess. The tabs are child activities that read the rows
 * back through getLocationsList. onDataReady stores the model and posts locationsReady, which
 * rebuilds both tabs and keeps the tab that was selected; onDataError only hides the progress
 * view. The options menu opens a filter dialog. Its OK button stores the trimmed text in
 * searchVal, filters the model in place and rebuilds the tabs the same way.
 */
package com.zalralor.app_553;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.Menu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.zalralor.cache.DataAccess;
import com.zalralor.constants.AppSections;
import com.zalralor.framework.AbstractFragmentTabActivity;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.models.DataRow;
import com.zalralor.models.LocationsModel;
import com.zalralor.models.MoroMenuItem;
import com.zalralor.userActions.MoroActionListener;
import com.zalralor.views.ProgressView;
import com.zalralor.views.TabView;

import java.util.List;

public class Locations extends AbstractFragmentTabActivity { 
	public static final String TAG = Locations.class.getName(); 
    private ProgressView progress;
    /**
     * Id passed to showDialog and removeDialog and matched in onCreateDialog.
     */
    private final static int DIALOG_LOCATION_FILTER = 0;
    private EditText searchLocationTxt;
    /**
     * Last filter text confirmed with OK, used to prefill the field whenever the dialog is
     * rebuilt; null until the first OK.
     */
    private String searchVal;
    private LocationsModel locationsModel;
    /**
     * Selected tab index, read before the tabs are cleared so createTabs can restore it; 0 is the
     * map tab and 1 the list tab.
     */
    private int currentTab = 0;
    
	@Override	
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tab_layout_full);
        configActionBar();
        ViewBuilder.windowBackground(findViewById(R.id.window_container));
        
       super.initBackground();
       super.initTabHost();
        
        progress = (ProgressView) findViewById(R.id.progress_component_large);
    	// The result arrives later through onDataReady or onDataError, so the progress view stays
    	// up until one of them runs.
    	getLocations();
	}
	
    /**
     * Builds both tabs from scratch, each as a child activity started by its intent; clearAllTabs
     * first removes the old ones so a rebuild after filtering does not add duplicate tabs.
     */
    private void createTabs() {
    	mTabHost.setCurrentTab(0);
    	mTabHost.clearAllTabs();
    	
    	Intent intent;
        TabView icon;
        String caption;
        
        // Map tab
        intent = new Intent(context, LocationsMap.class);
        icon = new TabView(this);
           caption = getString(R.string.map);
        icon.init(caption, 0);
    	mTabHost.addTab(mTabHost.newTabSpec(caption).setIndicator(icon).setContent(intent));
    	
        // List tab
        intent = new Intent(context, LocationsList.class);
        icon = new TabView(this);
           caption = getString(R.string.list);
        icon.init(caption, 1);
    	mTabHost.addTab(mTabHost.newTabSpec(caption).setIndicator(icon).setContent(intent));
    	
		// set the tab as per the saved state
     mTabHost.setCurrentTab(currentTab);
	}
	
	  private void getLocations() {
        progress.setVisibility(View.VISIBLE);
        // serviceUrl, confMan and categoryId are not declared here and come from the base class.
        serviceUrl = confMan.getLocationsUrl(null, null, categoryId);

		// This activity is passed as the callback, so the result comes back through onDataReady or
		// onDataError.
		DataAccess.getInstance().getData(serviceUrl, false, AppSections.LOCATIONS, this, 60000);
	}
	  
	  /**
	   * Filters the model in place and then reuses locationsReady to rebuild the tabs.
	   * Does nothing until onDataReady has set locationsModel.
	   */
	  private void filterLocations() {
		  if (locationsModel == null) {
			  return;
		  }
		  // The model is changed in place, so every later getLocationsList call returns only the
		  // filtered rows until another filter is applied.
		  locationsModel.filterLocations(searchVal);
		  // Rebuilding the tabs restarts their child activities, which then read the filtered
		  // rows.
		  handler.post(locationsReady);
	  }
	
	@Override
	protected String getBackgroundImageUrl() {
		return confMan.getLocationsBackgroundUrl();
	}

	/**
	 * Called by the tab activities through getParent. The model field is dereferenced, so calling
	 * this before onDataReady throws NullPointerException.
	 */
	protected List<DataRow> getLocationsList() {
		return locationsModel.getData();
	}
	/****  Handler Callbacks from datamanager  ****/
	
	private Runnable locationsReady = new Runnable() {
		public void run() {
			// Must be read before createTabs clears the tabs, because clearing loses the
			// selection.
			currentTab = mTabHost.getCurrentTab();
			createTabs();
			progress.setVisibility(View.GONE);
		}
	};
	
	private Runnable error = new Runnable() {
		public void run() {
			progress.setVisibility(View.GONE);
		}
	};
	
	
	
	@Override
	public void onDataReady(final Object data) {
		// The cast assumes DataAccess delivers a LocationsModel for the LOCATIONS section; the tab
		// rebuild is posted to handler rather than run here.
		locationsModel = (LocationsModel) data;
		handler.post(locationsReady);
	}

	@Override
	public void onDataError(Exception ex) {
		handler.post(error);
	}
    
    /********   Build Options and Context Menus  ********/    

    public boolean onCreateOptionsMenu(Menu menu) {
		MoroMenuItem item;					
		item = new MoroMenuItem(getString(R.string.filter), R.drawable.ab_filter_icon, new OnFilterClickListener());
		menuHelper.addMenuOption(menu, item);
    	return super.onCreateOptionsMenu(menu);
    }
    
	/**
	 * Builds only the filter dialog; any other id yields null.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		LayoutInflater factory = LayoutInflater.from(this);				
		switch(id) {
			case DIALOG_LOCATION_FILTER:
	            final View searchLocationtView = factory.inflate(R.layout.search_location, null);
	            searchLocationTxt = (EditText) searchLocationtView.findViewById(R.id.location_text);
	            if (searchVal != null) {
	            	searchLocationTxt.setText(searchVal);
	            }
	            ImageView clearBtn = (ImageView) searchLocationtView.findViewById(R.id.clear_btn);
	            clearBtn.setClickable(true);
	            clearBtn.setOnClickListener(new View.OnClickListener() {
	            	public void onClick(View v) {
	            		// Clears only the field; searchVal keeps its value until OK is pressed.
	            		searchLocationTxt.setText("");
	            	}
	            });
	            
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
                dialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int which) {
                    	// Trimming turns whitespace-only input into an empty string before it
                    	// reaches the model's filter.
                    	searchVal = searchLocationTxt.getText().toString().trim();
                    	searchLocationTxt.setText("");
                    	filterLocations();
                    	// removeDialog discards the managed dialog, so the next showDialog calls
                    	// onCreateDialog again and the field is prefilled from the new searchVal.
                    	removeDialog(DIALOG_LOCATION_FILTER);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int which) {
                    	searchLocationTxt.setText("");
                    	// Cancel leaves searchVal and the model untouched.
                    	removeDialog(DIALOG_LOCATION_FILTER);
                    }
                });
                final AlertDialog searchDialog = dialogBuilder.create();
                searchDialog.setTitle(R.string.filter_locations);
	            searchDialog.setView(searchLocationtView);
	            searchLocationTxt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus) {
                            // Forces the soft keyboard open once the text field takes focus.
                            searchDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                        }
                    }
                });
                dialog = searchDialog;
	          break;
            default:
              dialog = null;
		}
		return dialog;
	}
    
    private class OnFilterClickListener extends MoroActionListener {
    	public void execute() {
    		showDialog(DIALOG_LOCATION_FILTER);
    	}
    }
}
