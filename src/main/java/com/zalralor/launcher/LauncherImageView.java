/*
 * Icon view that shows an image from the shared ImageAccess cache by URL, falling back to a
 * default drawable resource when no bitmap is available. A cached URL is shown at once; otherwise
 * imageReady is handed to the cache together with the URL.
 */
package com.zalralor.launcher;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.zalralor.cache.ImageAccess;

public class LauncherImageView extends ImageView {
	
	public static final String TAG = LauncherImageView.class.getName();
	private int defaultImageResId;
	private Context context;
	private String url;
	/**
	 * Reads url and defaultImageResId at the moment it runs, so the latest values are used; a
	 * resource id of 0 sets no image.
	 */
	private Runnable imageReady = new Runnable() {
		public void run() {
			Bitmap bitmap = ImageAccess.getInstance().getImage(url, context);
			if(bitmap != null) {
				setImageBitmap(bitmap);
			} else {
				setImageResource(defaultImageResId);
			}
		}
	};
	
	public LauncherImageView(Context context) {
		super(context);
		this.context = context;
	}
	
	public LauncherImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}
	
	public void setImageUrl(String imageUrl) {
		this.url = imageUrl;
		
		ImageAccess images = ImageAccess.getInstance();
		if(images.exists(url)) {
			imageReady.run();
		} else {
			images.put(url, context, true, imageReady);
		}
	
	}
	
	public void setDefaultImageResId(int defaultImageResId) {
		this.defaultImageResId = defaultImageResId;
	}
}
