/*
 * Shows photos in a horizontal Gallery and passes each touch to the TouchImageView on the current
 * page for panning, pinch scaling and double-tap zoom. Every event reaches that image first, then
 * a ScaleGestureDetector, then the Gallery itself. isScrolling is set by onScroll and cleared on
 * finger lift or fling, and it blocks scaling while the strip moves. A fast fling moves exactly
 * one item by faking a d-pad key.
 */
package com.zalralor.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector.OnDoubleTapListener;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.Gallery;

import com.zalralor.app_553.PhotosGalleryAdapter;
import com.zalralor.helpers.AppContext;
import com.zalralor.helpers.Utils;

public class MoroGallery extends Gallery implements OnDoubleTapListener {
	
	public static final String TAG = MoroGallery.class.getName();
	private TouchImageView imageView;
	private TouchImageView lastImageView;
	private PhotosGalleryAdapter adapter;
	private ScaleGestureDetector mScaleDetector;
	private boolean isScrolling = false;
	
	/**
	 * Durations in milliseconds: a drag-driven settle is slower than the single-item step that a
	 * fling triggers.
	 */
	private static final int SCROLL_ANIM_DURATION = 650;
	private static final int FLING_ANIM_DURATION = 250;
	
	
	public MoroGallery(Context context) {
		super(context);
		configure();
	}
	
	
	public MoroGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
		configure();
	}
	
	
	public MoroGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		configure();
	}
	
	
	private void configure() {
		setHorizontalFadingEdgeEnabled(false);
		setVerticalFadingEdgeEnabled(false);
		setCallbackDuringFling(false);
		setSpacing(Utils.dpsToPixels(AppContext.get(), 40));
		setUnselectedAlpha(255);
		// This runs from the constructor, so no adapter may be attached yet; getPhotosAdapter
		// fetches it again later while this is null.
		adapter = (PhotosGalleryAdapter)getAdapter();						
		mScaleDetector = new ScaleGestureDetector(AppContext.get(), new ScaleListener());
	}
	
	
	private boolean isScrollingLeft(MotionEvent e1, MotionEvent e2) {
		// True when the finger moved right, for example from x=300 to x=500, which maps to
		// DPAD_LEFT and shows the previous item.
		return e2.getX() > e1.getX();
	}
	
	
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		setAnimationDuration(SCROLL_ANIM_DURATION);
		if (getImageView()) {
			setScrolling(true);
			if (!imageView.panning && lastImageView != null) lastImageView.panning = false;			
		}
		return super.onScroll(e1, e2, distanceX, distanceY);
	}
	
	
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// Slow flings, under 750 px/s in either direction, are not consumed. Faster ones never
		// reach super.onFling, so the Gallery cannot move several items at once.
		if (Math.abs(velocityX) < 750) return false;
		setAnimationDuration(FLING_ANIM_DURATION);
		setScrolling(false);
		// move a single item per fling, like a d-pad press
		int kEvent;
		if (isScrollingLeft(e1, e2)) kEvent = KeyEvent.KEYCODE_DPAD_LEFT; 
		else kEvent = KeyEvent.KEYCODE_DPAD_RIGHT;
		onKeyDown(kEvent, null);
		return true;
	}
	
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
        switch (event.getAction() ) {
        	case MotionEvent.ACTION_UP:
        		setScrolling(false);
        		break;        	
        	default:
        		break;
        }
        // The image gets the raw event before the Gallery does, and lastImageView is seeded from
        // the first image found so setCurrentSelectedImage has something to reset.
        if (getImageView()) imageView.myTouch(event);
        if (lastImageView == null) lastImageView = imageView;
        mScaleDetector.onTouchEvent(event);
		return super.dispatchTouchEvent(event);
	}
	
	
	private boolean getPhotosAdapter() {
		if (adapter == null) adapter = (PhotosGalleryAdapter)getAdapter();
		return adapter != null;
	}
	
	
	/**
	 * Caches the adapter's current TouchImageView only while none is held; after that, only
	 * setCurrentSelectedImage replaces it.
	 */
	private boolean getImageView() {
		if (getPhotosAdapter() && imageView == null && adapter.getCurrentView() != null) {		
			imageView = adapter.getCurrentView().getTouchImageView();
		} 					
		return imageView != null;
	}
	
	
	public void setCurrentSelectedImage(TouchImageView image) {
		imageView = image;
		// During a scroll lastImageView is kept, so the page left behind is reset by a later call
		// once scrolling has stopped.
		if (!isScrolling && lastImageView != null) {
			lastImageView.panning = false;
			lastImageView.onMeasure(
					(int)lastImageView.width, 
					(int)lastImageView.height);			
			lastImageView = imageView;
		}		
		
	}


	private void setScrolling(boolean choice) {
		isScrolling = choice;		
	}

	
	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			if (getImageView() && !isScrolling) {
				imageView.myScaleBegin();
			}			
			// Returning true keeps the detector tracking the gesture even when the image is
			// skipped because the strip is scrolling.
			return true;
		}
		
		
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			if (getImageView() && !isScrolling) {
				imageView.myScale(detector);
			}
			return true;
		}
	} 


	@Override
	public boolean onDoubleTap(MotionEvent e) {
		if (getImageView()) {
			imageView.startZoomAnimation();
		}			
		return true;
	}


	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		return true;
	}


	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		return true;
	}
	
	
}
