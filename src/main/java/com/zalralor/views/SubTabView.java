/*
 * Sub-tab label that stays empty until init inflates sub_tab_view, fills its caption and styles it
 * as selected or not.
 */
package com.zalralor.views;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.R;
import com.zalralor.helpers.AppContext;
import com.zalralor.helpers.ThemeManager;
import com.zalralor.helpers.ViewBuilder;

public class SubTabView extends LinearLayout {
	
	private LayoutInflater mInflater;
	private LinearLayout tabLayout;
	private TextView caption;
	public static final String TAG = SubTabView.class.getName();
	
	
	public SubTabView(Context context) {
		super(context);
	}
	
	
	public void init(CharSequence captionText, int status) {	
		mInflater = (LayoutInflater)AppContext.get().getSystemService(Context.LAYOUT_INFLATER_SERVICE);		    	
		// The id comes from the caption's hash, so equal captions give equal ids; for example,
		// "ab" hashes to 97*31+98 = 3105.
		setId(Math.abs(captionText.hashCode()));
		// Passing this as the root with attachToRoot false gives the inflated view layout params
		// that suit this LinearLayout, ready for the explicit addView below.
		tabLayout = (LinearLayout)mInflater.inflate(R.layout.sub_tab_view, this, false);
		tabLayout.setBackgroundDrawable(ThemeManager.getWindowBackground());				
		caption = (TextView)tabLayout.findViewById(R.id.caption);	
		caption.setText(captionText.toString());
		caption.setPadding(7, 4, 7, 4);
		ViewBuilder.addTextShadow(caption);

		// Status 0 gives bold text in the title colour; any other value gives normal weight in the
		// info colour.
		if (status == 0) {
			caption.setTextColor(ThemeManager.getListTextColorTitle().getDefaultColor());
			caption.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
		} else {
			caption.setTextColor(ThemeManager.getListTextColorInfo().getDefaultColor());
			caption.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
		}			    	
		addView(tabLayout);
	}
	
	
}
