/*
 * List tab shown inside Locations. On every resume it reads the parent's current, possibly
 * filtered, rows and posts them to the adapter, then shows a toast when there are none. Locations
 * restarts this tab after filtering, so filtered rows arrive through the same path.
 */
package com.zalralor.app_553;

import android.os.Bundle;
import android.widget.Toast;

import com.zalralor.framework.AbstractListActivity;
import com.zalralor.helpers.Utils;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.models.DataRow;
import com.zalralor.views.MoroToast;

import java.util.ArrayList;
import java.util.List;

public class LocationsList extends AbstractListActivity {
	public static final String TAG = LocationsList.class.getName(); 
    private LocationsListAdapter listAdapter;
    private List<DataRow> locations = new ArrayList<DataRow>();
    
	@Override	
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_simple);
        listAdapter = new LocationsListAdapter(context);
        listAdapter.setListHasBackground(hasBackgroundImage());
		ViewBuilder.listView(getListView(), listAdapter);
		
	}
	
	protected void onResume() {
	    super.onResume();
	    // Reloading on every resume, not only in onCreate, picks up rows that changed while the
	    // tab was hidden.
	    getLocations();
	}
    
    private void getLocations() {
    	// Assumes the parent is Locations; the list is whatever that model holds at this moment.
    	Locations parent = (Locations) getParent();
    	locations = parent.getLocationsList();
    	// The rows are posted even when empty, so the adapter is always refreshed; the empty toast
    	// is posted after them.
    	handler.post(locationsReady);
    	if (Utils.isEmpty(locations)) {
    		handler.post(empty);
    	}
    }
    
    @Override
    public boolean hasBackgroundImage() {
    	Locations parent = (Locations)getParent();
    	return parent.hasBackgroundImage();
    }
    
	/****  Handler Callbacks from datamanager  ****/

	private Runnable empty = new Runnable() {
		public void run() {			
			MoroToast.makeText(R.string.error_msg_no_app_data, Toast.LENGTH_SHORT);			
		}
	};
	
	private Runnable locationsReady = new Runnable() {
		public void run() {
			listAdapter.setItems(locations);
		    initialized = true;
		}
	};
}
