/*
 * STAND-IN: Google Maps v1 add-on (com.google.android.maps.ItemizedOverlay), which no registry
 * serves. An overlay of pins: subclasses say how many items there are and make each one, call
 * populate(), and get onTap(int) for the pin under a tap. Each pin is the default marker drawn
 * with its bounds placed at the item's point (bottom centre when the marker has no bounds).
 */
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

	private final Drawable defaultMarker;
	private List<Item> items = new ArrayList<Item>();

	public ItemizedOverlay(Drawable defaultMarker) {
		this.defaultMarker = defaultMarker;
		if (defaultMarker != null && defaultMarker.getBounds().isEmpty()) {
			boundCenterBottom(defaultMarker);
		}
	}

	/** Sets the marker's bounds so that its bottom centre sits on the item's point. */
	protected static Drawable boundCenterBottom(Drawable marker) {
		int w = marker.getIntrinsicWidth();
		int h = marker.getIntrinsicHeight();
		marker.setBounds(-w / 2, -h, w - w / 2, 0);
		return marker;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	/** Reads the items from createItem(0 .. size() - 1); call it after the items change. */
	protected final void populate() {
		List<Item> created = new ArrayList<Item>();
		for (int i = 0; i < size(); i++) {
			created.add(createItem(i));
		}
		items = created;
	}

	public final Item getItem(int position) {
		return items.get(position);
	}

	public int getLatSpanE6() {
		int min = Integer.MAX_VALUE;
		int max = Integer.MIN_VALUE;
		for (Item item : items) {
			min = Math.min(min, item.getPoint().getLatitudeE6());
			max = Math.max(max, item.getPoint().getLatitudeE6());
		}
		return items.isEmpty() ? 0 : max - min;
	}

	public int getLonSpanE6() {
		int min = Integer.MAX_VALUE;
		int max = Integer.MIN_VALUE;
		for (Item item : items) {
			min = Math.min(min, item.getPoint().getLongitudeE6());
			max = Math.max(max, item.getPoint().getLongitudeE6());
		}
		return items.isEmpty() ? 0 : max - min;
	}

	/** Called with the index of the tapped item; true if handled. */
	protected boolean onTap(int index) {
		return false;
	}

	/** Finds the item whose marker is under the tap (the nearest if several) and calls onTap(int). */
	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		if (defaultMarker == null) {
			return false;
		}
		Projection projection = mapView.getProjection();
		Point tap = projection.toPixels(p, null);
		Point pin = new Point();
		Rect bounds = defaultMarker.getBounds();
		int hit = -1;
		long best = Long.MAX_VALUE;
		for (int i = 0; i < items.size(); i++) {
			projection.toPixels(items.get(i).getPoint(), pin);
			int dx = tap.x - pin.x;
			int dy = tap.y - pin.y;
			long distance = (long) dx * dx + (long) dy * dy;
			if (bounds.contains(dx, dy) && distance < best) {
				best = distance;
				hit = i;
			}
		}
		return hit >= 0 && onTap(hit);
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow || defaultMarker == null) {
			return;
		}
		Projection projection = mapView.getProjection();
		Point pin = new Point();
		for (Item item : items) {
			projection.toPixels(item.getPoint(), pin);
			canvas.save();
			canvas.translate(pin.x, pin.y);
			defaultMarker.draw(canvas);
			canvas.restore();
		}
	}
}
