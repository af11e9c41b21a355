package com.cyberen.sdk.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;

import com.cyberen.core.util.Log;
import com.cyberen.sdk.SonicConstants;
import com.cyberen.sdk.SonicSystem;

/**
 * Receives the passive location updates requested by SonicSystem.enablePassiveActivation. A fix
 * at least PASSIVE_LOCATION_DEFAULT_DISTANCE_BETWEEN_DATAPOINTS away from the last one sent (or
 * the first fix) is saved as the "previous values" that SonicSystem.updateLocation sends, and the
 * location triggers are then refreshed.
 */
public class PassiveLocationReceiver extends BroadcastReceiver implements SonicConstants {

	private static final String TAG = "PassiveLocationReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		// An intent without a fix is ignored.
		Location location = intent.getParcelableExtra(LocationManager.KEY_LOCATION_CHANGED);
		if (location == null) {
			return;
		}

		SonicSystem sonicSystem = SonicSystem.get();
		// A fix that arrives before SonicSystem exists is dropped unsaved, so the next one is
		// still compared with the last sent fix.
		if (sonicSystem == null) {
			Log.d(TAG, "Location received, but sonic is not initialized");
			return;
		}

		SharedPreferences locationPrefs = context.getSharedPreferences("previous values", 0);

		// With no saved fix, the first one is always accepted.
		if (locationPrefs.contains("prevLat")) {
			Location previous = new Location("previous values");
			// Stored as floats, so the compared point is the saved fix rounded to float precision.
			previous.setLatitude(locationPrefs.getFloat("prevLat", 0));
			previous.setLongitude(locationPrefs.getFloat("prevLong", 0));

			if (location.distanceTo(previous) < PASSIVE_LOCATION_DEFAULT_DISTANCE_BETWEEN_DATAPOINTS) {
				return;
			}
		}

		Log.d(TAG, "Location changed: " + location.getLatitude() + ", " + location.getLongitude());

		SharedPreferences.Editor editor = locationPrefs.edit();
		editor.putFloat("prevLat", (float)location.getLatitude());
		editor.putFloat("prevLong", (float)location.getLongitude());
		// commit writes synchronously, so updateLocation reads the new values.
		editor.commit();

		sonicSystem.updateLocation();
	}
}
