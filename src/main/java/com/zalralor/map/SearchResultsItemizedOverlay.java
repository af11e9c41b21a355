package com.zalralor.map;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.actionbarsherlock.R;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Pins on a map; tapping a pin opens a balloon above it with the item's title and snippet, placed
 * on the map view at the item's point. The balloon closes with its close button or a tap on the
 * map away from the pins; a tap on the balloon itself goes to onBalloonTap.
 */
public class SearchResultsItemizedOverlay<Item extends OverlayItem> extends ItemizedOverlay<Item> {
	public static final String TAG = SearchResultsItemizedOverlay.class.getName();

	protected MapView mapView;
	private List<Item> overlays = new ArrayList<Item>();
	private int markerHeight;
	private FrameLayout balloonContainer;		// lifts the balloon above the pin
	private TextView balloonTitle;
	private TextView balloonSnippet;
	private int focusedIndex = -1;				// item whose balloon is open

	public SearchResultsItemizedOverlay(Drawable defaultMarker, MapView mapView) {
		// boundCenterBottom puts the marker's bottom centre on the point, so the pin's tip marks
		// the location.
		super(boundCenterBottom(defaultMarker));
		this.mapView = mapView;
		// Kept to pad the balloon up by one marker height, so it sits above the pin instead of
		// covering it.
		this.markerHeight = defaultMarker.getIntrinsicHeight();
		// ItemizedOverlay needs populate() after each change to its items before it draws; here
		// the list is still empty.
		populate();
	}

	public void addOverlay(Item item) {
		overlays.add(item);
		// Must run after every add so the base class reads size() and createItem() again.
		populate();
	}

	@Override
	protected Item createItem(int i) {
		return overlays.get(i);
	}

	@Override
	public int size() {
		return overlays.size();
	}

	@Override
	protected boolean onTap(int index) {
		// Stored before the balloon opens, so a tap on the balloon reports this index.
		focusedIndex = index;
		Item item = getItem(index);
		showBalloon(item);
		mapView.getController().animateTo(item.getPoint());
		return true;
	}

	/**
	 * A tap that hits no pin of this overlay closes its balloon.
	 */
	@Override
	public boolean onTap(GeoPoint point, MapView map) {
		// super returns false when no pin was hit; the balloon closes, but the tap is still passed
		// on as unhandled.
		boolean handled = super.onTap(point, map);
		if (!handled) {
			hideBalloon();
		}
		return handled;
	}

	/**
	 * Called when the open balloon is tapped.
	 *
	 * @return true if handled
	 */
	protected boolean onBalloonTap(int index) {
		return false;
	}

	public void hideBalloon() {
		if (balloonContainer != null) {
			balloonContainer.setVisibility(View.GONE);
		}
		// At -1, balloon taps do nothing until a pin is tapped again.
		focusedIndex = -1;
	}

	private void showBalloon(Item item) {
		if (balloonContainer == null) {
			createBalloon();
		}

		balloonTitle.setText(item.getTitle());
		String snippet = item.getSnippet();
		balloonSnippet.setText(snippet);
		// An empty snippet hides its line so the balloon keeps no blank row.
		balloonSnippet.setVisibility(snippet == null || snippet.length() == 0 ? View.GONE : View.VISIBLE);

		MapView.LayoutParams params = new MapView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, item.getPoint(), MapView.LayoutParams.BOTTOM_CENTER);
		balloonContainer.setVisibility(View.VISIBLE);
		// The map view may have dropped its child views since the balloon was last shown.
		if (balloonContainer.getParent() == null) {
			mapView.addView(balloonContainer, params);
		} else {
			balloonContainer.setLayoutParams(params);
		}
	}

	private void createBalloon() {
		balloonContainer = new FrameLayout(mapView.getContext());
		balloonContainer.setPadding(0, 0, 0, markerHeight);

		// Inflated without attaching; it is added to the container once its listeners are set.
		View balloon = LayoutInflater.from(mapView.getContext()).inflate(R.layout.map_balloon_overlay, balloonContainer, false);
		balloonTitle = (TextView) balloon.findViewById(R.id.balloon_item_title);
		balloonSnippet = (TextView) balloon.findViewById(R.id.balloon_item_snippet);

		balloon.findViewById(R.id.close_img_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideBalloon();
			}
		});
		balloon.findViewById(R.id.balloon_inner_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap arriving after hideBalloon reset the index is ignored.
				if (focusedIndex >= 0) {
					onBalloonTap(focusedIndex);
				}
			}
		});

		balloonContainer.addView(balloon);
	}
}
