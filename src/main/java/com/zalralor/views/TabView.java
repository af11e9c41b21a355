/*
 * Navigation tab whose selected and inactive backgrounds are both built when the view is
 * constructed. init then inflates tab_view, picks one pair of backgrounds by status, colours the
 * bottom stroke from configuration and sets a capitalised caption. Each pair has a glossy drawable
 * for the inner wrapper and a plain one for the outer layout.
 */
package com.zalralor.views;

import android.content.Context;
import android.graphics.drawable.LayerDrawable;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.R;
import com.zalralor.helpers.AppContext;
import com.zalralor.helpers.ConfigurationManager;
import com.zalralor.helpers.StringHelper;
import com.zalralor.helpers.ThemeManager;
import com.zalralor.helpers.ViewBuilder;

public class TabView extends LinearLayout {
	
	private LayoutInflater mInflater;
	private RelativeLayout tabLayout;
	private TextView caption;
	private RelativeLayout tabWrapper;
	private RelativeLayout bottomStroke;
	private LayerDrawable tabBgGlossySelected;
	private LayerDrawable tabBgGlossyInactive;
	private LayerDrawable tabBgSelected;
	private LayerDrawable tabBgInactive;
	public static final String TAG = TabView.class.getName();
	private ConfigurationManager confMan;
	
	
	public TabView(Context context) {
		super(context);
		initDrawables();
	}
	
	
	private void initDrawables() {
		tabBgGlossySelected = ThemeManager.getGlossyTabBackground(true);
		tabBgGlossyInactive = ThemeManager.getGlossyTabBackground(false);
		
		tabBgSelected = ThemeManager.getTabLayoutBackground(true);
		tabBgInactive = ThemeManager.getTabLayoutBackground(false);
	}
	
	
	public void init(CharSequence captionText, int status) {	
		mInflater = (LayoutInflater)AppContext.get().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Read on each init, so the stroke colour reflects the configuration at that moment.
		confMan = ConfigurationManager.getConfig(AppContext.get());
		// This uses the same hash-based id as SubTabView, so equal captions give equal ids; for
		// example, "ab" gives 3105.
		int id = Math.abs(captionText.hashCode());
		setId(id);
		tabLayout = (RelativeLayout)mInflater.inflate(R.layout.tab_view, this, false);
		bottomStroke = (RelativeLayout)tabLayout.findViewById(R.id.tab_bottom_stroke);
		tabWrapper = (RelativeLayout)tabLayout.findViewById(R.id.tab_background);
		bottomStroke.setBackgroundColor(confMan.getNavigationTabColor());
		// Status 0 selects the selected drawables; every other value selects the inactive ones.
		if (status == 0) {				
			tabWrapper.setBackgroundDrawable(tabBgGlossySelected);
			tabLayout.setBackgroundDrawable(tabBgSelected);
		} else {
			tabWrapper.setBackgroundDrawable(tabBgGlossyInactive);
			tabLayout.setBackgroundDrawable(tabBgInactive);
		}
		
		// Padding is zeroed after the backgrounds are set, because setting a background drawable
		// can apply that drawable's own padding.
		tabWrapper.setPadding(0, 0, 0, 0);
		tabLayout.setPadding(0, 0, 0, 0);
		
		caption = (TextView)tabLayout.findViewById(R.id.caption);	
		caption.setText(StringHelper.capitalize(captionText.toString()));
		
		ViewBuilder.setDefaultColor(caption);
		addView(tabLayout);
	}
}
