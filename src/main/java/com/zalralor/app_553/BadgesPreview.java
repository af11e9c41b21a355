/*
 * Shows the detail of one badge. onCreate reads the badge id from the guid extra, sets up the view
 * and a BadgesPreviewListAdapter, then requests BADGES_PREVIEW data with itself as callback.
 * onDataReady stores the detail map and posts badgeReady, which hands the map to the adapter and
 * hides the progress view. onDataError posts a Runnable that only hides the progress view. The
 * media player is reattached on resume and cleaned up on destroy.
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
import com.zalralor.models.BadgesPreviewModel;
import com.zalralor.views.MediaPlayerLayout;

import java.util.HashMap;

public class BadgesPreview extends AbstractFragmentListActivity {
	
	public static final String TAG = BadgesPreview.class.getName();
	private BadgesPreviewListAdapter listAdapter;

	/**
	 * Set from the guid extra, which BadgesListAdapter.showPreview fills with the badge_id.
	 */
	private String badgeId;
	/**
	 * Handed from onDataReady to badgeReady through the handler post.
	 */
	private HashMap<String, Object> badge;	
	private RelativeLayout progress;
	private MediaPlayerLayout mediaPlayer;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list);
		configActionBar();		
		ViewBuilder.windowBackground(findViewById(R.id.window_container));
		super.initBackground();
		
		// Reads the guid extra straight from extras; showPreview puts it there before launching.
		badgeId = extras.getString(IntentExtras.get("guid"));
		
		// The badges string is used only when the inherited title is empty.
		if (Utils.isEmpty(title))
			title = getString(R.string.badges);
		
		progress = (RelativeLayout) findViewById(R.id.progress_component_large);
		mediaPlayer = (MediaPlayerLayout) findViewById(R.id.media_player);
		
		listAdapter = new BadgesPreviewListAdapter(context);
		listAdapter.setListHasBackground(hasBackgroundImage());
		ViewBuilder.listView(getListView(), listAdapter);
		
		getBadgesDetail();
	}
	
	private void getBadgesDetail(){
		// Stays visible until badgeReady or error runs.
		progress.setVisibility(View.VISIBLE);
		serviceUrl = confMan.getBadgesPreviewUrl(badgeId);
		DataAccess.getInstance().getData(serviceUrl, false, AppSections.BADGES_PREVIEW, this);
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

	@Override
	public void onDataError(Exception e) {
		// The adapter never gets a badge, so its getCount stays 0 and the list stays empty.
		handler.post(error);
	}
	
	@Override
	public void onDataReady(Object data) {
		// The cast expects BADGES_PREVIEW to deliver a BadgesPreviewModel; any other type throws
		// ClassCastException.
		BadgesPreviewModel dataModel = (BadgesPreviewModel)data;
		badge = dataModel.getBadgeDetail();
		handler.post(badgeReady);
	}
	
	private Runnable badgeReady = new Runnable() {
		public void run() {
			// setBadge also pulls out the friends list and notifies the list to redraw.
			listAdapter.setBadge(badge);
			progress.setVisibility(View.GONE);
		}
	};
	
	private Runnable error = new Runnable() {
		public void run() {
			progress.setVisibility(View.GONE);
		};
	};

}
