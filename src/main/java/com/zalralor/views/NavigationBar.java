/*
 * Fills a given layout with a BottomNavigation when the configured tier is below 2, and hides that
 * layout when the tier is higher or no configuration is found. The navigation is initialised on a
 * background thread and added to the container through a Handler, which posts back to the thread
 * that created this object.
 */
package com.zalralor.views;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;

import com.zalralor.helpers.ConfigurationManager;
import com.zalralor.helpers.StringHelper;
import com.zalralor.helpers.ThemeManager;

public class NavigationBar {
	
	private BottomNavigation bottomNavigation;
	private LinearLayout navigationContainer;
	private String section;
	private ConfigurationManager confMan;
	public static final String TAG = NavigationBar.class.getName();
	/**
	 * The Handler binds to the looper of the constructing thread, so that thread must have one.
	 * Field initialisers run before the constructor body, so both this and navigBarReady exist
	 * before the worker starts.
	 */
	private Handler handler = new Handler();
	

	public NavigationBar(Context context, String section, LinearLayout manipulatedLayout) {
		confMan = ConfigurationManager.getConfig(context);
		if (confMan != null && confMan.getTier() < 2) {			
			this.section = section;
			navigationContainer = manipulatedLayout;
			navigationContainer.setBackgroundDrawable(ThemeManager.getNavigationBarTilePlain());
			bottomNavigation = new BottomNavigation(context);
			// build the navigation off the UI thread, then attach it on the UI thread
			Thread navigBar = new Thread(StringHelper.build(TAG, "->", "constructor")) {
				public void run() {
					bottomNavigation.init(NavigationBar.this.section);
					handler.post(navigBarReady);
				}
			};
			navigBar.start();
		} else {
			manipulatedLayout.setVisibility(View.GONE);
		}		
	}
	
	
	private Runnable navigBarReady = new Runnable() {
		@Override
		public void run() {				
			navigationContainer.addView(bottomNavigation);							
		}
	};
	
}
