package com.zalralor.views;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewConfiguration;
import android.widget.ImageView;

/**
 * ImageView that, once zoom is enabled, fits its image in the view and lets the user pinch to zoom
 * (up to MAX_SCALE), drag the zoomed image and double-tap to zoom in or back out. On its own it
 * handles its touches; inside a MoroGallery (setInGallery) it leaves the touches to the gallery,
 * which forwards them through myTouch, myScaleBegin, myScale and startZoomAnimation. A tap that is
 * not part of a double tap goes to the click listener.
 */
public class TouchImageView extends ImageView {
	public static final String TAG = TouchImageView.class.getName();

	private static final float MAX_SCALE = 3f;
	private static final float DOUBLE_TAP_SCALE = 2f;
	private static final int ZOOM_ANIMATION_STEPS = 10;
	private static final int ZOOM_ANIMATION_FRAME_MS = 20;

	/** View size seen by the last measure; the image is fitted into it. */
	public float width;
	public float height;
	/** True while a zoomed image is being dragged. */
	public boolean panning;

	private Matrix matrix = new Matrix();
	private float saveScale = 1f;			// zoom relative to the fitted image
	private float origWidth;				// fitted image size in view pixels
	private float origHeight;
	/**
	 * Previous pointer position, for drag deltas.
	 */
	private PointF last = new PointF();
	/**
	 * Where the finger went down, for telling a tap from a drag.
	 */
	private PointF start = new PointF();
	private boolean dragging;
	private boolean zoomEnabled;
	private boolean inGallery;
	/**
	 * A single tap waiting out the double-tap timeout before it becomes a click.
	 */
	private boolean clickPending;
	/**
	 * The current touch began while a click was pending, so it is never a click itself.
	 */
	private boolean secondTap;
	private int touchSlop;
	private OnClickListener clickListener;
	private ScaleGestureDetector scaleDetector;
	private GestureDetector gestureDetector;

	/** Runs after the double-tap timeout, so the first tap of a double tap is not a click. */
	private Runnable performClick = new Runnable() {
		@Override
		public void run() {
			clickPending = false;
			if (clickListener != null) {
				clickListener.onClick(TouchImageView.this);
			}
		}
	};

	public TouchImageView(Context context) {
		super(context);
		init(context);
	}

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public TouchImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScaleBegin(ScaleGestureDetector detector) {
				myScaleBegin();
				return true;
			}

			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				myScale(detector);
				return true;
			}
		});
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDoubleTap(MotionEvent e) {
				startZoomAnimation();
				return true;
			}
		});
	}

	/**
	 * Turning zoom on switches to matrix scaling and fits the image; turning it off leaves the scale
	 * type to the caller.
	 */
	public void setZoomEnabled(boolean zoomEnabled) {
		this.zoomEnabled = zoomEnabled;
		if (zoomEnabled) {
			setScaleType(ScaleType.MATRIX);
			fitImage();
		}
	}

	public void setInGallery(boolean inGallery) {
		this.inGallery = inGallery;
	}

	public void setClickListener(OnClickListener listener) {
		this.clickListener = listener;
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		// Also called from the ImageView constructor, before zoom can be on.
		if (zoomEnabled) {
			fitImage();
		}
	}

	/**
	 * Records the available size and, with zoom on, fits the image again, which also undoes any
	 * zoom (MoroGallery measures the previous page this way to reset it).
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		width = MeasureSpec.getSize(widthMeasureSpec);
		height = MeasureSpec.getSize(heightMeasureSpec);
		if (zoomEnabled) {
			fitImage();
		}
	}

	/**
	 * Scales the image to fit the view, centred, at zoom 1.
	 */
	private void fitImage() {
		Drawable drawable = getDrawable();
		// Nothing is fitted before the first measure, nor for a drawable without an intrinsic
		// size, such as a plain color.
		if (drawable == null || width <= 0 || height <= 0
				|| drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
			return;
		}
		float imageWidth = drawable.getIntrinsicWidth();
		float imageHeight = drawable.getIntrinsicHeight();
		// Example: a 400x300 image in a 200x200 view gives min(0.5, 0.667) = 0.5, so 200x150,
		// centred 25 px from the top.
		float scale = Math.min(width / imageWidth, height / imageHeight);

		origWidth = scale * imageWidth;
		origHeight = scale * imageHeight;
		saveScale = 1f;

		matrix.setScale(scale, scale);
		matrix.postTranslate((width - origWidth) / 2f, (height - origHeight) / 2f);
		setImageMatrix(matrix);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// In a gallery the gallery must get the touches, so they are not consumed here.
		if (!zoomEnabled || inGallery) {
			return super.onTouchEvent(event);
		}
		// The detectors see each event before myTouch, so a pinch's myScaleBegin has cleared
		// dragging before the move is handled.
		scaleDetector.onTouchEvent(event);
		gestureDetector.onTouchEvent(event);
		myTouch(event);
		// Always consumed, so the rest of the gesture comes here.
		return true;
	}

	/**
	 * Drags a zoomed image and detects taps.
	 */
	public void myTouch(MotionEvent event) {
		if (!zoomEnabled) {
			return;
		}
		float x = event.getX();
		float y = event.getY();

		// Masked so a second finger's ACTION_POINTER_UP is recognised whatever its pointer index.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				// A pending click means this is the second tap of a double tap.
				secondTap = clickPending;
				clickPending = false;
				removeCallbacks(performClick);
				last.set(x, y);
				start.set(x, y);
				dragging = true;
				break;

			case MotionEvent.ACTION_MOVE:
				// At the fitted size the image never moves.
				if (dragging && saveScale > 1f) {
					panning = true;
					matrix.postTranslate(x - last.x, y - last.y);
					keepInBounds();
					setImageMatrix(matrix);
				}
				last.set(x, y);
				break;

			case MotionEvent.ACTION_UP:
				// A tap is a touch that stayed within touch slop and was not turned into a pinch.
				if (!secondTap && dragging && Math.abs(x - start.x) < touchSlop && Math.abs(y - start.y) < touchSlop) {
					clickPending = true;
					postDelayed(performClick, ViewConfiguration.getDoubleTapTimeout());
				}
				dragging = false;
				panning = false;
				break;

			case MotionEvent.ACTION_CANCEL:
				dragging = false;
				panning = false;
				break;

			case MotionEvent.ACTION_POINTER_UP:
				// The remaining finger continues from where it is, so no jump.
				dragging = false;
				break;

			default:
				break;
		}
	}

	/**
	 * A pinch is not a drag or a tap.
	 */
	public void myScaleBegin() {
		dragging = false;
	}

	/**
	 * Zooms around the pinch focus, between the fitted size and MAX_SCALE.
	 */
	public void myScale(ScaleGestureDetector detector) {
		if (!zoomEnabled) {
			return;
		}
		// Example: at 2.5 a pinch factor of 1.5 asks for 3.75, clamped to 3, so the factor applied
		// is 1.2.
		float newScale = Math.max(1f, Math.min(MAX_SCALE, saveScale * detector.getScaleFactor()));
		float factor = newScale / saveScale;
		saveScale = newScale;
		matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
		keepInBounds();
		setImageMatrix(matrix);
	}

	/**
	 * Zooms in to DOUBLE_TAP_SCALE around the centre, or back to the fitted size when zoomed in,
	 * over a few frames.
	 */
	public void startZoomAnimation() {
		// origWidth stays 0 until the image has been fitted once.
		if (!zoomEnabled || origWidth <= 0) {
			return;
		}
		// Any zoom above 1, also one from a pinch, zooms back out.
		final float target = saveScale > 1f ? 1f : DOUBLE_TAP_SCALE;
		// Equal geometric steps: from 1 to 2 over 10 steps each multiplies by 2^(1/10), about
		// 1.072.
		final float stepFactor = (float) Math.pow(target / saveScale, 1.0 / ZOOM_ANIMATION_STEPS);

		post(new Runnable() {
			private int step = 0;

			@Override
			public void run() {
				step++;
				// The tenth run applies the remaining factor, correcting float drift instead of
				// one more fixed step.
				if (step >= ZOOM_ANIMATION_STEPS) {
					// The last frame lands exactly on the target.
					if (target == 1f) {
						// Refitting also recentres the image and sets saveScale to exactly 1.
						fitImage();
						return;
					}
					zoomBy(target / saveScale);
					return;
				}
				zoomBy(stepFactor);
				postDelayed(this, ZOOM_ANIMATION_FRAME_MS);
			}
		});
	}

	private void zoomBy(float factor) {
		saveScale *= factor;
		// Always around the view centre, not the tap point.
		matrix.postScale(factor, factor, width / 2f, height / 2f);
		keepInBounds();
		setImageMatrix(matrix);
	}

	/**
	 * Centres the image on an axis where it is smaller than the view, otherwise keeps the view
	 * covered by it.
	 */
	private void keepInBounds() {
		float[] values = new float[9];
		matrix.getValues(values);
		float transX = values[Matrix.MTRANS_X];
		float transY = values[Matrix.MTRANS_Y];
		// Current image size in view pixels.
		float scaledWidth = origWidth * saveScale;
		float scaledHeight = origHeight * saveScale;

		float dx = boundedTranslation(transX, scaledWidth, width) - transX;
		float dy = boundedTranslation(transY, scaledHeight, height) - transY;
		matrix.postTranslate(dx, dy);
	}

	private static float boundedTranslation(float trans, float imageSize, float viewSize) {
		if (imageSize <= viewSize) {
			// Example: a 150 px image in a 200 px view sits at 25.
			return (viewSize - imageSize) / 2f;
		}
		// The image edges may not come inside the view: 400 px in a 200 px view keeps the
		// translation between -200 and 0.
		return Math.max(viewSize - imageSize, Math.min(0f, trans));
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// No click fires later for a view already detached.
		removeCallbacks(performClick);
		clickPending = false;
	}
}
