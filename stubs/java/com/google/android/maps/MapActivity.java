/*
 * STAND-IN: Google Maps v1 add-on (com.google.android.maps.MapActivity), which no registry serves.
 * The add-on's activity only hosts its map service; here it is a plain Activity.
 */
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {

	protected abstract boolean isRouteDisplayed();
}
