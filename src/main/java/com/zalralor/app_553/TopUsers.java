/*
 * Hosts four tabs, and each one launches TopUsersList with a different filter extra. Each instance
 * registers itself in the static GROUP when constructed, and each list registers there under its
 * filter; onDestroy clears the whole group. The activity owns a BitmapManager, exposed through
 * getBitmapManager, and destroys it in onDestroy. It also reattaches its media player on resume
 * and cleans it up on destroy.
 */
package com.zalralor.app_553;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.Menu;
import android.view.View;
import android.widget.TabHost;

import com.zalralor.cache.BitmapManager;
import com.zalralor.constants.IntentExtras;
import com.zalralor.framework.AbstractFragmentTabActivity;
import com.zalralor.helpers.MoroActivityGroup;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.models.MoroMenuItem;
import com.zalralor.userActions.MoroActionListener;
import com.zalralor.views.MediaPlayerLayout;
import com.zalralor.views.TabView;

public class TopUsers extends AbstractFragmentTabActivity {

	public static final String TAG = TopUsers.class.getName();
	/**
	 * Static and shared with TopUsersList; the instance initializer adds this activity under TAG.
	 */
	public static MoroActivityGroup GROUP = new MoroActivityGroup();

	private MediaPlayerLayout mediaPlayer;
    /**
     * Lives as long as this activity; onDestroy calls destroy() on it.
     */
    private BitmapManager bitmapMgr = new BitmapManager();
	

	{ GROUP.add(TAG, this); }
	
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tab_layout_full);
        
        configActionBar();
        ViewBuilder.windowBackground(findViewById(R.id.window_container));
        super.initBackground();
        
        // Hides the large progress component, which this activity does not use.
        findViewById(R.id.progress_component_large)
        	.setVisibility(View.GONE);
        
        mediaPlayer = (MediaPlayerLayout)findViewById(R.id.media_player);
        
        super.initTabHost();

        // Reset tab contents
        mTabHost.clearAllTabs(); 
        
        // The first tab passes status 0 and the others pass 1; createTab hands the value unchanged
        // to TabView.init.
        createTab(R.string.all_time, "all", 0);
        createTab(R.string.monthly, "monthly", 1);
        createTab(R.string.weekly, "weekly", 1);
        createTab(R.string.daily, "daily", 1);
    }
	
	/**
	 * The caption is both the tab tag and the indicator text. The filter goes into the intent
	 * under the same IntentExtras key that TopUsersList reads.
	 */
	private void createTab(int titleResId, String filter, int tabStatus) {
		Intent intent = new Intent(context, TopUsersList.class);
		intent.putExtra(IntentExtras.get("filter"), filter);

		TabView tabView = new TabView(this);
		String caption = getString(titleResId);
		tabView.init(caption, tabStatus);
		TabHost.TabSpec tabSpec = mTabHost.newTabSpec(caption).setIndicator(tabView);
		mTabHost.addTab(tabSpec.setContent(intent));
	}
	
    public BitmapManager getBitmapManager() {
    	return bitmapMgr;
    }
    
    
    @Override
    public String getBackgroundImageUrl() {
    	return confMan.getTopuserBackgroundUrl();
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	// The player is looked up in onCreate, so the null check only covers a layout without it.
    	if (mediaPlayer != null) {
    		mediaPlayer.reattach();
    	}
    }
    
    
    public boolean onCreateOptionsMenu(Menu menu) {
		MoroMenuItem moroMenuItem = new MoroMenuItem(getString(R.string.info), R.drawable.ab_info_icon, new OnInfoClickListener());
		
		menuHelper.addMenuOption(menu, moroMenuItem);

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Opens TopUsersHelp from the info menu item.
	 */
	private class OnInfoClickListener extends MoroActionListener {
		public void execute() {
			Intent intent = new Intent(context, TopUsersHelp.class);
			startActivity(intent);
		}
	}
	
	
	protected void onDestroy() {
		super.onDestroy();
		
		if (mediaPlayer != null) mediaPlayer.cleanup();
		
		// clean up our data
        bitmapMgr.destroy();
        
        // GROUP is static, so clearing it also drops the entries the list tabs added.
        GROUP.clear();
	}
}
