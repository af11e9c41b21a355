/*
 * Lists tour dates in an expandable list, grouped by date. onCreate reads the optional dataKey and
 * criteria extras, sets up the adapter and the empty view, then getItems requests tours through
 * DataAccess with this activity as the callback. onDataReady filters the tours when both extras
 * are present, groups them and posts itemsReady, which fills the list or shows the empty view.
 * Tapping a tour opens TourPreview for it.
 */
package com.zalralor.app_553;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalralor.cache.DataAccess;
import com.zalralor.constants.AppSections;
import com.zalralor.constants.IntentExtras;
import com.zalralor.framework.AbstractFragmentExpandableListActivity;
import com.zalralor.helpers.ThemeManager;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.models.DataRow;
import com.zalralor.models.TourModel;

import java.util.List;

public class Sessions extends AbstractFragmentExpandableListActivity implements ExpandableListView.OnChildClickListener {

	public static final String TAG = Sessions.class.getName();
	
	private RelativeLayout progress;
	private RelativeLayout emptyView;
	private SessionsListAdapter listAdapter;
	private String dataKey;
	private String criteria;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.expandable_list_empty_view);
		configActionBar();
		super.initBackground();
		
		// The semi-transparent list background is applied only when the screen has a background
		// image.
		if(hasBackgroundImage())
			findViewById(android.R.id.list).setBackgroundDrawable(ThemeManager.getSemiTransparentDrawable(confMan.getListColorOdd()) );
		
		// dataKey is read under a literal key, while criteria goes through IntentExtras.get.
		dataKey = extras.getString("com.zalralor.application.dataKey");
		criteria = extras.getString(IntentExtras.get("criteria"));

		progress = (RelativeLayout) findViewById(R.id.progress_component_large);
		
		listAdapter = new SessionsListAdapter(context);
		listAdapter.setListHasBackground(hasBackgroundImage());
		ViewBuilder.expandableListView(getExpandableListView(), listAdapter, this);
		
		//Empty
		emptyView = (RelativeLayout) findViewById(R.id.container);
		// The empty view starts hidden and is shown by the error runnable or when no tour groups load.
		emptyView.setVisibility(View.GONE);
		emptyView.setBackgroundDrawable(ThemeManager.getTransparentDrawable());
		
		TextView emptyTitle = (TextView) findViewById(R.id.title);
		emptyTitle.setTextColor(ThemeManager.getListTextColorInfo());
		emptyTitle.setText( getString(R.string.no_results) );
		
		TextView emptyBody = (TextView) findViewById(R.id.body);
		emptyBody.setTextColor(ThemeManager.getListTextColorInfo());
		// The body gets the same "no results" text but is hidden right after, so only the title
		// shows.
		emptyBody.setText( getString(R.string.no_results) );
		emptyBody.setVisibility(View.GONE);
		
		findViewById(R.id.icon).setVisibility(View.GONE);		

		getItems();
	}

	private void getItems() {
		serviceUrl = confMan.getToursUrl(categoryId);		
		DataAccess.getInstance().getData(serviceUrl, false, AppSections.TOUR, this);
	}
	
	protected String getBackgroundImageUrl() {
		return confMan.getMoreBackgroundUrl();
	}	
	
	/**************************************************************
	 * 					IDataAccess 							  *
	 **************************************************************/
    
    @Override
    public void onDataError(Exception e) {
    	handler.post(error);    	
    }

    @Override    
    public void onDataReady(Object data) {
    	TourModel dataModel = (TourModel) data;
    	
		List<DataRow> tourList;
		
		// Filtering needs both extras. If either one is missing, every tour is listed.
		if(dataKey == null || criteria == null)
			tourList = dataModel.getData();
		else
			tourList = dataModel.getToursByCriteria(dataKey, criteria);
			
		// Groups come from the filtered list and must be computed first, because they become the
		// keys when the same tours are grouped by date on the next line.
		groups = dataModel.getGroups(tourList);
		items = dataModel.getToursGroupedByDate(tourList, groups);
    	
    	// The groups and items fields are set before posting, so itemsReady reads complete data.
    	handler.post(itemsReady);
    }
    
    private Runnable itemsReady = new Runnable() {
		public void run() { 
			ExpandableListView lv = getExpandableListView();
			int cnt;
			// With no groups the adapter is left unchanged and the empty view is shown.
			if(!groups.isEmpty()) {
				listAdapter.setItems(groups, items);	
				
				cnt = groups.size();
		    	for(int i = 0; i < cnt; i++) {	    		
		    		lv.expandGroup( i );
		    	}
			}
			progress.setVisibility(View.GONE);
			// The empty view is shown exactly when there are no groups.
			emptyView.setVisibility(groups.isEmpty() ? View.VISIBLE : View.GONE);
		}
	};
    
	/**
	 * The error runnable hides the spinner and shows the "no results" view. It is posted from
	 * onDataError.
	 */
	public Runnable error = new Runnable() {
		public void run() {
			progress.setVisibility(View.GONE);
			emptyView.setVisibility(View.VISIBLE);
		}
	};
	
	
	/**************************************************************
	 * 					OnChildClickListener  					  *
	 **************************************************************/
	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		
		showPreview(groupPosition, childPosition);
		// The click is always consumed.
		return true;
	}
	
	
	/**************************************************************
	 * 					Helper Methods							  *
	 **************************************************************/
	private void showPreview(int groupPosition, int childPosition) {
		DataRow row = items.get( groups.get(groupPosition) ).get(childPosition);
		
		Intent intent = new Intent(context, TourPreview.class);
		intent.putExtra(IntentExtras.get("guid"), row.getValue("guid") );
		intent.putExtra(IntentExtras.get("title"), row.getValue("city"));
		// The initiator extra carries this class's full name to TourPreview.
		intent.putExtra(IntentExtras.get("initiator"), TAG);
		
		startActivity(intent);
	}
}
