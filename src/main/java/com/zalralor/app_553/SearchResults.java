/*
 * Runs a search and shows the results as an expandable list grouped by category. A query comes
 * from an ACTION_SEARCH intent, both at creation and when a new search intent reaches the running
 * activity. getSearchResults shows the spinner and builds a SearchModel from the search URL on a
 * worker thread. It stores the groups and the rows for each group in the inherited fields, then
 * posts resultsReady, or posts error if the result is empty or anything throws. Tapping a result
 * looks up the row's controller in ConfigurationManager's map and starts the matching activity by
 * class name.
 */
package com.zalralor.app_553;

import java.util.Hashtable;
import java.util.List;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;

import com.zalralor.constants.IntentExtras;
import com.zalralor.factory.ThreadFactory;
import com.zalralor.framework.AbstractFragmentExpandableListActivity;
import com.zalralor.helpers.ConfigurationManager;
import com.zalralor.helpers.Logger;
import com.zalralor.helpers.StringHelper;
import com.zalralor.helpers.Utils;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.models.DataRow;
import com.zalralor.models.SearchModel;
import com.zalralor.views.MoroToast;

public class SearchResults extends AbstractFragmentExpandableListActivity implements ExpandableListView.OnChildClickListener {
	
	public static final String TAG = SearchResults.class.getName();
	
	private String query;
	private RelativeLayout progress;
	private SearchResultsListAdapter listAdapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.expandable_list_empty_view);
		
		configActionBar(getString(R.string.search));
		ViewBuilder.windowBackground(findViewById(R.id.window_container));
		super.initBackground();

		Intent intent = getIntent();
		// For any other action, query stays null and the search below still runs with it.
		if(Intent.ACTION_SEARCH.equals(intent.getAction())) { 
			query = intent.getStringExtra("query");
		}
		
		progress = (RelativeLayout) findViewById(R.id.progress_component_large);
		
		// The empty-view container stays hidden here; a missing result is reported with a toast in
		// the error runnable instead.
		findViewById(R.id.container).setVisibility(View.GONE);

		listAdapter = new SearchResultsListAdapter(context);
		listAdapter.setListHasBackground(hasBackgroundImage());
		ViewBuilder.expandableListView(getExpandableListView(), listAdapter, this);
		
		getSearchResults();
		
	}
	
	
	/**
	 * Catch the intent with the search request.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if( Intent.ACTION_SEARCH.equals( intent.getAction() ) ) {
			query = intent.getStringExtra("query");
			getSearchResults();
		}
	}

	
	private void getSearchResults() {
		serviceUrl = confMan.getSearchUrl(query, null);
		progress.setVisibility(View.VISIBLE);
		
		ThreadFactory.
			newThread(new Runnable() {				
				public void run() {
					
					try {
						// Building the model and reading its groups happen on the worker thread,
						// and any exception from them is caught below.
						SearchModel dataModel = new SearchModel(serviceUrl, context);	
						
						List<String> resultGroups = dataModel.getGroups();
						Hashtable<String, List<DataRow>> resultItems = dataModel.getChildren(resultGroups);
						// An empty result posts error and returns without touching groups and
						// items, so a list already on screen keeps its earlier results.
						if(Utils.isEmpty(resultItems)) {
							handler.post(error);
							return;
						}
						// These inherited fields are written on the worker thread and read by
						// resultsReady only after the post below.
						groups = resultGroups;
						items = resultItems;
						
						handler.post(resultsReady);
					}
					catch (Exception e) {
						handler.post(error);					
					}									
				}
			}, StringHelper.build(TAG, "->", "getSearchResults()")).start();
	}


	@Override
	protected String getBackgroundImageUrl() {
		return confMan.getMoreBackgroundUrl();
	}
	
	private Runnable resultsReady = new Runnable() {
		public void run() {
			
			if(!Utils.isEmpty(items)) {
				
				ExpandableListView lv = getExpandableListView();				
				listAdapter.setItems(groups, items);
				progress.setVisibility(View.GONE);	
				
				// Every group is expanded. With three groups, for example, expandGroup runs for 0,
				// 1 and 2.
				int cnt = groups.size();	
		    	for(int i = 0; i < cnt; i++) {	    		
		    		lv.expandGroup( i );
		    	}
			}
			else {
				MoroToast.makeText(R.string.no_search_results, 0);	
			}
			// The spinner is hidden in both branches, including when no results are shown.
			progress.setVisibility(View.GONE);
		}
	};	
	
	private Runnable error = new Runnable() {
		public void run() {
			progress.setVisibility(View.GONE);
			MoroToast.makeText(R.string.no_search_results, 0);
		}
	};
	
	
	
	/**************************************************************
	* 					OnChildClickListener  					  *
	**************************************************************/
	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		
		// The group name at groupPosition is the key into the items Hashtable, and childPosition
		// picks the row within that group.
		DataRow row = items.get(groups.get(groupPosition)).get(childPosition);		
		
		String contentGUID = row.getValue("guid"); 
		String dataType = row.getValue("type");		
		String controller = row.getValue("controller");

		// A row with no controller, or one the map doesn't know, starts nothing, yet the method
		// still returns true and consumes the click.
		if( !Utils.isEmpty( controller ) && 
				ConfigurationManager.detailControllersToActivities.containsKey(controller) ) {

			String activityName = ConfigurationManager.detailControllersToActivities.get( controller );
			if(activityName != null) {
				try {
					
					// The class name is the app package, a dot, and the mapped name. For example,
					// "com.zalralor.app_553" and "Sessions" give "com.zalralor.app_553.Sessions".
					// If no such class exists, Class.forName throws, and the catch below logs it
					// and returns false.
					String className = StringHelper.build(context.getPackageName(), ".", activityName);
					Class<?> c = Class.forName( className );		

					Intent intent = new Intent(context, c);
					// The guid is sent under both the "guid" and "id" keys, together with the
					// type. Without a guid, the activity starts with no extras.
					if(!Utils.isEmpty( contentGUID ) ) {
						intent.putExtra(IntentExtras.get("guid"), contentGUID);
						intent.putExtra(IntentExtras.get("id"), contentGUID);
						intent.putExtra(IntentExtras.get("itemType"), dataType);	
					}				

					startActivity(intent);
				} 
				catch (Exception e) {
					Logger.loge(TAG, "Error starting activity from Search Results: " + e.toString());
					return false;
				} 				
			}
		}
 		
		return true;
	}
}
