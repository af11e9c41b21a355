package com.cyberen.core.helpers;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cyberen.core.util.Log;

public class ImageHelper {

	private static final String TAG = "ImageHelper";

	/**
	 * The drawable draws with its current bounds; the caller sets them for it to fill the w by h
	 * bitmap.
	 */
	public static Bitmap drawDrawableToBitmap(Drawable drawable, int w, int h) {

		// create the bitmap
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

		// draw the image to the bitmap
		Canvas canvas = new Canvas(bitmap);
		drawable.draw(canvas);

		// return bitmap object
		return bitmap;
	}

	public static void recycleImageViewBitmap(ImageView imageView) {

		try
		{
			// A drawable that is not a BitmapDrawable throws ClassCastException, which is caught
			// and printed, so such views are skipped.
			Bitmap bitmap = ((BitmapDrawable)imageView.getDrawable()).getBitmap();
			if (bitmap != null)
			{
				// The drawable is cleared right after recycling so the view never draws a recycled
				// bitmap.
				bitmap.recycle();
				imageView.setImageDrawable(null);
				imageView.destroyDrawingCache();
				Log.d(TAG, "Succesfully recycled bitmap id " + imageView.getId());
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * x plus w and y plus h must stay within the source bitmap, or createBitmap throws.
	 */
	public static Bitmap cropBitmap(Bitmap bitmap, int x, int y, int w, int h, boolean recycleOld) {

		Log.d(TAG, "old w = " + bitmap.getWidth() + ", old h = " + bitmap.getHeight() + ", new w = " + w + ", new h = " + h);

		// crop the bitmap using the above values (x and y are the starting coords)
		Bitmap cropedBitmap = Bitmap.createBitmap(bitmap, x, y, w, h);

		// createBitmap may hand back the source itself, which must then stay alive
		if (recycleOld && cropedBitmap != bitmap) {
			bitmap.recycle();
		}

		// return the cropped bitmap
		return cropedBitmap;
	}

	public static Bitmap scaleBitmap(Bitmap bitmap, int newW, int newH, boolean recycleOld) {

		// create the scaled bitmap
		Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, newW, newH, false);

		// createScaledBitmap may hand back the source itself, which must then stay alive
		if (recycleOld && scaledBitmap != bitmap) {
			bitmap.recycle();
		}

		// return the scaled bitmap
		return scaledBitmap;
	}

	/**
	 * Sizes are truncated, e.g. width 101 at scale 0.5 becomes 50; a result of 0 makes
	 * createScaledBitmap throw.
	 */
	public static Bitmap scaleBitmap(Bitmap bitmap, float scale, boolean recycleOld) {

		// create the scaled bitmap
		Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap,
				(int)(bitmap.getWidth() * scale), (int)(bitmap.getHeight() * scale),
				false);

		// createScaledBitmap may hand back the source itself, which must then stay alive
		if (recycleOld && scaledBitmap != bitmap) {
			bitmap.recycle();
		}

		// return the scaled bitmap
		return scaledBitmap;
	}

	/**
	 * Recurses depth-first through the hierarchy; a failure on one child is logged and the rest
	 * are still visited.
	 */
	public static void traverseViewAndRecycleBitmaps(ViewGroup viewGroup) {

		try {

			// get view count
			final int count = viewGroup.getChildCount();

			// loop through all views
			for (int i = 0; i < count; i++) {
				try
				{
					// get view
					View view = viewGroup.getChildAt(i);

					if (view instanceof ImageView) {
						Log.d(TAG, "Found an image view");
						recycleImageViewBitmap((ImageView)view);
					}
					else if (view instanceof ViewGroup) {
						// recurse views in child viewgroup
						Log.d(TAG, "Found a ViewGroup");
						traverseViewAndRecycleBitmaps((ViewGroup)view);
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
}
