/*
 * STAND-IN: Google Maps v1 add-on (com.google.android.maps.MyLocationOverlay), which no registry
 * serves. Follows the device's location through the platform LocationManager (the enabled GPS and
 * network providers), draws it as a dot and runs the first-fix runnables on the main thread. The
 * compass is never turned on, so there is nothing to turn off.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class MyLocationOverlay extends Overlay {

	private final LocationManager locationManager;
	private final MapView mapView;
	private final List<Runnable> firstFixRunnables = new ArrayList<Runnable>();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private GeoPoint myLocation;
	private boolean enabled;

	private final LocationListener listener = new LocationListener() {

		@Override
		public void onLocationChanged(Location location) {
			myLocation = new GeoPoint((int) (location.getLatitude() * 1E6), (int) (location.getLongitude() * 1E6));
			List<Runnable> toRun = new ArrayList<Runnable>(firstFixRunnables);
			firstFixRunnables.clear();
			for (Runnable runnable : toRun) {
				runnable.run();
			}
			mapView.postInvalidate();
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	public MyLocationOverlay(Context context, MapView mapView) {
		this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		this.mapView = mapView;
		paint.setColor(Color.BLUE);
	}

	/** Listens to every enabled provider; false when none is enabled or location is not permitted. */
	public boolean enableMyLocation() {
		disableMyLocation();
		try {
			for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
				if (locationManager.isProviderEnabled(provider)) {
					locationManager.requestLocationUpdates(provider, 0, 0, listener);
					enabled = true;
				}
			}
		} catch (SecurityException e) {
			disableMyLocation();
		}
		return enabled;
	}

	public void disableMyLocation() {
		locationManager.removeUpdates(listener);
		enabled = false;
	}

	public boolean isMyLocationEnabled() {
		return enabled;
	}

	public void disableCompass() {
	}

	public GeoPoint getMyLocation() {
		return myLocation;
	}

	/** Runs the runnable now if there is a fix (true), else at the first fix (false). */
	public boolean runOnFirstFix(Runnable runnable) {
		if (myLocation != null) {
			runnable.run();
			return true;
		}
		firstFixRunnables.add(runnable);
		return false;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow || myLocation == null) {
			return;
		}
		Point point = mapView.getProjection().toPixels(myLocation, null);
		canvas.drawCircle(point.x, point.y, 8 * mapView.getResources().getDisplayMetrics().density, paint);
	}
}
