/*
 * Adapter that shows one image per row, read from the column named by imageKey. An image already
 * in ImageAccess is applied at once; otherwise it is fetched with a callback. Each bitmap is
 * fitted into 250x300 and can be given a reflection. recycle frees the bitmaps of cached views,
 * either all of them or only those scrolled well off the left edge, and then empties the cache so
 * getView rebuilds them.
 */
package com.zalralor.coverflow;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zalralor.cache.ImageAccess;
import com.zalralor.helpers.GraphicsHelper;
import com.zalralor.helpers.Logger;
import com.zalralor.helpers.StringHelper;
import com.zalralor.helpers.ThemeManager;
import com.zalralor.helpers.Utils;
import com.zalralor.models.DataRow;
import com.zalralor.views.ThreadedImageView;

/**
 * Class responsible for creating and adding views to the various CoverFlow
 * components (horizontal gallery views).
 */
public class SimpleCoverFlowAdapter extends AbstractCoverFlowAdapter {
	public final static String TAG = SimpleCoverFlowAdapter.class.getName();
	
	/**
	 * Fraction passed to the reflection helper when withReflection is on.
	 */
	private float reflectionPercent = .33f;
	/**
	 * Cache size above which getView triggers a soft recycle.
	 */
	private int recycleCnt = 12;
	private String imageKey;

	public SimpleCoverFlowAdapter(Context context, String imageKey) {
		super(context);
		this.imageKey = imageKey;
	}
	
	@Override
	protected View makeView(int index, View recycled) {
		Logger.logd(TAG, StringHelper.build("makeView() with index: ",String.valueOf(index)));
		// The view handed back by the list is hard-recycled and a new ImageView is built, so its
		// bitmap is freed rather than reused.
		recycleView(recycled, true);
		final ImageView imageView = new ImageView(context);
		imageView.setImageDrawable(ThemeManager.getDefaultImage());
		imageView.setLayoutParams(new CoverFlow.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		
		DataRow row = items.get(index);
		final String url = row.getValue(imageKey);
		// Rows with an empty URL keep the theme's default image.
		if (!Utils.isEmpty(url)) {
			ImageAccess images = ImageAccess.getInstance();
			if (images.exists(url)) {
				populateView(imageView, url);
			} else {
				images.put(url, context, true, new Runnable(){
					public void run() {
						populateView(imageView, url);
					}
				});
			}
		}
		return imageView;
	}
	
	private void populateView(final ImageView imageView, String url) {
		Bitmap bm = ImageAccess.getInstance().getImage(url, context);
		if (bm != null) {
			// Bitmaps are fitted into a fixed 250x300 box, independent of screen density.
			Point p = Utils.calculateSize(new Point(bm.getWidth(), bm.getHeight()), new Point(250, 300));
			Logger.logd(TAG, StringHelper.build("Orig Size: ", String.valueOf(bm.getWidth()), "-", String.valueOf(bm.getHeight()),
					"   Scaled To: ", String.valueOf(p.x), "-", String.valueOf(p.y)));
			Bitmap scaledBm = GraphicsHelper.getScaledBitmap(bm, p.x, p.y);
			bm.recycle();
			if (withReflection) {
				scaledBm = GraphicsHelper.makeRefelctedImageView(scaledBm, 4, reflectionPercent);
				// Adds half the height for the reflection, so a 300-pixel image gets a 450-pixel
				// view.
				p.y += (p.y/2);
			}
			imageView.setLayoutParams(new CoverFlow.LayoutParams(p.x, p.y));
			imageView.setImageBitmap(scaledBm);		
		}
	}
	
	
	@Override
	public void recycle(boolean hard){
		// Each cached view is visited through keyAt, because the sparse indices may have gaps.
		int cnt = views.size();
		for(int i = 0; i < cnt; i++){
			View v = views.get(views.keyAt(i));
			recycleView(v, hard);
		}
		views.clear();
	}
	
	private void recycleView(View v, boolean hard){
		if (v != null) {
			try {
				int[] location = new int[2];
				v.getLocationOnScreen(location);
				
				// A soft recycle frees only views whose left edge sits more than 250 pixels past
				// the screen's left; a hard recycle frees every view.
				if (hard || location[0] < -250) {
					if (v instanceof ImageView) {
						Drawable image = ((ImageView)v).getDrawable();
						if (image instanceof BitmapDrawable) {
							((BitmapDrawable)image).getBitmap().recycle();
							Logger.logd(TAG, "-> hard recycle bitmap");
						}
						
					} else if (v instanceof ThreadedImageView) {
						((ThreadedImageView)v).recycle(true);
					}
				}
			} catch (Exception e){
				// Failures are logged and skipped, so one bad view does not stop the loop in
				// recycle.
				Logger.loge(TAG, e.toString());
			}
		}
	}
	
	@Override
	protected int getRecycleCount() {
		return recycleCnt;
	}

	/**
	 * @param percentage: (Default .33f)
	 */
	public void setReflectionPercent(float percentage) {
		reflectionPercent = percentage;
	}

	/**
	 * Changes the threshold that getView compares against the cache size.
	 */
	public void setRecycleCnt(int recycleCnt) {
		this.recycleCnt = recycleCnt;
	}
}
