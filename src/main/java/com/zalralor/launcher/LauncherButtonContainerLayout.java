/*
 * Background layer of a launcher button that shows a cached or fetched image and can stack a
 * coloured overlay on top. Images found in the cache are applied at once; otherwise a placeholder
 * is shown while a worker thread fetches the bitmap and posts imageReady back through the handler.
 */
package com.zalralor.launcher;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.zalralor.cache.ImageAccess;
import com.zalralor.factory.ThreadFactory;
import com.zalralor.helpers.StringHelper;
import com.zalralor.helpers.ThemeManager;

public class LauncherButtonContainerLayout extends RelativeLayout {

	public static final String TAG = LauncherButtonContainerLayout.class.getName();

	private String url;
	private Bitmap bitmap;
	private Context context;
	/**
	 * Created with the view, so it posts to the looper of the thread that constructed it, normally
	 * the UI thread.
	 */
	private Handler handler = new Handler();
	private Runnable imageReady = new Runnable() {
		public void run() {
			setBackgroundDrawable(new BitmapDrawable(bitmap));
		}
	};
	
	public LauncherButtonContainerLayout(Context context) {
		super(context);
		this.context = context; 
	}
	
	public void setBackgroundUrl(final String url) {
		this.url = url;
		final ImageAccess cache = ImageAccess.getInstance();
		
		if(cache.exists(url)) {
			bitmap = cache.getImage(url, context);
			if (bitmap != null) {
				setBackgroundDrawable(new BitmapDrawable(bitmap));
			}
		} else {
			setBackgroundDrawable(ThemeManager.getNavigationBackground(false));
			
			ThreadFactory.newThread(new Runnable() {
				public void run() {
					// Reads the url field rather than the parameter, so a later setBackgroundUrl
					// call made before this runs changes which image is fetched.
					bitmap = cache.getImage(LauncherButtonContainerLayout.this.url, context);
					if(bitmap != null) {
						handler.post(imageReady);
					}
				}
			}, StringHelper.build(TAG, "->", "setBackgroundUrl()")).start();
		}
	}
	
	public void setOverlay(int color) {
		LinearLayout ll = new LinearLayout(context);
		// Children added later are drawn above, so this fills the whole container above the
		// background and below views added afterwards.
		ll.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		ll.setBackgroundColor(color);
		addView(ll);
	}
}
