/*
 * Shows the items of one menu section. The section guid from the intent selects the service URL,
 * and DataAccess loads it with this activity as callback. The resulting MenusSectionModel is
 * handed to a MenusSectionListAdapter. The callbacks only store data and post a Runnable to
 * handler, which fills the list and hides the spinner.
 */
package com.zalralor.app_553;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.zalralor.cache.DataAccess;
import com.zalralor.constants.AppSections;
import com.zalralor.constants.IntentExtras;
import com.zalralor.framework.AbstractFragmentListActivity;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.models.MenusSectionModel;

public class MenusSection extends AbstractFragmentListActivity {
	public static final String TAG = MenusSection.class.getName();
	
	private RelativeLayout progress;
	private String sectionId;
	private MenusSectionListAdapter sectionListAdapter;
	private MenusSectionModel itemDataModel;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list);
        
        configActionBar();
        ViewBuilder.windowBackground(findViewById(R.id.window_container));
        super.initBackground();
        
		sectionId = extras.getString(IntentExtras.get("guid"));
		progress = (RelativeLayout) findViewById(R.id.progress_component_large);
        
		sectionListAdapter = new MenusSectionListAdapter(context);
        // The adapter is told whether the list has a background image before it is attached, so
        // rows use that setting from the start.
        sectionListAdapter.setListHasBackground(hasBackgroundImage());
		
		ViewBuilder.listView(getListView(), sectionListAdapter);
		
		getSectionItems();
    }
    
	private void getSectionItems() {
		// The spinner stays visible until either itemsReady or error runs.
		progress.setVisibility(View.VISIBLE);
		serviceUrl = confMan.getMenusUrl("section", sectionId);
		DataAccess.getInstance().getData(serviceUrl, false, AppSections.MENUS_SECTION, this);
	}
	
	@Override
	protected String getBackgroundImageUrl() {
		return confMan.getMenusBackgroundUrl();
	}
	
	@Override
	public void onDataError(Exception e) {
		handler.post(error);
	}
	
	@Override
	public void onDataReady(Object data) {
		// Stored in a field because itemsReady reads it later, when the handler runs it.
		itemDataModel = (MenusSectionModel) data;
		handler.post(itemsReady);
	}
	
	private Runnable itemsReady = new Runnable() {
		@Override
		public void run() {
			sectionListAdapter.setItems(itemDataModel);
			progress.setVisibility(View.GONE);
		}
	};
	
	private Runnable error = new Runnable() {
		@Override
        public void run() {
			progress.setVisibility(View.GONE);
		}
	};
}
