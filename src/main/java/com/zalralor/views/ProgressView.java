/*
 * Themed progress panel: its background and a 15-pixel padding are set at construction, and each
 * draw recolours its progress_text child with the theme's title colour.
 */
package com.zalralor.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.R;
import com.zalralor.helpers.ThemeManager;

public class ProgressView extends RelativeLayout {	
	
	public static final String TAG = ProgressView.class.getName();
	
	
	public ProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	
	public ProgressView(Context context) {
		super(context);
		init();
	}
	
	
	private void init() {
		setBackgroundDrawable(ThemeManager.getProgressViewBackground());
		setPadding(15, 15, 15, 15);
	}
	
	
	protected void onDraw (Canvas canvas) {
		super.onDraw(canvas);
		// Requires a child with id progress_text in this layout; without one, findViewById returns
		// null and setTextColor throws.
		TextView text = (TextView)findViewById(R.id.progress_text);
		text.setTextColor(ThemeManager.getListTextColorTitle().getDefaultColor());
		
	}
}
