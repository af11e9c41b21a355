/*
 * Backs a swipeable full-screen photo gallery. getView builds a GalleryImageView for the requested
 * row and for its neighbours on each side, stores them in a cache keyed by position, and shows or
 * hides the caption from two control flags. Rows that PhotosHelper reports as locked get a
 * darkened view with a lock icon and message, and handleLockedItem starts the matching unlock
 * screen. Each new view is also recorded in a recent list of up to five entries, which recycle
 * uses to decide which cached views to keep. Views read urlKey, captionKey, scaleType,
 * progressText and the click listener only when built, so later changes apply only to views built
 * afterwards.
 */
package com.zalralor.app_553;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalralor.constants.AppSections;
import com.zalralor.constants.IntentExtras;
import com.zalralor.helpers.AppContext;
import com.zalralor.helpers.Logger;
import com.zalralor.helpers.PhotosHelper;
import com.zalralor.helpers.StringHelper;
import com.zalralor.helpers.Utils;
import com.zalralor.models.DataRow;
import com.zalralor.views.GalleryImageView;

import java.util.ArrayList;
import java.util.List;

public class PhotosGalleryAdapter extends BaseAdapter {
	
	public static final String TAG = PhotosGalleryAdapter.class.getName();
	/**
	 * The adapter's own list of rows: setItems copies into it rather than keeping the caller's
	 * list.
	 */
	private List<DataRow> photos = new ArrayList<DataRow>();
	/**
	 * Built views keyed by adapter position. getView and makeNextAndPrevious fill it, and recycle
	 * trims it.
	 */
	private SparseArray <GalleryImageView> views = new SparseArray<GalleryImageView>();
	/**
	 * Up to five most recently built views. While it is filling, keys are positions. Once it is
	 * full, updateLast5 rekeys it 0 to 4, oldest first.
	 */
	private SparseArray <GalleryImageView> last5 = new SparseArray<GalleryImageView>(); 
	private GalleryImageView currentView;
	/**
	 * Column names passed to DataRow.getValue for each row's image URL and caption. They stay
	 * empty strings until their setters are called.
	 */
	private String urlKey = "";
	private String captionKey = "";
	private ImageView.ScaleType scaleType;
	/**
	 * Loaded on the first locked view and then shared by every later locked view.
	 */
	private BitmapDrawable lockIcon;
	private View.OnClickListener photoClickListener;

	/**
	 * When null, the progress text from the GalleryImageView layout is left as it is.
	 */
	private String progressText;

	/**
	 * Captions show only while both this flag and userWantsControlsOn are true.
	 */
	private boolean controlsOn = true;
	private boolean userWantsControlsOn = true;
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Each call can add up to three views (the current one plus two neighbours), so the cache
		// is trimmed once it holds eight or more.
		if (views.size() > 7) 
			recycle(false);
		
		GalleryImageView view = null;
		DataRow row = photos.get(position);
		view = views.get(position);
		
		if (null == view) {
			if (PhotosHelper.isLocked(row)) {
				views.put(position, makeLockedView(position));
			} else {
				views.put(position, makeImageView(position));
			}
			view = views.get(position);
		}
		// Builds the neighbours now so that a swipe to either side finds a ready view in the
		// cache.
		makeNextAndPrevious(position);
		
		TextView caption = view.getCaptionTextView();
		
		// An empty caption stays hidden even when both control flags are on.
		if (controlsOn && userWantsControlsOn && !Utils.isEmpty(caption.getText().toString())) {
			caption.setVisibility(View.VISIBLE);
		} else {
			caption.setVisibility(View.GONE);
		}
		
		Logger.logd(TAG,
					StringHelper.build("getView() with index: ", String.valueOf(position), " of ", String.valueOf(photos.size() - 1))
					);
		return view;
	}
	
	/**
	 * With recycleAll, every cached view is recycled and both caches are emptied. Otherwise,
	 * off-screen views outside last5 are recycled, and the cache is rebuilt from the last5 views
	 * alone.
	 */
	public void recycle(boolean recycleAll) {
		int cnt = views.size();
		for (int i=0; i<cnt; i++) {
			GalleryImageView view = views.get(views.keyAt(i));
			int [] loc = new int [2];
			view.getLocationOnScreen(loc);
			// A view is kept if it is in last5 or its left edge is between 0 and 300 pixels. For
			// example, a neighbour at x = 720 is recycled unless it is one of the recent five.
			if (recycleAll || (last5.indexOfValue(view) < 0 && (loc[0] < 0 || loc[0] > 300))){
				view.recycle(recycleAll);
			}
		}
		
		if (recycleAll) {
			last5.clear();
			views.clear();
		} else {
			// Only the five recent views stay cached, each under the position key it already had
			// in views. indexOfValue compares by identity, so it finds that key.
			final int SIZE = 5;
			SparseArray <GalleryImageView> newViews = new SparseArray<GalleryImageView>();
			for (int i=0; i<SIZE; i++) {
				GalleryImageView view = last5.get(last5.keyAt(i));
				newViews.put(views.keyAt(views.indexOfValue(view)), view);
			}
			views.clear();
			views = newViews;
		}
	}

	private GalleryImageView makeImageView(int position) {
		GalleryImageView container = new GalleryImageView(AppContext.currentActivity(), scaleType);
		container.setPhotoClickListener(photoClickListener);
		final DataRow photo = photos.get(position);
		container.setCaption(photo.getValue(captionKey));
		container.setImageUrl(photo.getValue(urlKey));
		// Records the view as the newest of the five kept by recycle.
		updateLast5(position, container);
		
		if (null != progressText) {
			final TextView galleryText = (TextView) container.findViewById(R.id.progress_text);
			galleryText.setText(progressText);
		}
		return container;
	}

	public void setPhotoClickListener(View.OnClickListener listener) {
		photoClickListener = listener;
	}

	/**
	 * Builds a gallery view that still loads the image but hides its progress indicator. On top it
	 * places a nearly opaque black overlay, a centred lock icon, and the locked message near the
	 * bottom.
	 */
	private GalleryImageView makeLockedView(int position) {
		final Context activityCtx = AppContext.currentActivity();
		GalleryImageView lockedView = new GalleryImageView(activityCtx, scaleType);
		lockedView.setProgressVisibility(View.GONE);
		lockedView.setPhotoClickListener(photoClickListener);
		final DataRow photo = photos.get(position);
		lockedView.setImageUrl(photo.getValue(urlKey));
		
		final int fill = RelativeLayout.LayoutParams.FILL_PARENT;
		final int wrap = RelativeLayout.LayoutParams.WRAP_CONTENT;
		
		ShapeDrawable overlay = new ShapeDrawable(new RectShape());
		overlay.getPaint().setColor(Color.BLACK);
		// An alpha of 235 out of 255 leaves the photo only faintly visible under the black layer.
		overlay.setAlpha(235);
		final RelativeLayout overlayLayout = new RelativeLayout(activityCtx);
		RelativeLayout.LayoutParams overlayParams = new RelativeLayout.LayoutParams(fill, fill);
		overlayParams.setMargins(0, 0, 0, 0);
		overlayLayout.setLayoutParams(overlayParams);
		overlayLayout.setBackgroundDrawable(overlay);
		lockedView.addView(overlayLayout);
		
		ImageView lockedImage = new ImageView(activityCtx);
		// Fixed 125 by 250 pixel box for the lock icon, centred in the view.
		RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(125, 250);
		imageParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		lockedImage.setLayoutParams(imageParams);

		if (lockIcon == null) {
			lockIcon = (BitmapDrawable) AppContext.get().getResources().getDrawable(R.drawable.lock);
		}
		lockedImage.setImageDrawable(lockIcon);
		lockedView.addView(lockedImage);
		
		TextView text = new TextView(activityCtx);
		text.setText(AppContext.get().getString(R.string.photo_locked));
		text.setTypeface(Typeface.DEFAULT_BOLD);
		text.setTextColor(Color.WHITE);
		RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(wrap, wrap);
		textParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		textParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		text.setLayoutParams(textParams);
		// The 72 pixel bottom padding lifts the message above the bottom edge.
		text.setPadding(0, 0, 0, 72);
		overlayLayout.addView(text);
		
		updateLast5(position, lockedView);
		return lockedView;
	}
	
	/**
	 * For example, if last5 holds the views for positions 3 to 7 and position 8 is built, the
	 * views for 4 to 8 end up under keys 0 to 4, and the view for 3 is dropped.
	 */
	private void updateLast5(int newestPosition, GalleryImageView newestView) {
		if (last5.size() < 5) {
			last5.put(newestPosition, newestView);
		} else {
			final int SIZE = 5;
			SparseArray <GalleryImageView> newLast5 = new SparseArray<GalleryImageView>(SIZE);
			for (int i=0; i<SIZE; i++) {
				GalleryImageView view = last5.get(last5.keyAt(i));
				if (i > 0) {
					newLast5.put(i - 1, view);
				}
			}
			newLast5.put(SIZE - 1, newestView);
			last5 = newLast5;
		}
	}

	/**
	 * Builds the views at position - 1 and position + 1 only where they are in range and not
	 * already cached.
	 */
	private void makeNextAndPrevious(int position) {
		final int nextPos = position + 1;
		if (nextPos < photos.size()) {
			GalleryImageView lNextView = views.get(nextPos);
			if (null == lNextView) {
				views.put(nextPos, 
					(PhotosHelper.isLocked(photos.get(nextPos))) ? makeLockedView(nextPos)
																 : makeImageView(nextPos)
					);
			}
		}
		final int prevPos = position - 1;
		if (prevPos >= 0) {
			GalleryImageView lPrevView = views.get(prevPos);
			if (null == lPrevView) {
				views.put(prevPos, 
						(PhotosHelper.isLocked(photos.get(prevPos))) ? makeLockedView(prevPos)
																	 : makeImageView(prevPos)
						);
			}
		}
	}

	public void handleLockedItem(DataRow row) {
		// A row with no unlock method is treated as a QR unlock.
		String lockType = row.getValue("unlock_method");
		if (Utils.isEmpty(lockType)) {
			lockType = "qr";
		}
		final Context appCtx = AppContext.get();
		if ("qr".equals(lockType)) {
			// The QR flow starts without row extras and without waiting for a result.
			Intent intent = new Intent(appCtx, QRLaunch.class);
			AppContext.currentActivity().startActivity(intent);
		} else if ("e4m".equals(lockType)) {
			Intent intent = new Intent(appCtx, ContentUnlock.class);
			populateIntent(intent, row, lockType);
			intent.putExtra(IntentExtras.get("dataRowObjects"), row);
			// Request codes 202, 203 and 204 let the current activity's onActivityResult tell the
			// three unlock flows apart. Any other unlock method starts nothing.
			AppContext.currentActivity().startActivityForResult(intent, 202);
		} else if ("share".equals(lockType)) {
			Intent intent = new Intent(appCtx, ContentUnlock.class);
			populateIntent(intent, row, lockType);
			intent.putExtra(IntentExtras.get("dataRowObjects"), row);
			AppContext.currentActivity().startActivityForResult(intent, 203);
		} else if ("e4m_share".equals(lockType)) {
			Intent intent = new Intent(appCtx, ContentUnlock.class);
			populateIntent(intent, row, lockType);
			intent.putExtra(IntentExtras.get("dataRowObjects"), row);
			AppContext.currentActivity().startActivityForResult(intent, 204);
		}
	}

	/**
	 * Reads fixed column names, not urlKey or captionKey, so the unlock screen always gets the
	 * row's caption and thumbnail columns.
	 */
	private void populateIntent(Intent intent, DataRow row, String lockType) {
		intent.putExtra(IntentExtras.get("guid"), row.getValue("guid"));
		intent.putExtra(IntentExtras.get("title"), row.getValue("caption"));
		intent.putExtra(IntentExtras.get("image"), row.getValue("thumbnail"));
		intent.putExtra(IntentExtras.get("groupId"), row.getValue("unlock_group_id"));
		intent.putExtra(IntentExtras.get("lockType"), lockType);
		intent.putExtra(IntentExtras.get("section"), AppSections.PHOTOS);
	}
	
	public GalleryImageView getCurrentView() {
		return currentView;
	}

	public void setCurrentView(GalleryImageView view) {
		currentView = view;
	}

	public void setImageUrlKey(String urlKey) {
		this.urlKey = urlKey;
	}

	public void setCaptionKey(String captionKey) {
		this.captionKey = captionKey;
	}
	
	@Override
	public int getCount() {
		return photos.size();
	}

	@Override
	public Object getItem(int position) {
		return photos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Copies the rows and drops both view caches, so every view is rebuilt from the new data.
	 */
	public void setItems(List<DataRow> photos) {
		this.photos.clear();
		this.photos.addAll(photos);
		views.clear();
		last5.clear();
		notifyDataSetChanged();
	}
	
	/**
	 * Clears only the rows; cached views and last5 are left as they are.
	 */
	public void clearItems() {
		this.photos.clear();
		notifyDataSetChanged();
	}

	public void setScaleType(ImageView.ScaleType val) {
		scaleType = val;
	}

	public boolean isControlsOn() {
		return controlsOn;
	}

	public void setControlsOn(boolean controlsOn) {
		this.controlsOn = controlsOn;
	}

	public boolean isUserWantsControlsOn() {
		return userWantsControlsOn;
	}

	public void setUserWantsControlsOn(boolean userWantsControlsOn) {
		this.userWantsControlsOn = userWantsControlsOn;
	}

	public void setProgressText(String progressText) {
		this.progressText = progressText;
	}
}
