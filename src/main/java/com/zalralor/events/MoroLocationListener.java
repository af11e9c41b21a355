package com.zalralor.events;

import android.location.LocationListener;

/**
 * A LocationListener that is also told when no location can be obtained at all.
 */
public interface MoroLocationListener extends LocationListener {

	/**
	 * Implementations handle here the case where no location will arrive.
	 */
	void onNoLocation();
}
