/*
 * Shows one tab of recent activity inside a RecentActivity parent: the data model and the
 * background flag both come from the parent via getParent(). Loading posts activitiesReady to the
 * handler, which fills the adapter with the "users" or "official" list depending on the type extra
 * and then marks initialized. refresh() sets forRefresh so that the next fill recycles the old
 * bitmaps first; onPause and onLowMemory also recycle them.
 */
package com.zalralor.app_553;

import android.os.Bundle;

import com.zalralor.constants.IntentExtras;
import com.zalralor.framework.AbstractListActivity;
import com.zalralor.helpers.Logger;
import com.zalralor.helpers.StringHelper;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.models.RecentActivityModel;

public class RecentActivityList extends AbstractListActivity {
	public static final String TAG = RecentActivityList.class.getName();
	
	private RecentActivityListAdapter listAdapter;
	private RecentActivityModel activityDataModel;
	private String type;
	/**
	 * Set only by refresh() and cleared at the end of each fill, so only a refresh recycles
	 * bitmaps before repopulating.
	 */
	private boolean forRefresh;

	@Override 
	public void onCreate(Bundle savedInstanceState){
	   super.onCreate(savedInstanceState); 
	   
	   setContentView(R.layout.list_simple);
	   
	   type = extras.getString(IntentExtras.get("type"));
	   listAdapter = new RecentActivityListAdapter(context);
	   listAdapter.setListHasBackground(hasBackgroundImage());
	   
	   ViewBuilder.listView(getListView(), listAdapter);
	   
	   getRecentActivity();
	   
	}
	
	@Override
	public boolean hasBackgroundImage(){
		// Delegates to the parent so the list background matches the containing RecentActivity.
		RecentActivity parent = (RecentActivity)getParent();
		return parent.hasBackgroundImage();
	}
	
	private void getRecentActivity(){
		RecentActivity parent = (RecentActivity)getParent();
		activityDataModel = parent.getRecentActivtyDataModel();
		// Posting defers setItems to the handler's next turn instead of filling the list inside
		// this call.
		handler.post(activitiesReady);
	}
	
	public void refresh(){
		forRefresh = true;
		getRecentActivity();
	}
	
	protected void onPause(){
		super.onPause();
		listAdapter.recycleBitmaps();
	}
	
	protected void onResume(){
		super.onResume();
		// Refills from the parent's current model only after the first fill has run, so onCreate
		// and onResume do not both trigger the initial load.
		if(initialized){
			getRecentActivity();
		}
	}
	
	private Runnable activitiesReady = new Runnable(){
        public void run(){
        	if(forRefresh){
        		listAdapter.recycleBitmaps();
        	}
        	
        	// Any type other than "users", including a null type when the extra is missing, shows
        	// the official list.
        	if("users".equals(type)){
        		listAdapter.setItems(activityDataModel.getRecentActivity("users"));
        	}
        	else{
        		listAdapter.setItems(activityDataModel.getRecentActivity("official"));
        	}
        	
        	initialized = true;
        	forRefresh = false;
        }
    };                
    
    public void onLowMemory () {
    	Logger.logi(TAG, StringHelper.build("onLowMemory() callback for -> ", getClass().getSimpleName()));
    	super.onLowMemory();
    	listAdapter.recycleBitmaps();
    }
}
