package com.zalralor.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.zalralor.helpers.Utils;

/**
 * Row of page dots, the current page drawn brighter. A tap on the right of the current dot asks
 * the listener to go forwards, a tap on its left to go backwards.
 */
public class PageControl extends View {
	public static final String TAG = PageControl.class.getName();

	private static final int COLOR_CURRENT = 0xFFFFFFFF;
	/**
	 * Same white at alpha 0x80, about half opacity.
	 */
	private static final int COLOR_OTHER = 0x80FFFFFF;

	private int pageCount;
	private int currentPage;
	private final int dotRadius;
	private final int dotSpacing;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private OnPageControlClickListener onPageControlClickListener;

	/**
	 * Told which way the user tapped, after the dots have moved; the listener changes the page.
	 */
	public interface OnPageControlClickListener {
		void goForwards();
		void goBackwards();
	}

	public PageControl(Context context) {
		this(context, null);
	}

	public PageControl(Context context, AttributeSet attrs) {
		super(context, attrs);
		dotRadius = Utils.dpsToPixels(context, 3);
		dotSpacing = Utils.dpsToPixels(context, 10);
		paint.setStyle(Paint.Style.FILL);
	}

	public void setPageCount(int pageCount) {
		this.pageCount = pageCount;
		requestLayout();
		invalidate();
	}

	/**
	 * Out of range pages are clamped to the first or last page.
	 */
	public void setCurrentPage(int currentPage) {
		// Example with 5 pages: 7 gives 4 and -1 gives 0. With no pages the result is 0; a page
		// set before setPageCount is clamped against the old count.
		this.currentPage = Math.max(0, Math.min(currentPage, pageCount - 1));
		invalidate();
	}

	public void setOnPageControlClickListener(OnPageControlClickListener listener) {
		this.onPageControlClickListener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Each dot takes one dotSpacing: 5 pages at 10dp make 50dp wide, plus padding.
		int width = getPaddingLeft() + getPaddingRight() + pageCount * dotSpacing;
		int height = getPaddingTop() + getPaddingBottom() + dotSpacing;
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float cy = getHeight() / 2f;
		for (int i = 0; i < pageCount; i++) {
			paint.setColor(i == currentPage ? COLOR_CURRENT : COLOR_OTHER);
			canvas.drawCircle(getDotCenterX(i), cy, dotRadius, paint);
		}
	}

	/**
	 * The dots are centred as a group in the view.
	 */
	private float getDotCenterX(int index) {
		// Padding is ignored here. Example: width 120 px, 5 dots of 20 px spacing start at 10, so
		// dot 0 is centred at 20.
		float start = (getWidth() - pageCount * dotSpacing) / 2f;
		return start + index * dotSpacing + dotSpacing / 2f;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Without a listener or with fewer than 2 pages, touches get the plain View handling.
		if (onPageControlClickListener == null || pageCount < 2) {
			return super.onTouchEvent(event);
		}
		if (event.getAction() == MotionEvent.ACTION_UP) {
			// The dots move at once, as the listener only scrolls its pages.
			if (event.getX() > getDotCenterX(currentPage)) {
				// On the last page the clamp keeps the dot in place, yet the listener is still
				// told.
				setCurrentPage(currentPage + 1);
				onPageControlClickListener.goForwards();
			} else {
				setCurrentPage(currentPage - 1);
				onPageControlClickListener.goBackwards();
			}
		}
		// Every event is consumed, so the ACTION_UP of the gesture arrives here.
		return true;
	}
}
