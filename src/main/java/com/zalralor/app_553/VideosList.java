/*
 * Shows a list of videos, either a playlist when a group id extra is present or a category's
 * videos sorted by the sorting extra. onCreate reads the extras, registers the activity in
 * Videos.GROUP under its sorting key, picks an adapter and calls getVideos, which asks DataAccess
 * for data with this activity as the callback. onDataReady replaces the videos list and posts
 * videosReady, which fills the adapter, hides the progress view, requests an ad and sets
 * initialized. onPause, onLowMemory and onDestroy release the adapter's bitmaps or items.
 */
package com.zalralor.app_553;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.zalralor.cache.DataAccess;
import com.zalralor.constants.AppSections;
import com.zalralor.constants.IntentExtras;
import com.zalralor.framework.AbstractAdmobListActivity;
import com.zalralor.helpers.Logger;
import com.zalralor.helpers.StringHelper;
import com.zalralor.helpers.Utils;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.models.DataRow;
import com.zalralor.models.PlaylistModel;
import com.zalralor.models.VideosModel;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Provides  layout functionality for the Videos list.
 *
 */
public class VideosList extends AbstractAdmobListActivity {

	/** The Constant TAG. */
	public static final String TAG = VideosList.class.getName();


	/** The Constant REQUEST_UNLOCK. */
	public static final int REQUEST_UNLOCK = 0;

	/** The videos. */
	private List<DataRow> videos = new ArrayList<DataRow>();
	
	/** The list adapter. */
	private VideosListAdapterAbstract listAdapter;
	
	/** The group id. */
	private String groupId;
	
	/** The is enhanced view. */
	private boolean isEnhancedView;
	
	/** The show header. */
	private boolean showHeader;


	/** The progress. */
	private RelativeLayout progress;

	/** The sorting. */
	private int sorting;

	/**
	 * Called when the activity is first created. 
	 *
	 * @param savedInstanceState the saved instance state
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);  		
		setContentView(R.layout.list_admob);

		// Without extras, sorting stays 0, groupId null and showHeader false, so a plain videos
		// list is loaded and registered under the key "0".
		if (extras != null) {
			this.sorting = extras.getInt(IntentExtras.get("sortingType"));
			groupId = extras.getString(IntentExtras.get("groupId"));
			showHeader = extras.getBoolean(IntentExtras.get("displayHeader"), false);
		}
		
		// Must follow the extras read, since the registration key comes from sorting.
		Videos.GROUP.add(String.valueOf(sorting), this);

		// Looked up before getVideos, which makes this view visible at once.
		progress = (RelativeLayout) findViewById(R.id.progress_component_large);

		super.initAdmob();
		
		Activity parent = getParent();				
		// The enhanced adapter is used only when there is no group id, so playlists always get the
		// classic adapter.
		if (parent instanceof Videos && ((Videos) parent).isEnhancedView() && Utils.isEmpty(groupId)) {
			listAdapter = new VideosListAdapterEnhanced(context, this);
			isEnhancedView = true;
			listAdapter.setListHasBackground(hasBackgroundImage());
			ListView lv = ViewBuilder.listView(getListView(), listAdapter);		
			lv.setDividerHeight(0);
		} else {
				listAdapter = new VideosListAdapter(context, this);
				listAdapter.setListHasBackground(hasBackgroundImage());		
			ViewBuilder.listView(getListView(), listAdapter);
		}
		
  		getVideos();
	}

	/**
	 * Requests the videos, or the playlist when a group id is set.
	 */
	private void getVideos() {
		progress.setVisibility(View.VISIBLE);

		if (!Utils.isEmpty(groupId)) {
			serviceUrl = confMan.getPlaylistUrl();
			DataAccess.getInstance().getData(serviceUrl, false, AppSections.PLAYLIST, this);
		} else {
			serviceUrl = confMan.getVideosUrl(categoryId);
			// Unlike the playlist request, this one passes an extra 60000 argument.
			DataAccess.getInstance().getData(serviceUrl, false, AppSections.VIDEOS, this, 60000l);	
		}		
	}

	@Override
	public boolean hasBackgroundImage() {
		Activity parent = getParent();			
		// With a header, the activity's own background URL decides; otherwise the parent Videos
		// activity decides, and any other parent gives false.
		return  showHeader ? 
				!Utils.isEmpty(getBackgroundImageUrl()) :
				parent instanceof Videos ? ((Videos) parent).hasBackgroundImage() : false;
	}

	@Override
	protected String getBackgroundImageUrl() {
		return confMan.getVideosBackgroundUrl();
	}			

	@Override
	public void onDataError(Exception e) {
		handler.post(error);
	}
	
	@Override
	protected void onPause() {		
		super.onPause();
		((Videos) getParent()).getBitmapManager().cancelAllTasks();
		// Recycles the adapter's bitmaps after the parent's pending bitmap tasks are cancelled.
		listAdapter.recycleBitmaps();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// initialized is set only by videosReady, so nothing is reposted before the first data
		// arrives.
		if (isEnhancedView && initialized) {			
			handler.post(videosReady);
		}
	}

	@Override
	protected void onDestroy() {
		// Release references to content objects 
		videos.clear();
		listAdapter.clearItems();
		// With the adapter null, a videosReady still queued on the handler does nothing, thanks to
		// the check in run.
		listAdapter = null;
		super.onDestroy();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onLowMemory()
	 */
	@Override
	public void onLowMemory() {
		Logger.logi(TAG, StringHelper.build("onLowMemory() callback for -> ", getClass().getSimpleName()));
		super.onLowMemory();
		listAdapter.recycleBitmaps();
	}
	
	/** The videos ready. */
	private Runnable videosReady = new Runnable() {
		public void run() {
			if (listAdapter != null) {
				listAdapter.setGroupId(groupId);
				listAdapter.setItems(videos);				
				progress.setVisibility(View.GONE);
				requestAd.run();
				initialized = true;
			}
		}
	};

	@Override
	public void onDataReady(Object data) {		
		// Other data types leave videos unchanged, yet videosReady is still posted and reapplies
		// the current list.
		if (data instanceof PlaylistModel)	{
			final PlaylistModel playlistModel = (PlaylistModel) data;
			videos = playlistModel.getPlaylist(groupId);
		} else if (data instanceof VideosModel) {			
			final VideosModel videosModel = (VideosModel) data;
			videos = videosModel.getVideos(this.sorting);	
		}
		handler.post(videosReady);
	}
	
	/** The error. */
	private Runnable error = new Runnable() {
		public void run() {
			// On error only the spinner is hidden; the adapter keeps whatever items it last had.
			progress.setVisibility(View.GONE);
		}
	};
}
