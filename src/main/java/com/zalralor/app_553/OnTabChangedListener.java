/*
 * Switches the themed backgrounds of the main tabs whenever the selection changes. The tab whose
 * view id equals the absolute hash code of the new tab id gets the selected outer and glossy
 * backgrounds, and all others get the inactive pair.
 */
package com.zalralor.app_553;

import android.graphics.drawable.LayerDrawable;
import android.widget.RelativeLayout;
import android.widget.TabHost;

import com.zalralor.helpers.ThemeManager;
import com.zalralor.views.TabView;

public class OnTabChangedListener implements TabHost.OnTabChangeListener {
	
	public static final String TAG = OnTabChangedListener.class.getName();
	
	/**
	 * The four drawables are fetched from ThemeManager once, in the constructor, and the same
	 * instances are reused on every change; the inactive pair is set on every unselected tab at
	 * once.
	 */
	private LayerDrawable tabBgSelected;
	private LayerDrawable tabBgInactive;
	private LayerDrawable tabBgGlossySelected;
	private LayerDrawable tabBgGlossyInactive;

	private TabHost mTabHost;


	public OnTabChangedListener(TabHost mTabHost) {
		this.mTabHost = mTabHost;
		initDrawables();
	}
	
	
	private void initDrawables() {
		tabBgSelected = ThemeManager.getTabLayoutBackground(true);
		tabBgInactive = ThemeManager.getTabLayoutBackground(false);
		tabBgGlossySelected = ThemeManager.getGlossyTabBackground(true);
		tabBgGlossyInactive = ThemeManager.getGlossyTabBackground(false);
	}
	
	public void onTabChanged(String tabId) {
		// With a null host, every change does nothing.
		if ( mTabHost != null ) {
			int childCount = this.mTabHost.getTabWidget().getChildCount();
			for (int i = 0; i < childCount; i++) {
				TabView tabView = (TabView) mTabHost.getTabWidget().getChildTabViewAt(i);
				// The glossy layer goes on the inner tab_background wrapper and the plain layer on
				// the tab view itself.
				RelativeLayout tabWrapper = (RelativeLayout) tabView.findViewById(R.id.tab_background);
				int id = Math.abs(tabId.hashCode());
				if (tabView.getId() == id)
				{
					tabView.setBackgroundDrawable(tabBgSelected);
					tabWrapper.setBackgroundDrawable(tabBgGlossySelected);
				}
				else
				{
					tabView.setBackgroundDrawable(tabBgInactive);
					tabWrapper.setBackgroundDrawable(tabBgGlossyInactive);
				}
			}
		}
	}
}
