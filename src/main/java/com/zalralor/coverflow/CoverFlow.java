package com.zalralor.coverflow;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Gallery;
import android.widget.SpinnerAdapter;

import com.actionbarsherlock.R;

/**
 * Gallery that shows its items as a cover flow: the centred item faces the user, the others turn
 * away and recede the further they are from the centre. The layout attributes withReflection and
 * imageReflectionRatio, when given, are handed to the cover flow adapter that is set.
 */
public class CoverFlow extends Gallery {
	public static final String TAG = CoverFlow.class.getName();

	private static final int MAX_ROTATION_ANGLE = 60;		// degrees, for items a full width off centre
	private static final int MAX_ZOOM = -120;				// depth of the centred item, negative is closer

	private final Camera camera = new Camera();
	private int coverFlowCenter;
	private boolean skipLayout;

	private Boolean withReflection;						// from the layout, null when not given
	private Float imageReflectionRatio;					// from the layout, null when not given

	public CoverFlow(Context context) {
		super(context);
		init();
	}

	public CoverFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(context, attrs);
		init();
	}

	public CoverFlow(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readAttributes(context, attrs);
		init();
	}

	private void init() {
		// Without this, Gallery never calls getChildStaticTransformation, so items would be drawn
		// flat.
		setStaticTransformationsEnabled(true);
	}

	private void readAttributes(Context context, AttributeSet attrs) {
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CoverFlow);
		try {
			if (a.hasValue(R.styleable.CoverFlow_withReflection)) {
				// The default of true is never used, since hasValue was checked above.
				withReflection = a.getBoolean(R.styleable.CoverFlow_withReflection, true);
			}
			if (a.hasValue(R.styleable.CoverFlow_imageReflectionRatio)) {
				imageReflectionRatio = a.getFloat(R.styleable.CoverFlow_imageReflectionRatio, 0f);
			}
		} finally {
			// In finally, so the TypedArray is recycled even when reading an attribute throws.
			a.recycle();
		}
	}

	@Override
	public void setAdapter(SpinnerAdapter adapter) {
		// Applied before super.setAdapter, so the adapter already has the settings when the
		// gallery first builds its views.
		if (withReflection != null && adapter instanceof AbstractCoverFlowAdapter) {
			((AbstractCoverFlowAdapter) adapter).setReflection(withReflection);
		}
		if (imageReflectionRatio != null && adapter instanceof SimpleCoverFlowAdapter) {
			((SimpleCoverFlowAdapter) adapter).setReflectionPercent(imageReflectionRatio);
		}
		super.setAdapter(adapter);
	}

	/**
	 * While true, layout passes asked for by the parent (e.g. when texts around the cover flow
	 * change) leave the items where they are; scrolling still works.
	 */
	public void setSkipLayout(boolean skipLayout) {
		this.skipLayout = skipLayout;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// The first layout always runs, so the items exist; so does one that an item asks for
		// (its picture arrived).
		if (skipLayout && getChildCount() > 0 && !itemAskedForLayout()) {
			return;
		}
		super.onLayout(changed, l, t, r, b);
	}

	private boolean itemAskedForLayout() {
		for (int i = 0; i < getChildCount(); i++) {
			// An item that requested layout still gets laid out while skipLayout is on.
			if (getChildAt(i).isLayoutRequested()) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Before the first size change coverFlowCenter is 0.
		coverFlowCenter = getCenterOfCoverflow();
		super.onSizeChanged(w, h, oldw, oldh);
	}

	private int getCenterOfCoverflow() {
		// Centre of the area inside the padding: width 480, padding 10 left and 20 right gives
		// (480 - 30) / 2 + 10 = 235.
		return (getWidth() - getPaddingLeft() - getPaddingRight()) / 2 + getPaddingLeft();
	}

	private static int getCenterOfView(View view) {
		return view.getLeft() + view.getWidth() / 2;
	}

	@Override
	protected boolean getChildStaticTransformation(View child, Transformation t) {
		int childCenter = getCenterOfView(child);
		int childWidth = child.getWidth();
		int rotationAngle = 0;

		t.clear();
		t.setTransformationType(Transformation.TYPE_MATRIX);

		// A zero width would divide by zero, and the centred item keeps angle 0.
		if (childWidth > 0 && childCenter != coverFlowCenter) {
			// Scales with the offset in item widths. With centre 240, child centre 340 and width
			// 200: (-100 / 200) * 60 = -30. Items right of centre get negative angles.
			rotationAngle = (int) (((float) (coverFlowCenter - childCenter) / childWidth) * MAX_ROTATION_ANGLE);
			if (Math.abs(rotationAngle) > MAX_ROTATION_ANGLE) {
				// Items more than one width off centre are held at ±60.
				rotationAngle = rotationAngle < 0 ? -MAX_ROTATION_ANGLE : MAX_ROTATION_ANGLE;
			}
		}
		transformImage(child, t, rotationAngle);
		return true;
	}

	/**
	 * Turns the view about its vertical axis and pushes it back in proportion to the angle.
	 */
	private void transformImage(View child, Transformation t, int rotationAngle) {
		// Saved and restored around each child, so the shared camera never carries one item's turn
		// into the next.
		camera.save();
		Matrix imageMatrix = t.getMatrix();
		// MATCH_PARENT and WRAP_CONTENT are negative, so only a fixed size in the params is used;
		// otherwise the measured size is used.
		int height = child.getLayoutParams() != null && child.getLayoutParams().height > 0
				? child.getLayoutParams().height : child.getHeight();
		int width = child.getLayoutParams() != null && child.getLayoutParams().width > 0
				? child.getLayoutParams().width : child.getWidth();
		int rotation = Math.abs(rotationAngle);

		camera.translate(0.0f, 0.0f, 100.0f);

		// The centred item comes forward; the others recede with their angle.
		if (rotation < MAX_ROTATION_ANGLE) {
			// Rotation 0 gives -120, a net -20 with the 100 above. Rotation 30 gives -75, a net
			// 25. At the clamped 60 only the 100 applies.
			float zoomAmount = (float) (MAX_ZOOM + (rotation * 1.5));
			camera.translate(0.0f, 0.0f, zoomAmount);
		}

		camera.rotateY(rotationAngle);
		camera.getMatrix(imageMatrix);
		// Pre and post translation move the pivot to the view's centre. Without them it would turn
		// about its left edge.
		imageMatrix.preTranslate(-(width / 2f), -(height / 2f));
		imageMatrix.postTranslate(width / 2f, height / 2f);
		camera.restore();
	}
}
