package com.zalralor.helpers;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.zalralor.events.MoroLocationListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Static holder of the best location seen so far; the network and GPS listeners are registered
 * when the class loads.
 */
public class LocationHelper 
{
	public static final String TAG = LocationHelper.class.getName();
	
	private static final int NETWORK_FREQUENCY = 300000;  // 5 minutes
	private static final int GPS_FREQUENCY = 1200000;  // 20 minutes
	private static final int STALE_LOCATION_TIME = 300000; // 5 minutes
	private static final float DISTANCE_THRESHOLD = 10;
	
	private static List<String> providers = new ArrayList<String>();
	
	private static Location recentLocation;
	private static List<MoroLocationListener> externalListeners = new ArrayList<MoroLocationListener>();
	private static LocationManager locMgr = (LocationManager)AppContext.get().getSystemService(Context.LOCATION_SERVICE);
	
	private LocationHelper() { }
	
	/**
	 * Calling this loads the class, which runs the static block and starts location updates.
	 */
	public static void init() {  /* Primarily used to force class load */ }
	
	/**
	 * Returns the best location from the listeners, or, if there is none yet, the first non-null
	 * last known location across all providers, or null.
	 */
	public static Location getRecentLocation() 
	{
		if(recentLocation == null) 
		{
			// Might already be available, but no listener set
			refreshProviders(false);
			Location networkLocation = null;

			for(String provider : providers) 
			{
				networkLocation = locMgr.getLastKnownLocation(provider);
				if(networkLocation != null) 
				{
					Logger.logw(TAG, StringHelper.build("Recent location null; reverting to last known location: provider=",
							provider, ", network=", latLonString(networkLocation)));
					break;
				}
			}
			if(networkLocation != null) 
			{
				return networkLocation;
			}
			
			Logger.loge(TAG, "Last known location cannot be determined!");
		}
		
		return recentLocation;
	}
	
	private static void refreshProviders(boolean isEnabled) 
	{
		providers.clear();
		providers.addAll(locMgr.getProviders(isEnabled));
		StringBuilder sb = new StringBuilder(isEnabled ? "Enabled" : "All").append(" providers: ");
		Iterator<String> itr = providers.iterator();
		while(itr.hasNext()) 
		{
			sb.append(itr.next());
			if(itr.hasNext()) 
			{
				sb.append(", ");
			}
		}
		Logger.logi(TAG, sb.toString());
	}
	
	public static void addListener(MoroLocationListener listener) 
	{
		externalListeners.add(listener);
		if(recentLocation != null) 
		{
			Logger.logd(TAG, "Listener added; callback with most recent location: " + latLonString(recentLocation));
			listener.onLocationChanged(recentLocation);
		}
	}
	
	public static void removeListener(MoroLocationListener listener) 
	{
		externalListeners.remove(listener);
	}
	
	private static void startListeningGps() 
	{
		try 
		{
			locMgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, GPS_FREQUENCY, DISTANCE_THRESHOLD, GPS_LISTENER);
		} catch(IllegalArgumentException e) 
		{
			Logger.loge(TAG, "GPS provider not available");
		}
	}
	
	private static void startListeningNetwork() 
	{
		try 
		{
			locMgr.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, NETWORK_FREQUENCY, DISTANCE_THRESHOLD, NETWORK_LISTENER);
		} catch(IllegalArgumentException e) 
		{
			Logger.loge(TAG, "Network provider not available");
		}
	}
	
	/**
	 * Must be declared before the static block: static initializers run in source order, so
	 * registering earlier would pass a null listener.
	 */
	private static MoroLocationListener NETWORK_LISTENER = new LocationAdapter(LocationHelper.class.getSimpleName()) 
	{
		public void onLocationChanged(Location location) 
		{
			super.onLocationChanged(location);
			if(isBetterLocation(location, recentLocation)) 
			{
				recentLocation = location;
				Logger.logi(TAG, StringHelper.build("New network location set; ", 
						String.valueOf(externalListeners.size()), " external listeners notified; location: ", 
						latLonString(recentLocation)));
				notifyExternalListenersOfNewLocation(recentLocation);
			}
		}
	};
	
	private static MoroLocationListener GPS_LISTENER = new LocationAdapter(LocationHelper.class.getSimpleName()) 
	{
		public void onLocationChanged(Location location) 
		{
			super.onLocationChanged(location);
			if(isBetterLocation(location, recentLocation)) 
			{
				recentLocation = location;
				Logger.logi(TAG, StringHelper.build("New GPS location set; ", 
						String.valueOf(externalListeners.size()), " external listeners notified; location: ", 
						latLonString(recentLocation)));
				notifyExternalListenersOfNewLocation(recentLocation);
			}
		}
	};
	
	/* 
	 * Starts listening once the class is loaded (after the listeners are initialized)
	 */
	static
	{
		refreshProviders(true);
		startListeningNetwork();
		startListeningGps();
	}
	
	private static void notifyExternalListenersOfNewLocation(Location location) 
	{
		// Listeners run on the caller's thread, in the order they were added.
		for(MoroLocationListener listener : externalListeners) 
		{
			listener.onLocationChanged(location);
		}
	}
	
	/** Determines whether one Location reading is better than the current Location fix
	  * @param location  The new Location that you want to evaluate
	  * @param currentBestLocation  The current Location fix, to which you want to compare the new one
	  */
	private static boolean isBetterLocation(Location location, Location currentBestLocation) {

	    if (currentBestLocation == null) {
	        // A new location is always better than no location
	    	Logger.logd(TAG, "isBetterLocation() evaluating true; currentBestLocation is null");
	        return true;
	    }
	    else if (location == null) {
	        // A missing new location is never better
	    	Logger.logw(TAG, "isBetterLocation() evaluating false; new location is null");
	        return false;
	    }
	    
	    // Check whether the new location fix is newer or older
	    long timeDelta = location.getTime() - currentBestLocation.getTime();
	    boolean isSignificantlyNewer = timeDelta > STALE_LOCATION_TIME;
	    boolean isSignificantlyOlder = timeDelta < -STALE_LOCATION_TIME;
	    boolean isNewer = timeDelta > 0;

	    if (isSignificantlyNewer) {   // If it's been more than STALE_LOCATION_TIME since the current location, use the new location
	    	Logger.logi(TAG, "isBetterLocation() evaluating true; isSignificantlyBetter");
	        return true;
	    } else if (isSignificantlyOlder) {
	    	Logger.logi(TAG, "isBetterLocation() evaluating false; isSignificantlyOlder");
	        // If the new location is more than STALE_LOCATION_TIME older, it must be worse
	        return false;
	    }

	    // Check whether the new location fix is more or less accurate
	    int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
	    boolean isLessAccurate = accuracyDelta > 0;
	    boolean isMoreAccurate = accuracyDelta < 0;
	    // A new fix that is less accurate by up to 200 metres can still win, but only if it is
	    // newer and from the same provider.
	    boolean isSignificantlyLessAccurate = accuracyDelta > 200;

	    // Check if the old and new location are from the same provider
	    boolean isFromSameProvider = Utils.isEqual(location.getProvider(), currentBestLocation.getProvider());

	    // Evaluate
	    if (isMoreAccurate) {
	    	Logger.logi(TAG, "isBetterLocation() evaluating true; isMoreAccurate");
	        return true;
	    } else if (isNewer && !isLessAccurate) {
	    	Logger.logi(TAG, "isBetterLocation() evaluating true; isNewer && !isLessAccurate");
	        return true;
	    } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
	    	Logger.logi(TAG, "isBetterLocation() evaluating true; isNewer && !isSignificantlyLessAccurate && isSameProvider");
	        return true;
	    }
	    return false;
	}
	
	public static String latLonString(Location location) 
	{
		return StringHelper.build("lat=", String.valueOf(location.getLatitude()), 
				" lon=", String.valueOf(location.getLongitude()));
	}
}
