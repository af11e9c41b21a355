/*
 * Wraps an inflated beveled button layout holding a label and an icon. Both constructors inflate
 * and attach that layout at once, so the text and icon views exist right after construction and
 * the setters can be called at any time. Icon setters either load a resource as it is or take a
 * tinted bitmap from ThemeManager, and the dimension setters replace the icon's layout params on
 * each call.
 */
package com.zalralor.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.R;
import com.zalralor.helpers.ThemeManager;

public class BeveledImageButton extends LinearLayout {
	public static final String TAG = BeveledImageButton.class.getName();
	
	/**
	 * Gap in pixels between icon and label, used by setIcon and the two-argument
	 * setIconDimensions.
	 */
	public static final int DEFAULT_ICON_RIGHT_MARGIN = 10;
	public static final int DEFAULT_ICON_TOP_MARGIN = 0;
	
	private TextView buttonText;
	private ImageView buttonIcon;
	private LinearLayout.LayoutParams lp;
	
	private Context context;
	
	public BeveledImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
	}
	
	public BeveledImageButton(Context context) {
		super(context);
		this.context = context;
		init();
	}
	
	private void init() {
		RelativeLayout rl = (RelativeLayout) ((LayoutInflater) context.getSystemService(	Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.beveled_image_button, null, false);
		
		buttonText = (TextView) rl.findViewById(R.id.button_text);
		buttonIcon = (ImageView) rl.findViewById(R.id.button_icon);
		
		addView(rl);
	}
	
	public void setIcon(int id) {
		buttonIcon.setImageResource(id);
		// Loading a resource resets the icon to wrap its content with the default margin,
		// discarding any earlier custom size.
		setIconDimensions(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, DEFAULT_ICON_RIGHT_MARGIN);
	}
	
	public void setIconDefaultColored(int resId, boolean isNavButton) {
		// Unlike setIconColored this sets the background, so an image set by setIcon would draw on
		// top of it.
		buttonIcon.setBackgroundDrawable(ThemeManager.getColoredBitmap(resId, isNavButton));
	}
	
	public void setIconColored(int resId, int color) {
		buttonIcon.setImageDrawable(ThemeManager.getColoredBitmap(resId, color));
	}
	
	/**
	 * Builds and stores new params and applies them to the icon.
	 */
	public void setIconDimensions(int width, int height, int rightMargin) {
		// Width and height go into the constructor; the margin has no constructor argument and is
		// set afterwards.
		lp = new LinearLayout.LayoutParams(width, height);
		lp.width = width;
		lp.height = height;
		lp.rightMargin = rightMargin;
		buttonIcon.setLayoutParams(lp);
	}
	
	public void setIconDimensions(int width, int height) {
		setIconDimensions(width, height, DEFAULT_ICON_RIGHT_MARGIN);
	}
	
	public TextView getButtonText() {
		return buttonText;
	}
	
	public ImageView getIcon() {
		return buttonIcon;
	}

}
