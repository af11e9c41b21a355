/*
 * Builds a share block on demand. init inflates a layout, fills its header and description, and
 * sets a button that runs the given Runnable under the given caption, then adds the result to this
 * view. setParentHasBackgroundImage must be called before init, because init reads the flag once
 * to decide whether the block gets a semi-transparent background. Each init call adds another
 * copy.
 */
package com.zalralor.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.R;
import com.zalralor.helpers.ConfigurationManager;
import com.zalralor.helpers.ThemeManager;
import com.zalralor.helpers.ViewBuilder;

public class ShareAppButtonsSection extends RelativeLayout {
	
	private boolean parentHasBg;
	private Context context;
	public static final String TAG = ShareAppButtonsSection.class.getName();
	
	@SuppressWarnings("unused")
	public ShareAppButtonsSection(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}
	
	@SuppressWarnings("unused")
	public ShareAppButtonsSection(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}
	
	
	public ShareAppButtonsSection(Context context) {
		super(context);
		this.context = context;
	}
	
	
	public void setParentHasBackgroundImage(boolean hasBg) {
		parentHasBg = hasBg;
	}
	
	
	public void init(Runnable runnable, String caption) {    	
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent, so the root's layout_ attributes are ignored and addView
		// later gives it default layout params.
		RelativeLayout rl = (RelativeLayout)inflater.inflate(R.layout.share_app_buttons_section, null, false);
	
		HeaderTextView shareApp = (HeaderTextView)rl.findViewById(R.id.share_app_header);
		shareApp.setText(context.getString(R.string.share_app_unlock_more));
		
		RelativeLayout shareAppSection = (RelativeLayout)rl.findViewById(R.id.share_this_app_container);
		if (parentHasBg) {
			// The tint is derived from the configured odd list-row colour.
			shareAppSection.setBackgroundDrawable(ThemeManager.getSemiTransparentDrawable(
					ConfigurationManager.getConfig(context).getListColorOdd()));
		}
		
		Button button = (Button)rl.findViewById(R.id.share_button);
        ViewBuilder.button(button, caption, runnable);		
		
        TextView shareAppTxt = (TextView)rl.findViewById(R.id.share_app_txt);
        ViewBuilder.titleText(shareAppTxt, context.getString(R.string.share_app_unlock_more_desc));
        // These are set after titleText so they are the final values; setTextSize(float) works in
        // scaled pixels.
        shareAppTxt.setTextSize(12f);
        shareAppTxt.setTypeface(Typeface.DEFAULT);
		
		addView(rl);
	}
}
