/*
 * STAND-IN: Google Maps v1 add-on (com.google.android.maps.Projection), which no registry serves.
 * Converts between points on the map and pixels of the MapView that made it.
 */
package com.google.android.maps;

import android.graphics.Point;

public interface Projection {

	Point toPixels(GeoPoint in, Point out);

	GeoPoint fromPixels(int x, int y);
}
