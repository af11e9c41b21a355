/*
 * Lists venues near the device's most recent location for a check-in service and opens
 * VenuePreview for the tapped one. onCreate reads the service type and calls getVenues, which
 * posts the coordinates and a stored token from a worker thread and hands the parsed VenuesModel
 * to onDataReady. The venuesReady runnable then sorts the rows by name and gives them to the
 * adapter. Failures go through error, which retries up to three times before showing the empty
 * view. With no location yet, getVenues registers venuesListener, whose location callback calls
 * getVenues again; the listener is removed once a location exists or the activity is destroyed.
 */
package com.zalralor.app_553;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalralor.constants.IntentExtras;
import com.zalralor.events.MoroLocationListener;
import com.zalralor.factory.ThreadFactory;
import com.zalralor.framework.AbstractFragmentListActivity;
import com.zalralor.helpers.HttpClient;
import com.zalralor.helpers.LocationAdapter;
import com.zalralor.helpers.LocationHelper;
import com.zalralor.helpers.Logger;
import com.zalralor.helpers.PreferenceManager;
import com.zalralor.helpers.StringHelper;
import com.zalralor.helpers.ThemeManager;
import com.zalralor.helpers.Utils;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.models.DataRow;
import com.zalralor.models.VenuesModel;
import com.zalralor.views.MoroToast;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * This list view shows the venues a user can check into.
 */
public class Venues extends AbstractFragmentListActivity implements AdapterView.OnItemClickListener {
	public static final String TAG = Venues.class.getName();
	private VenueListAdapter venueAdapter;
	private RelativeLayout progress;
	private RelativeLayout emptyView;
	/**
	 * Starts empty and is replaced whole by each successful reply; showVenueDetail indexes it with
	 * the clicked position.
	 */
	private List<DataRow> venues = new ArrayList<DataRow>();
	private VenuesModel dataModel;
	private String serviceType = "foursquare";
	/**
	 * Only ever incremented, so the limit of three retries is shared by every failure over the
	 * activity's lifetime, including requests started by the location listener.
	 */
	private int numAttempts = 0;		// Number of retries after a failed venue retrieval

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		setContentView(R.layout.list_empty_view);
		configActionBar(getString(R.string.venues));

		ViewBuilder.windowBackground(findViewById(R.id.content));
		
		super.initBackground();

		progress = (RelativeLayout) findViewById(R.id.progress_component_large);	    	
		
		// Get the service type. If it is not supplied, foursquare is selected.
	    	if (extras != null && !Utils.isEmpty(extras.getString(IntentExtras.get("type")))) {
	    		serviceType = extras.getString(IntentExtras.get("type"));
	    	}
			
		venueAdapter = new VenueListAdapter(context);
		venueAdapter.setListHasBackground(hasBackgroundImage());

		ListView list = getListView();
		ViewBuilder.listView(list, venueAdapter, this);

		// Venues are requested straight away; the list stays empty behind the progress view until
		// venuesReady runs.
		getVenues();	    		
	}

	
	// Retrieve a list of nearby venues from the check-in service.  
	private void getVenues() {
		
		// Uses the most recent known location rather than one passed in, so the listener callback
		// also goes through this lookup.
		Location location = LocationHelper.getRecentLocation();
	
		if (location != null) {	
			Logger.logi(TAG, "Retrieving venues from service...  location: " + LocationHelper.latLonString(location));
			// Once a location is available the listener is no longer needed; removing it stops
			// later fixes from starting more requests.
			LocationHelper.removeListener(venuesListener);
			
			progress.setVisibility(View.VISIBLE);
			// emptyView is null until showEmptyView first runs, so it is hidden only if it has
			// been shown before.
			if (emptyView != null) {
				emptyView.setVisibility(View.GONE);
			}
			
			// serviceUrl is an inherited field, assigned here and read later by the worker thread.
			serviceUrl = confMan.getCheckinLocationsUrl(serviceType, "100");
			
			final HttpClient httpClient = HttpClient.getInstance(context);		
			final PreferenceManager prefMan = new PreferenceManager();
			final ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			
			// username is always sent empty; a token is added only for the two token-based types,
			// and any other type sends just the coordinates and service type.
			params.add(new BasicNameValuePair("username", ""));
			String token;
			if ("foursquare".equalsIgnoreCase(serviceType)) {
				token = prefMan.getStringPreference("token");
				params.add(new BasicNameValuePair("token", token));
			} else if ("renren".equalsIgnoreCase(serviceType)) {
				token = prefMan.getStringPreference("renren_token");
				params.add(new BasicNameValuePair("token", token));
			}
			
			// Coordinates are formatted with Double.toString, e.g. 60.17 becomes "60.17".
			params.add(new BasicNameValuePair("lat", Double.toString(location.getLatitude())));
			params.add(new BasicNameValuePair("lon", Double.toString(location.getLongitude())));			
			params.add(new BasicNameValuePair("service_type", serviceType));
			
			ThreadFactory.newThread(new Runnable() {
				public void run() {
					
	    				InputStream jsonStream;
	    				jsonStream = httpClient.postRequestGetInputStream(serviceUrl, params);	    				
					
	    		    		try {
	    					// A parse failure goes to onDataError and the retry logic; success
	    					// passes the model to onDataReady, still on the worker thread.
	    					final VenuesModel model = new VenuesModel(jsonStream);
	    			    		onDataReady(model);	    						
	    		    		} catch (Exception ex) {
	    		    			onDataError(ex);
	    		    		} 
						      			
				}
			}, StringHelper.build(TAG, "->", "loadWebView()")).start();			
		}
		else {
			// Without a location the empty view and error toast are shown at once, and the
			// listener requests the list again when a location arrives.
			Logger.logw(TAG, "Location is null. Registering a listener for updates.");
			noVenues();
			LocationHelper.addListener(venuesListener);
		}
	}

	private void showEmptyView() {
		// Built lazily: the container's background, texts and icon are set on the first call, and
		// later calls only make it visible.
		if (emptyView == null) {
			emptyView = (RelativeLayout) findViewById(R.id.container);	
			
			if (hasBackgroundImage()) {
				// With a background image the empty view gets a list color state drawable;
				// otherwise it is transparent.
				emptyView.setBackgroundDrawable(ThemeManager.getListColorStates(0, 170, false));			
			} else {
				emptyView.setBackgroundDrawable(ThemeManager.getTransparentDrawable());
			}
			
			TextView title = (TextView) findViewById(R.id.title); 
			title.setTextColor(ThemeManager.getListTextColorInfo());
			title.setText(getString(R.string.no_results));
			
			TextView body = (TextView) findViewById(R.id.body); 
			body.setTextColor(ThemeManager.getListTextColorInfo());
			body.setText(getString(R.string.no_results_found_body_invite));
			
			ImageView icon = (ImageView) findViewById(R.id.icon);
			icon.setImageResource(R.drawable.checkin_icon);					
		
		}
		
		emptyView.setVisibility(View.VISIBLE);
	}
	
	
	// Implement AbstractFragmentListActivity
	// -------------------------------------------------------------------------------

	@Override
	protected String getBackgroundImageUrl() {
		return confMan.getLocationsBackgroundUrl();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		showVenueDetail(position);
	}
	
	@Override
    public void onDataError(Exception ex) {
		// Posts error to handler rather than acting on the worker thread.
		handler.post(error);
	}

	private Runnable error = new Runnable()  {
		public void run()  {
			// Failures with numAttempts at 0, 1 and 2 each schedule getVenues again after 500 ms;
			// the fourth failure, at 3, logs and shows the empty view, so at most four requests
			// are made.
			if (numAttempts < 3) {
				Logger.logw(TAG, "Could not retrieve venues. Retrying...");
				numAttempts++;
				handler.postDelayed(new Runnable() {
					public void run() {
						getVenues();
					}
				}, 500);
			} else {
				Logger.loge(TAG, "Could not retrieve venues. Aborting");
				noVenues();
			}
		}
	};
	

	@Override
	public void onDataReady(Object data) {
	    	// Runs on the worker thread; the cast relies on getVenues being the only caller, and
	    	// it always passes a VenuesModel.
	    	dataModel = (VenuesModel) data;
	    	venues = dataModel.getData();	    		    		
	    	handler.post(venuesReady);
	}
    
	private Runnable venuesReady = new Runnable() { 
		public void run()  {
			// Each row is given "name" as its compare key before Collections.sort, which orders
			// the rows through their own comparison.
			for (DataRow row : venues) {
				row.setCompareKey("name");
			}
			Collections.sort(venues);
			venueAdapter.setVenues(venues);
	    		progress.setVisibility(View.GONE);
	    	}
	};
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removing the listener keeps a late location fix from calling getVenues after the
		// activity is gone.
		LocationHelper.removeListener(venuesListener);
	}
	
	private MoroLocationListener venuesListener = new LocationAdapter(getClass().getSimpleName()) {
		@Override
		public void onLocationChanged(Location location) {
			super.onLocationChanged(location);
			getVenues();
		}
	};
	
	
	private void showVenueDetail(int position) {
    		Intent intent = new Intent(context, VenuePreview.class);
    		
    		// Passes the row's keys, its values and the service type, which VenuePreview reads to
    		// rebuild the row and pick its service.
    		DataRow selectedVenue = venues.get(position);
    		
    		ArrayList<String> selKeys = selectedVenue.getArrayListKeys();
    		ArrayList<String> selVals = selectedVenue.getArrayListValues();
    		intent.putExtra(IntentExtras.get("keys"), selKeys);
    		intent.putExtra(IntentExtras.get("values"), selVals);
    		intent.putExtra(IntentExtras.get("type"), serviceType);
    		
    	    	startActivity(intent);
    	}

	private void noVenues() {
		// Used both when no location exists and after the last retry.
		progress.setVisibility(View.GONE);
		showEmptyView();
		MoroToast.makeText(R.string.error_getting_venues, Toast.LENGTH_SHORT);
	}
}
