/*
 * Restyles every sub-tab caption when the selection changes. The caption whose tab view id equals
 * the absolute hash code of the new tab id gets the gallery tab background, the title color and
 * bold type; every other caption gets the window background, the info color and normal type.
 */
package com.zalralor.app_553;

import android.graphics.Typeface;
import android.widget.TabHost;
import android.widget.TextView;

import com.zalralor.helpers.ThemeManager;
import com.zalralor.views.SubTabView;

public class OnSubTabChangedListener implements TabHost.OnTabChangeListener {
	public static final String TAG = OnTabChangedListener.class.getName();
	

	private TabHost mTabHost;

	
	public OnSubTabChangedListener(TabHost mTabHost) {
		this.mTabHost = mTabHost;
	}
	
	
	public void onTabChanged(String tabId) {
		int childCount = this.mTabHost.getTabWidget().getChildCount();
		// The strip and each tab view are reset to the window background on every change, so only
		// the captions show which tab is selected.
		this.mTabHost.getTabWidget().setBackgroundDrawable(ThemeManager.getWindowBackground());
		
		for (int i = 0; i < childCount; i++) {
			SubTabView tabView = (SubTabView) mTabHost.getTabWidget().getChildTabViewAt(i);
			TextView caption = (TextView) tabView.findViewById(R.id.caption);
			caption.setPadding(7, 4, 7, 4);
		// This match requires each tab view's id to be the absolute hash code of its tab id.
		int id = Math.abs(tabId.hashCode()); 
		if (tabView.getId() == id)
		{
			caption.setBackgroundDrawable(ThemeManager.getGalleryTabBackground(true));
			caption.setTextColor(ThemeManager.getListTextColorTitle().getDefaultColor());
			caption.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
		}
		else
		{
			caption.setBackgroundDrawable(ThemeManager.getWindowBackground());
			caption.setTextColor(ThemeManager.getListTextColorInfo().getDefaultColor());
			caption.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
		}
		
			tabView.setBackgroundDrawable(ThemeManager.getWindowBackground());
		}
	}
}
