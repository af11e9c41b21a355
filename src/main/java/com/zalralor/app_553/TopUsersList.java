/*
 * Shows one filtered list of top users per TopUsers tab. It registers in TopUsers.GROUP under its
 * filter, shows a progress spinner, and asks DataAccess for that filter's URL with itself as the
 * callback. onDataReady keeps the rows and posts dataReady. dataReady fills the adapter, hides the
 * progress spinner, requests an ad and sets initialized. Because onPause recycles the adapter's
 * bitmaps, onResume posts dataReady again once initialized.
 */
package com.zalralor.app_553;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.zalralor.cache.DataAccess;
import com.zalralor.constants.AppSections;
import com.zalralor.constants.IntentExtras;
import com.zalralor.framework.AbstractAdmobListActivity;
import com.zalralor.helpers.Logger;
import com.zalralor.helpers.StringHelper;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.models.DataRow;
import com.zalralor.models.TopUsersModel;

import java.util.List;

public class TopUsersList extends AbstractAdmobListActivity {
	
	public static final String TAG = TopUsersList.class.getName();
	
	private RelativeLayout progress;
	private TopUsersListAdapter listAdapter;
	private List<DataRow> items;
	
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_admob);
        
        // Uses the same extra key that TopUsers.createTab writes, so each tab is registered under
        // its own filter.
        TopUsers.GROUP.add(extras.getString(IntentExtras.get("filter")), this);
        
        progress = (RelativeLayout) findViewById(R.id.progress_component_large);
        listAdapter = new TopUsersListAdapter(context);
        (listAdapter).setListHasBackground(
        		hasBackgroundImage());
        
        ViewBuilder.listView(getListView(), listAdapter);
        super.initAdmob();
        
        getTopUsers();
    }
	
	/**
	 * The filter picks the service URL; this activity is the callback that receives onDataReady or
	 * onDataError.
	 */
	public void getTopUsers() {
		progress.setVisibility(View.VISIBLE);
		serviceUrl = confMan.getTopUsersUrl(extras.getString(IntentExtras.get("filter")));
		DataAccess.getInstance().getData(
				serviceUrl, false, AppSections.TOP_USERS, this);
	}
	
	public boolean hasBackgroundImage() {
		// Relies on running as a tab inside TopUsers; any other parent would fail the cast.
		TopUsers parent = (TopUsers)getParent();
		return parent.hasBackgroundImage();
	}
	
	protected void onPause() {
		super.onPause();
		
		// Bitmaps are freed while paused, and onResume gives the items back to the adapter.
		listAdapter.recycleBitmaps();
	}
	
	protected void onResume() {
		super.onResume();				
		
		// initialized becomes true only after the first dataReady, so nothing is posted before
		// data has arrived.
		if (initialized)
			handler.post(dataReady);
	}
	
	public void onLowMemory() {
        Logger.logi(TAG, StringHelper.build(
        		"onLowMemory() callback for -> ", getClass().getSimpleName()));
        super.onLowMemory();
        
        listAdapter.recycleBitmaps();
    }
	
	/**
	 * Posted through the handler, so the adapter and view updates run on the thread that handler
	 * serves.
	 */
	private Runnable dataReady = new Runnable() {
		
		@Override
		public void run() {
			listAdapter.setItems(items);
			progress.setVisibility(View.GONE);
			requestAd.run();
			initialized = true;
		}
	};
	
	/**
	 * On error only the progress indicator is hidden; the list stays as it was and no retry is
	 * made.
	 */
	private Runnable error = new Runnable() {
		
		@Override
		public void run() {
			progress.setVisibility(View.GONE);
		}
	};	
	
	public void onDataError(Exception e) {
		handler.post(error);
	}
	
	public void onDataReady(Object data) {
		TopUsersModel dataModel = (TopUsersModel)data;
		// Kept in a field so that later onResume calls can post the same rows again.
		items = dataModel.getData();
		handler.post(dataReady);
	}
}
