/*
 * Feeds a grid of square photo thumbnails whose column count depends on orientation and a
 * configured tile size. setItems copies the rows and, on a background thread, resolves each
 * thumbnail to a cached image path, writing the path back into the row. getCount reports only the
 * rows resolved so far, and handler posts refresh the grid as rows become ready, then hide the
 * progress overlay and run the caller's callback. getView reads bitmaps from ImageAccess by those
 * paths and draws locked rows as a dark overlay with a lock icon.
 */
package com.zalralor.app_553;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalralor.cache.ImageAccess;
import com.zalralor.factory.ThreadFactory;
import com.zalralor.helpers.AppContext;
import com.zalralor.helpers.ConfigurationManager;
import com.zalralor.helpers.Logger;
import com.zalralor.helpers.PhotosHelper;
import com.zalralor.helpers.StringHelper;
import com.zalralor.helpers.Utils;
import com.zalralor.models.DataRow;

import java.util.ArrayList;
import java.util.List;

public class PhotosGridAdapter extends BaseAdapter {
	
	public static final String TAG = PhotosGridAdapter.class.getName();
    
    /**
     * Static, so the values are shared by every instance; each constructor may overwrite them from
     * configuration.
     */
    public static int PHOTOS_GRID_COL_HOR = 5;
    public static int PHOTOS_GRID_COL = 3;
	
	/**
	 * Created with the no-argument constructor, so it posts to the looper of the thread that
	 * builds the adapter. The worker in setItems uses it to reach that thread.
	 */
	private Handler handler = new Handler();
	/**
	 * Count of leading rows whose thumbnail path has been resolved. The worker thread writes it,
	 * and getCount reads it.
	 */
	private int readyCount = 0;
	private List<DataRow> photos = new ArrayList<DataRow>();
	private Context context;
	private int displayWidth = Utils.getDeviceWidth(AppContext.get());
	/**
	 * Zero until setOrientation is called, which getView treats as portrait.
	 */
	private int orientation;
	private BitmapDrawable lockIcon;
	private Runnable callback;
	private RelativeLayout progress;
	private ConfigurationManager confMan;
	
	private Runnable imagesReady = new Runnable() {
		public void run() {
			notifyDataSetChanged();
		}
	};
	
	private Runnable allImagesReady = new Runnable() {
		public void run() {
			notifyDataSetChanged();
			handler.postDelayed(
					new Runnable() {
						
						public void run() {
							progress.setVisibility(View.GONE);
						}
					}, 
					500
					);
		}
	};
	
	public PhotosGridAdapter(Context context, Runnable callback, RelativeLayout progress) {
		this.context = context; 
		this.callback = callback;
		this.progress = progress;
		confMan = ConfigurationManager.getConfig(context);
		
		// Integer.valueOf throws NumberFormatException if a configured value is not numeric.
		int gridWidth = pixelSizeToGridSize(Integer.valueOf(confMan.getValue("width")));
		int gridHeight = pixelSizeToGridSize(Integer.valueOf(confMan.getValue("height")));
		
		// A size that is not recognised maps to 0 and keeps the current static value, which an
		// earlier instance may already have changed.
		PHOTOS_GRID_COL_HOR = gridWidth != 0 ? gridWidth : PHOTOS_GRID_COL_HOR;
		PHOTOS_GRID_COL = gridHeight != 0 ? gridHeight : PHOTOS_GRID_COL;
		if (context == null || progress == null)
			throw new RuntimeException("The params 'progress' and 'context' cannot be null.");
	}
	
	/**
	 * Maps a configured pixel tile size to a column count, for example 156 to 2 or 60 to 5. Any
	 * other size gives 0.
	 */
	private int pixelSizeToGridSize(int gridSize) {
		switch (gridSize) {
		case 312:
			gridSize = 1;
			break;
		case 156:
			gridSize = 2;
			break;
		case 104:
			gridSize = 3;
			break;
		case 75:
			gridSize = 4;
			break;
		case 60:
			gridSize = 5;
			break;
		default :
			gridSize = 0;
		}
		return gridSize;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final int numCol;
        int horizontalSpacingTotal;
        
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			numCol = PHOTOS_GRID_COL_HOR;
            horizontalSpacingTotal = (numCol - 1) * 7;
		} else {
			numCol = PHOTOS_GRID_COL;
			horizontalSpacingTotal = (numCol - 1) * 10;
		}
		// For example, in portrait with a width of 720 and 3 columns, 2 gaps of 10 leave 700
		// pixels, and each square cell is 700 / 3 = 233 pixels.
		final int winWidth = displayWidth - horizontalSpacingTotal;
		final int imageWidth = winWidth / numCol;
		
		View view = null;
		if (photos.isEmpty()) {
			view = new TextView(context);
		} else {
			DataRow row = photos.get(position);
			ImageView imageView;
			// A TextView left over from the empty state cannot be cast, so a new ImageView is made
			// instead.
			if (convertView == null || convertView instanceof TextView) {
				imageView = new ImageView(context);
				imageView.setLayoutParams(
						new AbsListView.LayoutParams(imageWidth, imageWidth)
						);
				imageView.setAdjustViewBounds(false);
			} else {
				imageView = (ImageView) convertView;
				// Clears the recycled cell's old bitmap before the new image or lock drawable is
				// set.
				imageView.setImageBitmap(null);
			}
			
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			boolean isLocked = PhotosHelper.isLocked(row);
			if (isLocked) {
				configureLockedView(imageView, position);
			} else {
				String imagePath = row.getValue("thumbnail");
				imageView.setImageBitmap(
						ImageAccess.getInstance().getImageByCachePath(imagePath)
						);
			}
			
			view = imageView;
		}
		
		return view;
	}
	
	

	@Override
	public int getCount() {
		// Grows while setItems resolves paths, so the grid never asks for a row whose thumbnail
		// has not been rewritten yet.
		return readyCount;
	}

	@Override
	public Object getItem(int position) {
		Object o = null;
		// An out-of-range position is logged and returns null instead of throwing.
		try {
			o = photos.get(position);
		} catch (Exception e) {
			Logger.loge(TAG, e.toString());
		}
		return o;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Also re-measures the device width, since the width changes on rotation.
	 */
	public void setOrientation(int orientation) {
		this.orientation = orientation;
		displayWidth = Utils.getDeviceWidth(AppContext.get());
	}

	private void configureLockedView(ImageView imageView, int position) {
		DataRow row = photos.get(position);
		// The background layers the thumbnail under a nearly opaque black rectangle. The lock icon
		// is then drawn unscaled in the centre as the image.
		final BitmapDrawable photo = new BitmapDrawable(
				ImageAccess.getInstance().getImageByCachePath(row.getValue("thumbnail"))
				);
		final ShapeDrawable overlayDrawable = new ShapeDrawable(new RectShape());
		overlayDrawable.getPaint().setColor(Color.BLACK);
		overlayDrawable.setAlpha(235);
		
		if (lockIcon == null) {
			lockIcon = (BitmapDrawable) context.getResources().getDrawable(R.drawable.lock_icon);
		}
		
		final Drawable[] drawables = new Drawable[] {photo, overlayDrawable};
		
		LayerDrawable lDrawable = new LayerDrawable(drawables);
		
		imageView.setBackgroundDrawable(lDrawable);
		imageView.setScaleType(ImageView.ScaleType.CENTER);
		imageView.setImageDrawable(lockIcon);
	}
	
	/**
	 * Resets readyCount to 0 and copies the rows before starting the worker, so getCount reports
	 * no rows until paths are resolved.
	 */
	public void setItems(final List<DataRow> p_photos) {
		readyCount = 0;
		photos.clear();
		photos.addAll(p_photos);
		final ImageAccess images = ImageAccess.getInstance();
		ThreadFactory.newThread(
				new Runnable() {
					
					public void run() {
						final int cnt = photos.size();
						for (int i=0; i<cnt; i++) {
							DataRow row = photos.get(i);
							String img = images.getImagePath(row.getValue("thumbnail"));
							// When the thumbnail has no cached path, one is derived from the
							// fullsize URL.
							if (Utils.isEmpty(img)) {
								img = useFullsize(row.getValue("fullsize"));
							}
							int idx = row.getIndex("thumbnail");
							// Overwrites the row's thumbnail value in place, so the caller's
							// DataRow objects hold the resolved path afterwards.
							row.values[idx] = img;
							readyCount = i + 1;
							// With 25 rows, refreshes are posted at rows 0, 10 and 20, and
							// allImagesReady is posted after row 24. An empty list posts
							// allImagesReady once below.
							if ((i%10) == 0)
								handler.post(imagesReady);
							if (i == cnt - 1) 
								handler.post(allImagesReady);
						}
						if (cnt == 0)
							handler.post(allImagesReady);
						if (callback != null)
							handler.post(callback);
					}
				}, 
				StringHelper.build(TAG, "->", "setItems()")
				)
				.start();
	}
	
	/**
	 * Replaces the fifth and sixth slash-separated segments with "100" and "c". For example,
	 * "s0/s1/s2/s3/s4/s5/s6" becomes "s0/s1/s2/s3/100/c/s6". A path with fewer than six segments
	 * throws ArrayIndexOutOfBoundsException.
	 */
	private String useFullsize(String fullpath) {
		String[] tokens = fullpath.split("/");
		tokens[4] = String.valueOf("100");
		tokens[5] = "c";
		StringBuffer newUrl = new StringBuffer();
		int ct = 0;
		for (String token : tokens) {
			if (ct++ > 0) {
				newUrl.append("/");
			}
			newUrl.append(token);
		}
		return ImageAccess.getInstance().getImagePath(newUrl.toString());
	}
}
