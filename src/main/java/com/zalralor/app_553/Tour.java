/*
 * Loads tour data for a category and shows up to two tabs, upcoming and past shows, each holding a
 * TourList activity. onCreate sets up the layout and tab host, then asks DataAccess for the data
 * with this activity as the callback. onDataReady and onDataError post runnables to the handler,
 * so all view changes happen there. Tabs are built only after dataModel has been set. With a
 * single tab the indicator stays hidden and the section name is added to the action bar title
 * instead.
 */
package com.zalralor.app_553;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.zalralor.cache.DataAccess;
import com.zalralor.constants.AppSections;
import com.zalralor.constants.IntentExtras;
import com.zalralor.framework.AbstractFragmentTabActivity;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.models.TourModel;
import com.zalralor.views.MediaPlayerLayout;
import com.zalralor.views.TabView;

public class Tour extends AbstractFragmentTabActivity {
	public static final String TAG = Tour.class.getName();
	
	private RelativeLayout progress;
	private MediaPlayerLayout mediaPlayer;
	private TourModel dataModel;
	
	/**
	 * Posted from onDataReady after dataModel has been assigned, which createTabs depends on.
	 */
	private Runnable showsReady = new Runnable() {
		public void run() {
			createTabs();
			progress.setVisibility(View.GONE);
		}
	};
	
	/**
	 * On failure only the spinner is removed; no tabs are created.
	 */
	private Runnable error = new Runnable() {
		public void run() {
			progress.setVisibility(View.GONE);
		}
	};
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
   		setContentView(R.layout.tab_layout_full);
		
    	configActionBar();
		
		ViewBuilder.windowBackground(findViewById(R.id.window_container));
		
		super.initBackground();
		
        super.initTabHost();
        
        progress = (RelativeLayout) findViewById(R.id.progress_component_large);
        mediaPlayer = (MediaPlayerLayout) findViewById(R.id.media_player);
        
        getTours();
	}
    
    private void getTours() {
        progress.setVisibility(View.VISIBLE);
        
        // serviceUrl, confMan and categoryId are inherited from the base activity.
        serviceUrl = confMan.getToursUrl(categoryId);
        
        DataAccess.getInstance().getData(serviceUrl, false, AppSections.TOUR, this, 60000L);
    }
	
	private void createTabs() {

		// Switches to the first tab before clearing, so the rebuilt tabs begin from index 0.
		mTabHost.setCurrentTab(0);
		mTabHost.clearAllTabs();
		
		int tabCnt = 0;
		
		TabView pastTab = null;
		TabView futureTab = null;
		
		// Collects " - label" for each tab that is added; it is used only when at most one tab
		// exists, e.g. title " - " plus the past-shows label.
		StringBuffer fullTitle = new StringBuffer(title);
		
		Intent intent0;
		
		String label;
		
		// The upcoming tab passes type 1; the past tab sets no type extra, so TourList gets its
		// default for that key.
		if (dataModel.hasFutureShows()) {
			intent0 = new Intent(context, TourList.class);
			intent0.putExtra(IntentExtras.get("type"), 1);
			intent0.putExtra(IntentExtras.get("categoryId"), categoryId);
			intent0.putExtra(IntentExtras.get("title"), title);
			futureTab = new TabView(this);
			// Both indicators start hidden and are shown only once it is known that both tabs
			// exist.
			futureTab.setVisibility(View.GONE);

			label = getString(R.string.upcoming_shows);

			fullTitle.append(" - ").append(label);
			futureTab.init(label, 0);
			mTabHost.addTab(mTabHost.newTabSpec(label).setIndicator(futureTab).setContent(intent0));
			tabCnt++;
		}
		
		if (dataModel.hasPastShows()) {
	        Intent intent1 = new Intent(context, TourList.class);
	        intent1.putExtra(IntentExtras.get("categoryId"), categoryId);
			intent1.putExtra(IntentExtras.get("title"), title);
	        
			pastTab = new TabView(this);
			pastTab.setVisibility(View.GONE);
			
			label = getString(R.string.past_shows);
			
			fullTitle.append(" - ").append(label);
			pastTab.init(label, 1);
			
			mTabHost.addTab(mTabHost.newTabSpec(label).setIndicator(pastTab).setContent(intent1));
			
			tabCnt++;
		}
		
		// tabCnt reaches 2 only when both branches ran, so both tab references are non-null here.
		if (tabCnt > 1) {
			futureTab.setVisibility(View.VISIBLE);
			pastTab.setVisibility(View.VISIBLE);
			
			mTabHost.setCurrentTab(0);
		}
		else {
			// With one tab the title names its section; with no tabs it is just the plain title.
			getSupportActionBar().setTitle(fullTitle.toString());
		}
	}
    
    @Override 
    protected void onResume() {
    	super.onResume();
    	// Guards against a layout without a media player view.
    	if (mediaPlayer != null) { mediaPlayer.reattach(); }
    }
    
    @Override 
    protected void onDestroy() {
    	super.onDestroy();
    	if (mediaPlayer != null) { mediaPlayer.cleanup(); }
    }

	@Override
	protected String getBackgroundImageUrl() {
		
		return confMan.getEventsBackgroundUrl();
	}

	@Override
	public void onDataError(Exception e) {
		// Posted so the spinner is hidden on the handler's thread rather than the data callback's
		// thread.
		handler.post(error);
	}

	public TourModel getTourDataModel() {
		
        // Null until onDataReady has run.
        return dataModel;
	}

	@Override
	public void onDataReady(Object data) {
		
		// Assigned before the post, so showsReady sees the new model.
		dataModel = (TourModel) data;
		
		handler.post(showsReady);
	}
}
