/*
 * Shows one gallery image with a loading indicator and a caption, inflating
 * gallery_image_view_container into itself during construction. setImageUrl starts a background
 * thread that fetches the bitmap through ImageAccess, then posts imageReady to a handler, which
 * sets the bitmap and hides the progress view on the handler's thread. imageBitmap is shared
 * between the loader thread and that runnable, and recycle drops it and clears the image view.
 */
package com.zalralor.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.R;
import com.zalralor.cache.ImageAccess;
import com.zalralor.factory.ThreadFactory;
import com.zalralor.helpers.AppContext;
import com.zalralor.helpers.StringHelper;

public class GalleryImageView extends RelativeLayout{
	public static final String TAG = GalleryImageView.class.getName();
	private ImageView.ScaleType scaleType;
	/**
	 * Created with the view, so it posts to the looper of the thread that constructed the view.
	 */
	private Handler handler = new Handler();

	private RelativeLayout progress;
	
	private TouchImageView imageView;
	
	private String imageUrl;
	private Bitmap imageBitmap;
	private TextView caption;

	public GalleryImageView(Context context) {
		super(context);
		init();
	}
	
	public GalleryImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public GalleryImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	/**
	 * scaleType is assigned before init so init can apply it; the other constructors leave it
	 * null.
	 */
	public GalleryImageView(Context context, ImageView.ScaleType scaleType) {
		super(context);
		this.scaleType = scaleType;
		init();
	}
	
	private void init() {		
		LayoutInflater
			.from(AppContext.get())
			.inflate(R.layout.gallery_image_view_container, this);
		
		imageView = (TouchImageView) findViewById(R.id.imageView);
		imageView.setInGallery(true);
		// With a scale type zoom is not enabled here; without one zoom is turned on instead.
		if (this.scaleType != null) {
			imageView.setScaleType(scaleType);
		}
		else {
			imageView.setZoomEnabled(true);
		}
		
		progress = (RelativeLayout) findViewById(R.id.progress_component_large);
		
		caption = (TextView) findViewById(R.id.image_caption);
	}
	
	public void setPhotoClickListener(View.OnClickListener listener) {
		imageView.setClickListener(listener);
	}
	
	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
		setImage();
	}	
	
	/**
	 * With hard true the bitmap's pixel memory is also freed through Bitmap.recycle; with false
	 * only this view's reference is dropped.
	 */
	public void recycle(boolean hard) {
		if (imageBitmap != null) {
			if (hard) {
				imageBitmap.recycle();
			}
			imageBitmap = null;
		}
		if (imageView != null) {
			imageView.setImageBitmap(null);
		}
	}
	
	/**
	 * Only stores the value; init has already run, so the image view is not changed by this call.
	 */
	public void setScaleType(ImageView.ScaleType val) {
		scaleType = val;
	}
	
	/**
	 * A null caption is shown as an empty string.
	 */
	public void setCaption(String val) {
		if(val != null) {
			caption.setText(val);
		}else {
			caption.setText("");
		}
		
	}
	
	public TextView getCaptionTextView() {
		return this.caption;
	}

	public Bitmap getBitmap() {
		return this.imageBitmap;
	}

	public void setProgressVisibility(int vis) {
		progress.setVisibility(vis);
	}
	
	// Loads the image on a background thread and shows it on the UI thread
	private void setImage() {
		ThreadFactory.newThread(new Runnable() {			
			@Override
			public void run() {
				imageBitmap = null;
				imageBitmap = ImageAccess.getInstance().getImage(imageUrl, AppContext.get());
				handler.post(imageReady);				
			}
		}, StringHelper.build(TAG, "->", "setImage()")).start();
	}
	
	/**
	 * The progress view is hidden even when loading returned null; in that case the image view
	 * keeps whatever it showed before.
	 */
	private Runnable imageReady = new Runnable() {
		public void run() {
			if (imageBitmap != null) {
				imageView.setImageBitmap(imageBitmap);
			}
			progress.setVisibility(View.GONE);
		}
	};
	
	public TouchImageView getTouchImageView() {
		return imageView;
	}
}
