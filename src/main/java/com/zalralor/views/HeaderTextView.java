/*
 * Styles a text view as a bold section header with the theme's header background, a fixed height
 * and vertically centered text. Every constructor routes through init, which applies the styling
 * and chooses the caption.
 */
package com.zalralor.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalralor.helpers.ThemeManager;
import com.zalralor.helpers.Utils;
import com.zalralor.helpers.ViewBuilder;

public class HeaderTextView extends TextView {
	public static final String TAG = HeaderTextView.class.getName();

	public HeaderTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init("");
	}

	public HeaderTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init("");
	}
	
	public HeaderTextView(Context context, String label) {
		super(context);
		init(label);
	}
	
	private void init(String initialCaption) {		
		String caption = initialCaption;
		// The XML constructors pass an empty label, so text already set from attributes by the
		// super constructor is kept; a non-empty label from the third constructor replaces it.
		if(Utils.isEmpty(caption) && getText() != null) {
			caption = getText().toString();
		}
		
		// Set Text
		this.setText(caption);
		
		// Set Bold
		this.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);

		// Set Color
		ViewBuilder.setDefaultColor(this);
		
		//Set Text Size
		this.setTextSize(14f);

		// Set Background
		this.setBackgroundDrawable(ThemeManager.getSectionHeaderBackground());

		// Set Padding
		this.setPadding(10, 0, 0, 0);

		// Set Vertical Center
		this.setGravity(Gravity.CENTER_VERTICAL);
		
		// Width fills the parent; the height of 50, like the padding of 10 above, is in raw
		// pixels.
		this.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 50));
	}
	
}
