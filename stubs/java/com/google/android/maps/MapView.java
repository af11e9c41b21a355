/*
 * STAND-IN: Google Maps v1 add-on (com.google.android.maps.MapView), which no registry serves.
 * The add-on's map tiles come from a renderer and a Google service that are not rebuilt, so this is
 * a plain view: it keeps the centre, the zoom and the overlays, draws the overlays (Web Mercator
 * pixels at 256 << zoom per world), hands single taps to them (top one first) and places child
 * views that carry a MapView.LayoutParams at their point.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {

	private static final int MIN_ZOOM = 1;
	private static final int MAX_ZOOM = 21;
	private static final int TILE_SIZE = 256;

	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private final GestureDetector tapDetector;
	private GeoPoint center = new GeoPoint(0, 0);
	private int zoom = MIN_ZOOM;
	/** A span asked for before the view had a size; applied once it has one. */
	private int[] pendingSpan;

	private final Projection projection = new Projection() {

		@Override
		public Point toPixels(GeoPoint in, Point out) {
			Point result = out == null ? new Point() : out;
			double world = worldSize();
			result.x = (int) Math.round((worldX(in.getLongitudeE6()) - worldX(center.getLongitudeE6())) * world) + getWidth() / 2;
			result.y = (int) Math.round((worldY(in.getLatitudeE6()) - worldY(center.getLatitudeE6())) * world) + getHeight() / 2;
			return result;
		}

		@Override
		public GeoPoint fromPixels(int x, int y) {
			double world = worldSize();
			double wx = worldX(center.getLongitudeE6()) + (x - getWidth() / 2) / world;
			double wy = worldY(center.getLatitudeE6()) + (y - getHeight() / 2) / world;
			double lon = (wx - 0.5) * 360;
			double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy))));
			return new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round(lon * 1E6));
		}
	};

	public MapView(Context context, String apiKey) {
		super(context);
		setWillNotDraw(false);
		tapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				return dispatchTap(projection.fromPixels((int) e.getX(), (int) e.getY()));
			}
		});
	}

	public MapController getController() {
		return controller;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public Projection getProjection() {
		return projection;
	}

	/** There are no tiles to zoom, so no zoom buttons are shown; the zoom follows MapController. */
	public void setBuiltInZoomControls(boolean on) {
	}

	void setCenter(GeoPoint point) {
		if (point != null) {
			center = point;
			requestLayout();
			invalidate();
		}
	}

	int setZoom(int zoomLevel) {
		zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoomLevel));
		requestLayout();
		invalidate();
		return zoom;
	}

	/** Picks the closest zoom at which the spans around the current centre fit the view. */
	void zoomToSpan(int latSpanE6, int lonSpanE6) {
		if (getWidth() == 0 || getHeight() == 0) {
			pendingSpan = new int[] { latSpanE6, lonSpanE6 };
			return;
		}
		pendingSpan = null;
		double lat = center.getLatitudeE6();
		double spanX = Math.abs(lonSpanE6) / 360E6;
		double spanY = Math.abs(worldY(lat + latSpanE6 / 2.0) - worldY(lat - latSpanE6 / 2.0));
		double fit = Math.min(spanX == 0 ? Double.MAX_VALUE : getWidth() / (TILE_SIZE * spanX),
				spanY == 0 ? Double.MAX_VALUE : getHeight() / (TILE_SIZE * spanY));
		setZoom(fit >= 1 << MAX_ZOOM ? MAX_ZOOM : (int) Math.floor(Math.log(fit) / Math.log(2)));
	}

	private double worldSize() {
		return (double) TILE_SIZE * (1 << zoom);
	}

	/** Longitude as a fraction of the world's width, 0 at -180. */
	private static double worldX(double lonE6) {
		return lonE6 / 360E6 + 0.5;
	}

	/** Latitude as a fraction of the world's height (Mercator), 0 at the top. */
	private static double worldY(double latE6) {
		double lat = Math.toRadians(Math.max(-85.05, Math.min(85.05, latE6 / 1E6)));
		return 0.5 - Math.log(Math.tan(Math.PI / 4 + lat / 2)) / (2 * Math.PI);
	}

	private boolean dispatchTap(GeoPoint point) {
		List<Overlay> current = new ArrayList<Overlay>(overlays);
		for (int i = current.size() - 1; i >= 0; i--) {
			if (current.get(i).onTap(point, this)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isClickable()) {
			return super.onTouchEvent(event);
		}
		tapDetector.onTouchEvent(event);
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		List<Overlay> current = new ArrayList<Overlay>(overlays);
		for (Overlay overlay : current) {
			overlay.draw(canvas, this, true);
		}
		for (Overlay overlay : current) {
			overlay.draw(canvas, this, false);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (pendingSpan != null && w > 0 && h > 0) {
			zoomToSpan(pendingSpan[0], pendingSpan[1]);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		Point p = new Point();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			int left = 0;
			int top = 0;
			if (child.getLayoutParams() instanceof LayoutParams && ((LayoutParams) child.getLayoutParams()).point != null) {
				LayoutParams lp = (LayoutParams) child.getLayoutParams();
				projection.toPixels(lp.point, p);
				int horizontal = lp.alignment & Gravity.HORIZONTAL_GRAVITY_MASK;
				int vertical = lp.alignment & Gravity.VERTICAL_GRAVITY_MASK;
				left = horizontal == Gravity.RIGHT ? p.x - w : horizontal == Gravity.LEFT ? p.x : p.x - w / 2;
				top = vertical == Gravity.BOTTOM ? p.y - h : vertical == Gravity.TOP ? p.y : p.y - h / 2;
			}
			child.layout(left, top, left + w, top + h);
		}
	}

	/** Places a child view at a point of the map, aligned to it by Gravity bits. */
	public static class LayoutParams extends ViewGroup.LayoutParams {

		public static final int CENTER = Gravity.CENTER;
		public static final int BOTTOM_CENTER = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

		public GeoPoint point;
		public int alignment;

		public LayoutParams(int width, int height, GeoPoint point, int alignment) {
			super(width, height);
			this.point = point;
			this.alignment = alignment;
		}
	}
}
