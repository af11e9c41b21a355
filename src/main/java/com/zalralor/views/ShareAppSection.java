/*
 * Builds a share block from the share_app_section layout: a header, a styled container, body text
 * and a beveled button that runs the given Runnable. It inflates with the application context
 * rather than the view's own. init reads parentHasBg when it styles the container, so
 * setParentHasBackgroundImage must be called before init to take effect.
 */
package com.zalralor.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.R;
import com.zalralor.helpers.AppContext;
import com.zalralor.helpers.ViewBuilder;

public class ShareAppSection extends RelativeLayout {
	
	private boolean parentHasBg;
	public static final String TAG = ShareAppSection.class.getName();
	
	@SuppressWarnings("unused")
	public ShareAppSection(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@SuppressWarnings("unused")
	public ShareAppSection(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	
	public ShareAppSection(Context context) {
		super(context);
	}
	
	
	public void setParentHasBackgroundImage(boolean hasBg) {
		parentHasBg = hasBg;
	}
	
	
	public void init(Runnable shareRunnable) {    	
		Context context = AppContext.get();
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		RelativeLayout rl = (RelativeLayout)inflater.inflate(R.layout.share_app_section, null, false);
	
		HeaderTextView shareApp = (HeaderTextView)rl.findViewById(R.id.share_app_header);
		shareApp.setText(context.getString(R.string.share_app));
		
		RelativeLayout shareAppSection = (RelativeLayout)rl.findViewById(R.id.share_this_app_container);
        // Container styling receives the fixed value 1 and the parentHasBg flag as it stands at
        // this moment.
        ViewBuilder.rowColorNoHighlight(shareAppSection, 1, parentHasBg);
        
        TextView shareAppTxt = (TextView)rl.findViewById(R.id.share_app_txt);
        ViewBuilder.bodyText(shareAppTxt, context.getString(R.string.share_app_desc));
        
        BeveledImageButton shareBtn = (BeveledImageButton)rl.findViewById(R.id.share_app_button);
        // The button keeps its own text view and is given the share label and the Runnable; its
        // icon is set separately afterwards.
        ViewBuilder.button(shareBtn, shareBtn.getButtonText(), context.getString(R.string.share_app_button_text), shareRunnable);
        shareBtn.setIcon(R.drawable.share_beveled);
		
		addView(rl);
	}
}
