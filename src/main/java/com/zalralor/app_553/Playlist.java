/*
 * Activity that lists playlist groups and opens the videos of the one the user taps. onCreate sets
 * up the layout, background, ads, list adapter and media player, then asks DataAccess for the
 * playlist with this activity as the listener. The data callbacks hand their work to handler
 * runnables, which fill the list or just hide the progress spinner.
 */
package com.zalralor.app_553;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;

import com.zalralor.cache.DataAccess;
import com.zalralor.constants.AppSections;
import com.zalralor.constants.IntentExtras;
import com.zalralor.framework.AbstractAdmobFragmentListActivity;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.models.DataRow;
import com.zalralor.models.PlaylistModel;
import com.zalralor.views.MediaPlayerLayout;

import java.util.ArrayList;

public class Playlist extends AbstractAdmobFragmentListActivity {
	
	public static final String TAG = Playlist.class.getName();
	
	private PlaylistListAdapter listAdapter;
	private RelativeLayout progress;
	private ArrayList<DataRow> items;
	private MediaPlayerLayout mediaPlayer;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.list_admob);
		configActionBar();
		
		ViewBuilder.windowBackground(findViewById(R.id.window_container));
		super.initBackground();
		progress = (RelativeLayout) findViewById(R.id.progress_component_large);
		super.initAdmob();
		
		listAdapter = new PlaylistListAdapter(context);
		listAdapter.setListHasBackground(hasBackgroundImage());
		ViewBuilder.listView(getListView(), listAdapter, this);
		
		mediaPlayer = (MediaPlayerLayout) findViewById(R.id.media_player);

		// Runs last because the callbacks it triggers use progress and listAdapter, which must
		// already be set.
		getPlaylist();
	}
	
	private void getPlaylist() {
		progress.setVisibility(View.VISIBLE);
		// Stores the URL in the inherited serviceUrl field before the request is made.
		serviceUrl = confMan.getPlaylistUrl();
		DataAccess.getInstance().getData(serviceUrl, false, AppSections.PLAYLIST, this);
	}
	
	@Override
	protected String getBackgroundImageUrl() {
		return confMan.getVideosBackgroundUrl();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(context, Videos.class);
		
		// items is set in onDataReady, which happens before the adapter receives the rows, so list
		// positions index it directly.
		DataRow row = items.get(position);
		
		// The playlist id is passed as the group id that Videos loads.
		intent.putExtra(IntentExtras.get("groupId"), row.getValue("playlist_id"));
		intent.putExtra(IntentExtras.get("displayHeader"), true);
		intent.putExtra(IntentExtras.get("hideTabs"), true);
		intent.putExtra(IntentExtras.get("title"), row.getValue("playlist_title"));
		
		startActivity(intent);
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
		if (mediaPlayer != null) {
			mediaPlayer.cleanup();
		}
	}
	
	@Override
	public void onDataError(Exception e) {
		handler.post(error);
	}
	
	@Override
	public void onDataReady(Object data) {
		// The data for this section is expected to be a PlaylistModel; any other type throws
		// ClassCastException here.
		PlaylistModel dataModel = (PlaylistModel)data;
		items = dataModel.getPlaylistGroups();
		handler.post(playlistReady);
	}
	
	private Runnable playlistReady = new Runnable() {
		public void run() {
			listAdapter.setItems(items);
			progress.setVisibility(View.GONE);
			
			
            // The ad is requested only after the list has been filled and the spinner hidden.
            requestAd.run();
		}
	};
	
	/**
	 * On error, the spinner is hidden and the list stays empty.
	 */
	private Runnable error = new Runnable() {
		public void run() {
			progress.setVisibility(View.GONE);
		}
	};

}
