/*
 * Plots a list of location rows as pins on a Google map, lets a toggle switch between following
 * the user's own position and an overview of all pins, and drops a separate set of pins for place
 * names found through the Geocoder. Each onResume pulls the rows from the parent Locations
 * activity and posts locationsReady. That runnable rebuilds the overlays, converts degree strings
 * to microdegrees, and zooms to the bounding box of the plotted points, storing its centre in
 * overviewGeoPoint. The centre toggle and the search dialog both act on that shared map state:
 * mapController, itemizedOverlay, overviewGeoPoint and the list of search overlays.
 */
package com.zalralor.app_553;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.OverlayItem;
import com.zalralor.framework.AbstractMapActivity;
import com.zalralor.helpers.Logger;
import com.zalralor.helpers.Utils;
import com.zalralor.map.LocationsMapItemizedOverlay;
import com.zalralor.map.SearchResultsItemizedOverlay;
import com.zalralor.models.DataRow;
import com.zalralor.views.MoroToast;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class LocationsMap extends AbstractMapActivity {

	public static final String TAG = LocationsMap.class.getName();
	/**
	 * Id passed to showDialog and matched in onCreateDialog; both dialog buttons call removeDialog
	 * with it, so each search builds a fresh dialog and view.
	 */
	private static final int DIALOG_LOCATION_SEARCH = 0;
	
	private BitmapDrawable drawable;
	/**
	 * Centre of the bounding box of the last plotted locations; stays null until at least one row
	 * with coordinates has been plotted.
	 */
	private GeoPoint overviewGeoPoint;
	private MapController mapController;
	private LocationsMapItemizedOverlay itemizedOverlay;
	/**
	 * Most recently created search-result overlay; once non-null it marks that earlier results are
	 * on the map and must be removed before new ones are drawn.
	 */
	private SearchResultsItemizedOverlay<OverlayItem> searchResultsOverlay;
	/**
	 * Every search-result overlay currently added to the map, one per address, so they can all be
	 * hidden and removed together.
	 */
	private List<SearchResultsItemizedOverlay> searchResultOverlays;
	private List<Address> searchResults;
		
	private MyLocationOverlay myLocationOverlay;
	/**
	 * Set on the first location fix and never reset, so the "finding location" toast is shown only
	 * until a fix has arrived.
	 */
	private boolean locationFound = false;
	
	private Button mapSearchButton;
	private ToggleButton mapCenterButton;
	private EditText searchLocationTxt;
	private String searchVal;
	private MapView mapView;
	
	private List<DataRow> locations = new ArrayList<DataRow>();
	
	private Runnable empty = new Runnable() {
		public void run() {
			MoroToast.makeText(R.string.error_msg_no_app_data, Toast.LENGTH_SHORT);
		}
	};
	
	/**
	 * Rebuilds the location pins from the locations list, tracking the min and max microdegree
	 * bounds of the plotted points, then zooms and centres the map on them.
	 */
	private Runnable locationsReady = new Runnable() {
		public void run() {
			drawable = (BitmapDrawable) context .getResources().getDrawable(R.drawable.map_pin);
			drawable.setAlpha(255);
			
			mapView.removeAllViews();
			itemizedOverlay = new LocationsMapItemizedOverlay(drawable, mapView);
			// Clearing the overlays also removes any search-result and my-location overlays, not
			// just the location pins.
			mapView.getOverlays().clear();
			
			GeoPoint gp;
			
			// Bounds start at the opposite ends of the valid microdegree ranges (±90,000,000 lat,
			// ±180,000,000 lon), so the first plotted point sets all four.
			int maxLat = -90000000;
			int minLat = 90000000;
			int maxLon = -180000000;
			int minLon = 180000000;
			
			GeoPoint firstGP = null;
			
			StringBuffer sb;
			// BigDecimal.equals compares scale as well as value, so both this zero and the scaled
			// products use scale 2.
			BigDecimal zero = new BigDecimal(0).setScale(2);
			// GeoPoint takes microdegrees, e.g. "40.7128" times 1000000 gives 40712800.
			BigDecimal factor = new BigDecimal(1000000);
			for (DataRow item:locations) {
				try {
					// The balloon text is the address, then "city, state  postal code", then the
					// phone if present; any exception here or in parsing, such as a non-numeric
					// lat, is logged and only that row is skipped.
					sb = new StringBuffer(item.getValue("address").trim());
					sb.append("\n");
					sb.append(item.getValue("city"));
					
					String s = item.getValue("state");
					if (!Utils.isEmpty(s)) {
						sb.append(", ").append(s).append("  ");
					}
					
					sb.append(item.getValue("postal_code"));
					
					s = item.getValue("phone");
					if (!Utils.isEmpty(s)) {
						sb.append("\n").append(s);
					}
					
					String sLon = item.getValue("lon");
					String sLat = item.getValue("lat");
					
					BigDecimal binLon = new BigDecimal(sLon);
					binLon = binLon.multiply(factor);
					
					BigDecimal binLat = new BigDecimal(sLat);
					binLat = binLat.multiply(factor);
					
					// Locations without coordinates are skipped
					if (binLon.setScale(2, BigDecimal.ROUND_HALF_UP).equals(zero) && binLat.setScale(2, BigDecimal.ROUND_HALF_UP).equals(zero)) {
						continue;
					} else {
						// intValue drops the fraction, e.g. 40712800.5 becomes 40712800. A row is
						// skipped only when both values round to 0.00, so lat "0" with lon "12.5"
						// is still plotted.
						gp = new GeoPoint(binLat.intValue(), binLon.intValue());

						if (gp.getLatitudeE6() > maxLat) maxLat = gp.getLatitudeE6();
				        if (gp.getLatitudeE6() < minLat) minLat = gp.getLatitudeE6();
				        if (gp.getLongitudeE6() > maxLon) maxLon = gp.getLongitudeE6();
				        if (gp.getLongitudeE6() < minLon) minLon = gp.getLongitudeE6();
				        
				        if (firstGP == null) {
				        	firstGP = gp;
				        }
						
						OverlayItem overlayitem = new OverlayItem(gp, item.getValue("name"), sb.toString());
						itemizedOverlay.addOverlay(overlayitem, item);
						mapView.getOverlays().add(itemizedOverlay);
					}
					
				} catch (Exception e) {
					Logger.loge(TAG, e.toString());
				}
			}
			
			mapController = mapView.getController();
			// firstGP only serves as a flag that at least one point was plotted; with none, the
			// map is neither zoomed nor moved.
			if (firstGP != null) {
				int latSpan = itemizedOverlay.getLatSpanE6();
				int lonSpan = itemizedOverlay.getLonSpanE6();
				
				// The spans are capped at 250,000,000 microdegrees before zooming.
				if (latSpan > 250000000) latSpan = 250000000;
				if (lonSpan > 250000000) lonSpan = 250000000;
				
				mapController.zoomToSpan(latSpan, lonSpan);
				
				// Midpoint of the bounds, e.g. latitudes 40,000,000 and 42,000,000 give
				// 41,000,000; for valid coordinates the sums stay well inside the int range.
				overviewGeoPoint = new GeoPoint((maxLat + minLat)/2, (maxLon + minLon)/2);
				
				mapController.animateTo(overviewGeoPoint);
			}
		} 
    };
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.locations_map);
        
        searchResultOverlays = new ArrayList<SearchResultsItemizedOverlay>();
        
        // The map is created in code with the API key resource and inserted at index 0, so the
        // wrapper's other children are drawn above it.
        mapView = new MapView(this, getString(R.string.map_api_key));
    	mapView.setBuiltInZoomControls(true);
    	mapView.setClickable(true);
    	
    	RelativeLayout rl = (RelativeLayout) findViewById(R.id.mapview_wrapper);  
    	rl.addView(mapView, 0, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));

    	myLocationOverlay = new MyLocationOverlay(context, mapView);
    	myLocationOverlay.enableMyLocation();
    	
    	mapSearchButton = (Button) findViewById(R.id.map_search_button);
    	mapCenterButton = (ToggleButton) findViewById(R.id.map_center_button);
    	
    	mapSearchButton.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			showDialog(DIALOG_LOCATION_SEARCH);
    		}
    	});	
    	
    	mapCenterButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
    		public void onCheckedChanged(CompoundButton view, boolean isChecked) {
    			// Unchecking stops location updates and, once an overview exists, returns to it.
    			if (!isChecked) {
    				if (myLocationOverlay != null) {
    					myLocationOverlay.disableMyLocation();
    			    	// Returning to the overview reuses the spans without the cap applied when
    			    	// locations were loaded; until a location is plotted there is no overview.
    			    	if (overviewGeoPoint != null) {
    			    		mapController.zoomToSpan(itemizedOverlay.getLatSpanE6(), itemizedOverlay.getLonSpanE6());
    			    		mapController.animateTo(overviewGeoPoint);
    			    	}
    				}
    			} else {
    				// If no provider could be enabled, isMyLocationEnabled reports false;
    				// unchecking the button then runs this listener again with isChecked false.
    				myLocationOverlay.enableMyLocation();
    				boolean locationIsEnabled = myLocationOverlay.isMyLocationEnabled();
    				
    				if (!locationIsEnabled) {
    					mapCenterButton.setChecked(false);
    					MoroToast.makeText(getString(R.string.location_services_disabled), Toast.LENGTH_LONG, 215132);
    				} else {
	    				if (!locationFound) {
	    					MoroToast.makeText(getString(R.string.finding_user_location), Toast.LENGTH_SHORT, 215132);
	    				}
	    				// The fix callback may run on another thread, so on the UI thread it adds the
	    				// location overlay once and zooms to level 15 around the user.
	    				myLocationOverlay.runOnFirstFix(new Runnable() {
	    		            public void run() { 
	    		            	runOnUiThread(new Runnable() {
	    		            		public void run() {
	    		            			locationFound = true;
	    		            			// The toggle can register several first-fix callbacks, and
	    		            			// locationsReady clears the overlays, so the overlay is
	    		            			// re-added only when it is missing.
	    		            			if (!mapView.getOverlays().contains(myLocationOverlay)) {
	    		            				mapView.getOverlays().add(myLocationOverlay);
	    		            			}
	    		            			mapController = mapView.getController();
	    		            			mapController.setZoom(15);
	    		            			mapController.animateTo(myLocationOverlay.getMyLocation());
	    		            		}
	    		            	});
	    		            }
	    				});
    				}
    			}
    		}
    	});
    }  
    
    @Override
    protected void onResume() {
    	super.onResume();
    	// If the toggle was left checked, unchecking it here fires the listener, which disables
    	// location updates again and moves back to the overview.
    	myLocationOverlay.enableMyLocation();
    	mapCenterButton.setChecked(false);
    	getLocations();
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	// Location updates are stopped while the activity is paused and restarted in onResume.
    	myLocationOverlay.disableMyLocation();
    }
    
    private void getLocations() {
    	// Requires the activity to be hosted inside a Locations parent, which supplies the rows.
    	Locations parent = (Locations) this.getParent();
    	locations = parent.getLocationsList();
    	// locationsReady runs even for an empty list; it then clears the overlays and plots
    	// nothing, and the empty toast follows.
    	handler.post(locationsReady);
    	if (Utils.isEmpty(locations)) {
    		handler.post(empty);
    	}
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
	    mapView = null;
	    myLocationOverlay.disableMyLocation();
	    myLocationOverlay.disableCompass();
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Any id other than DIALOG_LOCATION_SEARCH yields null.
		Dialog result = null;
		
		LayoutInflater factory = LayoutInflater.from(this);
		
		switch (id) {
			case DIALOG_LOCATION_SEARCH:
				View searchLocationtView = factory.inflate(R.layout.search_location, null);
				// Reassigned on each dialog creation; the button, clear and focus listeners all
				// read this field.
				searchLocationTxt = (EditText) searchLocationtView.findViewById(R.id.location_text);	
				
				ImageView clearBtn = (ImageView) searchLocationtView.findViewById(R.id.clear_btn);
			    clearBtn.setClickable(true);
			    clearBtn.setOnClickListener(new View.OnClickListener() {
			    	public void onClick(View v) {
			    		searchLocationTxt.setText("");
			    	}
			    });

				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
				dialogBuilder.setPositiveButton(R.string.search, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						searchVal = searchLocationTxt.getText().toString();
						
						// Empty input closes the dialog without searching or touching existing
						// results.
						if (searchVal.length() > 0) {
							searchLocationTxt.setText("");
							Geocoder gc = new Geocoder(context);
							try {
								// Up to 100 geocoder matches are requested; a failure counts as
								// no match, so the previous search's results are not drawn again.
								searchResults = gc.getFromLocationName(searchVal,100);
							} catch (Exception e) {
								searchResults = null;
								Logger.loge(TAG, e.toString());
							}
							
							if ((searchResults == null) || searchResults.isEmpty()) {
								MoroToast.makeText(getString(R.string.error_msg_no_app_data), Toast.LENGTH_SHORT, 215132);
							} else {
								// Balloons are hidden before their overlays are removed, and the
								// list is cleared so it holds only the new results.
								if (searchResultsOverlay != null) {
									for (SearchResultsItemizedOverlay overlay : searchResultOverlays) {
										overlay.hideBalloon();
									}
									mapView.getOverlays().removeAll(searchResultOverlays);
									searchResultOverlays.clear();
									mapView.invalidate();
								}
								
								drawable = (BitmapDrawable) context.getResources().getDrawable(R.drawable.map_pin_searchresult);
								drawable.setAlpha(255);
								
								GeoPoint gp;
								String name;
								for (Address address : searchResults) {
									// The first address line is the fallback name; addresses with
									// neither a feature name nor a first line are not plotted.
									name = address.getFeatureName() == null ? address.getAddressLine(0) : address.getFeatureName();
									
									if (name != null) {
										
										// Each address gets its own overlay, all sharing the
										// search-result pin drawable.
										searchResultsOverlay = new SearchResultsItemizedOverlay(drawable, mapView);
										// Degrees become microdegrees by truncating cast, e.g.
										// 51.50735 gives 51507350.
										gp = new GeoPoint((int) (address.getLatitude() * 1E6), (int) (address.getLongitude() * 1E6));
										OverlayItem overlayitem = new OverlayItem(gp, address.getFeatureName(), "");

					                    searchResultOverlays.add(searchResultsOverlay);
					                    searchResultsOverlay.addOverlay(overlayitem);
					                    mapView.getOverlays().add(searchResultsOverlay);
									}
								}
								mapView.invalidate();

							}
						}
						// removeDialog rather than dismiss, so the next showDialog calls
						// onCreateDialog again.
						removeDialog(DIALOG_LOCATION_SEARCH);
					}
				}).setNegativeButton(R.string.no_thanks, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						searchLocationTxt.setText("");
						removeDialog(DIALOG_LOCATION_SEARCH);
					}
				});
				final AlertDialog searchDialog = dialogBuilder.create();
				searchDialog.setTitle(R.string.search_location);
				searchDialog.setIcon(R.drawable.search);
				searchDialog.setView(searchLocationtView);
				
				searchLocationTxt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					public void onFocusChange(View v, boolean hasFocus) {
						if (hasFocus) {
							// Forces the soft keyboard to show once the search field gains focus.
							searchDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
						}
					}
				});
				
				result = searchDialog;
				break;

		}
		
		return result;
	}

	@Override
	protected boolean isRouteDisplayed() {
		// The map never displays a route.
		return false;
	}
	
}
