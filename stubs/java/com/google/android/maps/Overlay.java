/*
 * STAND-IN: Google Maps v1 add-on (com.google.android.maps.Overlay), which no registry serves.
 * Something drawn over a MapView that may take taps; the stand-in MapView calls these.
 */
package com.google.android.maps;

import android.graphics.Canvas;

public abstract class Overlay {

	/** Draws this overlay; MapView calls it twice per frame, first with shadow true. */
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/** A tap on the map at the given point; true if this overlay handled it. */
	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}
}
