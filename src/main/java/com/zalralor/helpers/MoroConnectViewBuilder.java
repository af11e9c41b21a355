/*
 * Static styling helpers apply fixed colors, sizes, typefaces and backgrounds to a view passed in
 * and return that same view, so calls can be chained or used inline. Buttons get a rounded
 * background that changes with state, built from a colored layer under a shared overlay drawable.
 * The action bar gets a fixed background resource, and its home and logo are hidden. Helpers that
 * take text use an empty string when the text is null.
 */
package com.zalralor.helpers;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.app.ActionBar;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.R;
import com.actionbarsherlock.internal.widget.ScrollingTextView;

public class MoroConnectViewBuilder {
	public static final String TAG = MoroConnectViewBuilder.class.getName();

	
	
	/**
	 * setTextSize here takes scaled text units, while the padding values in this class are raw
	 * pixels.
	 */
	public static TextView info(TextView view, String info) {
		view.setTextColor(Color.GRAY);
		view.setText(info == null ? "" : info);
		view.setTextSize(12);
		view.setGravity(Gravity.CENTER_VERTICAL);
		return view;
	}
	
	public static TextView title(TextView view, String info) {
		view.setTextColor(Color.WHITE);
		view.setText(info == null ? "" : info);
		view.setTypeface(Typeface.DEFAULT_BOLD);		
		view.setTextSize(14);
		view.setShadowLayer(1, 1, 1, Color.BLACK);
		view.setGravity(Gravity.CENTER_VERTICAL);
		return view;
	}
	
	public static TextView editText(TextView view) {
		view.setTextColor(Color.DKGRAY);
		view.setBackgroundColor(Color.WHITE);
		view.setTextSize(13);
		view.setPadding(7, 5, 5, 5);
		view.setGravity(Gravity.CENTER_VERTICAL);
		return view;
	}
	
	public static TextView titleText(TextView view, String info) {
		view.setTextColor(Color.WHITE);
		view.setTypeface(Typeface.DEFAULT_BOLD);
		view.setText(info == null ? "" : info);
		view.setTextSize(16);
		return view;
	}
	
	/**
	 * Gives the layout a dark-gray background with 10-pixel rounded corners and 15 pixels of
	 * padding on every side.
	 */
	public static RelativeLayout progress(RelativeLayout layout) {
		GradientDrawable gradient = new GradientDrawable();
		gradient.setColor(Color.DKGRAY);
		gradient.setShape(GradientDrawable.RECTANGLE);
		gradient.setCornerRadius(10f);
		layout.setBackgroundDrawable(gradient);
		layout.setPadding(15, 15, 15, 15);
		return layout;
	}
	
	/**
	 * With a null action the button gets no click listener; otherwise the runnable runs on each
	 * click.
	 */
	public static Button button(Button button, String caption, final Runnable action) {
		button.setText(caption);
		button.setTextSize(12);
		button.setTypeface(Typeface.DEFAULT_BOLD);
		button.setTextColor(Color.WHITE);
		button.setShadowLayer(1, 1, 1, Color.BLACK);
		button.setBackgroundDrawable(buttonBackground());
		
		button.setGravity(Gravity.CENTER);
		
		if (action != null) {
			OnClickListener listener = new OnClickListener() {
				public void onClick(View v) {
					action.run();
				}
			};
			button.setOnClickListener(listener);
		}
		return button;
	}

	
    public static TextView actionBarText(TextView txtView) {
    	txtView.setTypeface(Typeface.DEFAULT_BOLD);
    	txtView.setTextSize(14);
    	txtView.setTextColor(Color.WHITE);
    	txtView.setGravity(Gravity.LEFT);
    	txtView.setGravity(Gravity.CENTER_VERTICAL);
    	txtView.setPadding(10, 0, 0, 0);
    	return txtView;
    }
    	
    /**
     * Returns null without touching anything when no action bar is given. A non-null
     * scrollingTextView must be a ScrollingTextView, or the cast throws.
     */
    public static ActionBar actionBar(ActionBar ab, View scrollingTextView, String actionTitle) {
    	if (ab == null) return null;
    	
    	ab.setDisplayHomeAsUpEnabled(false);
		ab.setDisplayUseLogoEnabled(false);
		ab.setDisplayShowHomeEnabled(false);
		ab.setTitle(actionTitle);
		
		if (scrollingTextView != null) 
			actionBarText((ScrollingTextView)scrollingTextView);
		
		// The drawable comes from the application context's resources, so AppContext must be set
		// before this runs.
		Drawable bg = AppContext.get().getResources().getDrawable(R.drawable.moro_connect_ab);
		ab.setBackgroundDrawable(bg);
		return ab;
    }
    
  /**
   * Builds a normal look and a pressed look. Each is a rounded rectangle with a 7-pixel corner
   * radius in its own color, drawn beneath the matte overlay loaded from resources.
   */
  private static StateListDrawable buttonBackground() {
	Drawable buttonFinish = AppContext.get().getResources().getDrawable(R.drawable.button_overlay_matte);
	
	
	GradientDrawable buttonColor =  new GradientDrawable();
	buttonColor.setColor(Color.parseColor("#FF401f94"));
	buttonColor.setShape(GradientDrawable.RECTANGLE);
	buttonColor.setCornerRadius(7f);
	Drawable[] buttonDrawablesNormal = { buttonColor, buttonFinish};
	LayerDrawable layeredNormal = new LayerDrawable(buttonDrawablesNormal);
    // Set the layer insets offsets accordingly to preserve upper and lower masks
	// 0 being the background, 1 being buttonFinish
	layeredNormal.setLayerInset(0, 2, 0, 2, 3);
	
	GradientDrawable buttonColorPress =  new GradientDrawable();
	buttonColorPress.setShape(GradientDrawable.RECTANGLE);
	buttonColorPress.setColor(Color.parseColor("#FF28125e"));
	buttonColorPress.setCornerRadius(7f);
	Drawable[] buttonDrawablesPressed = { buttonColorPress, buttonFinish};
    LayerDrawable layeredPressed = new LayerDrawable(buttonDrawablesPressed);
    // Set the layer insets offsets accordingly to preserve upper and lower masks
    // 0 being the background, 1 being buttonFinish
    layeredPressed.setLayerInset(0, 2, 0, 2, 3);
    
    StateListDrawable states = new StateListDrawable();
    // StateListDrawable uses the first entry that matches, so pressed and selected must come
    // before the entries that give the normal look.
    states.addState(new int[] {android.R.attr.state_pressed}, layeredPressed);
    states.addState(new int[] { android.R.attr.state_selected }, layeredPressed);
    states.addState(new int[] { android.R.attr.state_active }, layeredNormal);
    states.addState(new int[] { 0 }, layeredNormal);
    return states;        	
  }
	
}
