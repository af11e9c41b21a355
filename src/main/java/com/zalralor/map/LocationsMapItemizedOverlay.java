package com.zalralor.map;

import android.content.Intent;
import android.graphics.drawable.Drawable;

import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.zalralor.app_553.LocationsPreview;
import com.zalralor.constants.IntentExtras;
import com.zalralor.helpers.AppContext;
import com.zalralor.models.DataRow;

import java.util.ArrayList;
import java.util.List;

/**
 * Pins of the app's locations; each pin keeps its location row, and a tap on a pin's balloon opens
 * that location's preview.
 */
public class LocationsMapItemizedOverlay extends SearchResultsItemizedOverlay<OverlayItem> {
	public static final String TAG = LocationsMapItemizedOverlay.class.getName();

	/**
	 * Runs parallel to the overlay's items: the row at an index belongs to the pin at that index,
	 * so pins must be added through addOverlay(item, location) and never through the inherited
	 * addOverlay(item).
	 */
	private List<DataRow> locations = new ArrayList<DataRow>();

	public LocationsMapItemizedOverlay(Drawable defaultMarker, MapView mapView) {
		super(defaultMarker, mapView);
	}

	public void addOverlay(OverlayItem item, DataRow location) {
		// The row is stored first, so it is there when the pin can be tapped.
		locations.add(location);
		addOverlay(item);
	}

	/**
	 * Opens the preview the same way the locations list does: by the location's id.
	 */
	@Override
	protected boolean onBalloonTap(int index) {
		Intent intent = new Intent(mapView.getContext(), LocationsPreview.class);
		// The tapped pin's index picks its row from the parallel list.
		intent.putExtra(IntentExtras.get("guid"), locations.get(index).getValue("id"));
		AppContext.currentActivity().startActivity(intent);
		return true;
	}
}
