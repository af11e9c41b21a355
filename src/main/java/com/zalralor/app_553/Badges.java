/*
 * Shows one user's badges as a list. onCreate takes the user id from the intent extras, keeping
 * "0" when none is given. It then sets up the action bar, background and adapter and asks
 * DataAccess for the badge data, passing itself as the callback. onDataReady or onDataError stores
 * the result and posts a Runnable to the handler. That Runnable updates the adapter and hides the
 * progress view. The media player is reattached on each resume and cleaned up on destroy.
 */
package com.zalralor.app_553;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.zalralor.cache.DataAccess;
import com.zalralor.constants.AppSections;
import com.zalralor.constants.IntentExtras;
import com.zalralor.framework.AbstractFragmentListActivity;
import com.zalralor.helpers.Utils;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.models.BadgesModel;
import com.zalralor.views.MediaPlayerLayout;

import java.util.ArrayList;
import java.util.HashMap;

public class Badges extends AbstractFragmentListActivity {
	
	public static final String TAG = Badges.class.getName();
	private BadgesListAdapter listAdapter;
	/**
	 * Default id passed to getBadgesUrl when the intent carries no non-empty userId extra.
	 */
	private String userId = "0";
	/**
	 * Written in onDataReady and read later by badgesReady, so the posted Runnable picks up the
	 * list just stored.
	 */
	private ArrayList<HashMap<String, Object>> badges;
	
	private RelativeLayout progress;
	private MediaPlayerLayout mediaPlayer;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list);
		if (extras != null && !Utils.isEmpty(extras.getString(IntentExtras.get("userId")))){
			userId =  extras.getString(IntentExtras.get("userId"));
		}
		
		// title is an inherited field; the badges string is used only when it is empty.
		title = Utils.isEmpty(title)? getString(R.string.badges) : title;
		configActionBar(title);		
		ViewBuilder.windowBackground(findViewById(R.id.window_container));
		super.initBackground();
		
		progress = (RelativeLayout) findViewById(R.id.progress_component_large);
		mediaPlayer = (MediaPlayerLayout) findViewById(R.id.media_player);
		
		listAdapter = new BadgesListAdapter(context);
		listAdapter.setListHasBackground(hasBackgroundImage());
		ViewBuilder.listView(getListView(), listAdapter);
		
		getBadges();
	}

	@Override
	protected String getBackgroundImageUrl() {
		return confMan.getTopuserBackgroundUrl();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (mediaPlayer != null)
			mediaPlayer.reattach();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mediaPlayer != null)
			mediaPlayer.cleanup();
	}

	private void getBadges(){
		// Made visible before the request; badgesReady and error both hide it, so each callback
		// path must post one of them.
		progress.setVisibility(View.VISIBLE);
		serviceUrl = confMan.getBadgesUrl(userId);
		// The activity itself is the callback that receives onDataReady or onDataError.
		DataAccess.getInstance().getData(serviceUrl, false, AppSections.BADGES, this);
	}
	
	@Override
	public void onDataError(Exception e) {
		// Only hides the progress view; the adapter keeps whatever items it already had.
		handler.post(error);
	}
	
	@Override
	public void onDataReady(Object data) {
		// The cast expects the BADGES section to deliver a BadgesModel; any other type throws
		// ClassCastException here.
		BadgesModel dataModel = (BadgesModel)data;
		badges = dataModel.getAllBadges();
		// The list is changed from the posted Runnable rather than inside this callback.
		handler.post(badgesReady);
	}
	
	private Runnable badgesReady = new Runnable() {
		public void run() {
			listAdapter.setItems(badges);
			progress.setVisibility(View.GONE);
		}
	};
	
	private Runnable error = new Runnable() {
		public void run() {
			progress.setVisibility(View.GONE);
		};
	};
	

}
