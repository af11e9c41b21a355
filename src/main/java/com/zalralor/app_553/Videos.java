/*
 * Hosts the video list as tabs, each tab a VideosList activity started from an intent. When the
 * hideTabs extra is set, a single tab shows the given group; otherwise a recent tab and a popular
 * tab pass sorting types 1 and 2 along with the category id. The activity also owns a
 * BitmapManager, whose queue limit follows the screen height in the full-screen preview style. Its
 * media player view is reattached on resume and cleaned up, along with the bitmaps, on destroy.
 * Each instance registers itself in the shared static GROUP, which onDestroy clears.
 */
package com.zalralor.app_553;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

import com.zalralor.cache.BitmapManager;
import com.zalralor.constants.IntentExtras;
import com.zalralor.framework.AbstractFragmentTabActivity;
import com.zalralor.helpers.AppContext;
import com.zalralor.helpers.MoroActivityGroup;
import com.zalralor.helpers.Utils;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.views.MediaPlayerLayout;
import com.zalralor.views.TabView;

/**
 * The controller class for the Videos list.
 */
public class Videos extends AbstractFragmentTabActivity {	
	public static final String TAG = Videos.class.getName(); 
	/**
	 * Static, so all instances share it; the constructor adds each new instance under TAG and
	 * onDestroy empties it.
	 */
	public static MoroActivityGroup GROUP = new MoroActivityGroup();
	private MediaPlayerLayout mediaPlayer;
	private BitmapManager bitmapMgr = new BitmapManager();

	
	public Videos() {
		GROUP.add(Videos.TAG, this);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		setContentView(R.layout.tab_layout_full);
		configActionBar();
		ViewBuilder.windowBackground(findViewById(R.id.window_container));

		// The generic background is set up only outside the full-screen preview style.
		if (!isEnhancedView()) {		
			super.initBackground();
		}

		mediaPlayer = (MediaPlayerLayout) findViewById(R.id.media_player);
		View progress = findViewById(R.id.progress_component_large);
		progress.setVisibility(View.GONE);	
		
		// The queue limit is set before the tabs and their lists are created.
		setQueueRestriction();
		createTabs();
	}
	
	
	/////////////////////////////////////////////////////
	//	Methods
	/////////////////////////////////////////////////////
	
	private void createTabs() {
		
		super.initTabHost();
	    mTabHost.setCurrentTab(0);
	    mTabHost.clearAllTabs();
	    
		boolean hidetabs = false;
		String groupId = "";
		
		if (extras != null) {
			// Without extras, tabs are shown and the group id stays empty.
			hidetabs = extras.getBoolean(IntentExtras.get("hideTabs"), false);
		    groupId = extras.getString(IntentExtras.get("groupId"));
		}
	    
	    Intent intent = new Intent(context, VideosList.class);
	    
	    // With hidden tabs the single tab gets the group id and no sorting type; otherwise it is
	    // the recent tab, with sortingType 1.
	    if (hidetabs) {
	    		intent.putExtra(IntentExtras.get("groupId"), groupId);	    		
	    } else {
	    		intent.putExtra(IntentExtras.get("sortingType"), 1);
	    		intent.putExtra(IntentExtras.get("categoryId"), categoryId);
	    }

	   
	    TabView tabView = new TabView(this);
	    String tabText = getString(R.string.recent);
	    tabView.init(tabText, 0);
	    mTabHost.addTab(mTabHost.newTabSpec(tabText).setIndicator(tabView).setContent(intent));
	    
	    if (!hidetabs) {
	    		intent = new Intent(context, VideosList.class);
	    		intent.putExtra(IntentExtras.get("sortingType"), 2);
	    		intent.putExtra(IntentExtras.get("categoryId"), categoryId);
	    	    
		    tabView = new TabView(this);
		    tabText = getString(R.string.popular);
		    tabView.init(tabText, 1);
	    		mTabHost.addTab(mTabHost.newTabSpec(tabText).setIndicator(tabView).setContent(intent));
	    } else {
	    		// With one tab its indicator is hidden as well, leaving the tab bar with nothing
	    		// to pick.
	    		tabView.setVisibility(View.GONE);
	    }
	    
        mTabHost.setCurrentTab(0);
	}
	
	
	//------------------------------------------------
	//	Getters & Setters
	//------------------------------------------------	
	public BitmapManager getBitmapManager() {
		return bitmapMgr;
	}


	//------------------------------------------------
	//	Overriding Methods
	//------------------------------------------------	
	@Override
	protected String getBackgroundImageUrl() {
		return confMan.getVideosBackgroundUrl();
	}


	private void setQueueRestriction() {
		if (isEnhancedView()) {
			// Only the full-screen style is limited: a height above 800 allows 10, and anything up
			// to 800, including exactly 800, allows 5. In other styles the manager keeps its own
			// setting.
			if (Utils.getDeviceHeight(AppContext.get()) > 800) {
				bitmapMgr.setQueueRestriction(10);
			} else {
				bitmapMgr.setQueueRestriction(5);
			}
		}		
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Rechecked after a configuration change so the limit follows the height reported then.
		setQueueRestriction();
	}

	public boolean isEnhancedView() {
		// The configured preview style is compared with the full-screen style name, ignoring case.
		return confMan.getValue("MRMoviePreviewStyle").equalsIgnoreCase("MRMoviePreviewStyleFullscreen");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mediaPlayer != null) {
			mediaPlayer.cleanup();
		}
		// Bitmaps are released and GROUP is emptied after the player is cleaned up.
		bitmapMgr.destroy();
	    GROUP.clear();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (mediaPlayer != null) {
			mediaPlayer.reattach();
		}
	}
}
