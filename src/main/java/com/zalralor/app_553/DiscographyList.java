/*
 * Lists a category's albums in a scrolling list with a media player bar and an ad. The constructor
 * stores the instance in the static GROUP under TAG, so DiscographyListAdapter can reach this
 * activity's BitmapManager from getView. onCreate sets up the views and calls getAlbums. The
 * result reaches onDataReady, which posts albumsReady; on failure, onDataError posts error, which
 * only hides progress. Pause and low memory recycle the row bitmaps. On resume, already-loaded
 * rows are posted again, and destroy releases the player and bitmap manager and clears GROUP only
 * for the last instance constructed.
 */
package com.zalralor.app_553;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;

import com.zalralor.cache.BitmapManager;
import com.zalralor.cache.DataAccess;
import com.zalralor.constants.AppSections;
import com.zalralor.constants.IntentExtras;
import com.zalralor.framework.AbstractAdmobFragmentListActivity;
import com.zalralor.helpers.Logger;
import com.zalralor.helpers.MoroActivityGroup;
import com.zalralor.helpers.StringHelper;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.models.DataRow;
import com.zalralor.models.DiscographyModel;
import com.zalralor.models.MoroMenuItem;
import com.zalralor.userActions.MoroActionListener;
import com.zalralor.views.MediaPlayerLayout;

import java.util.List;

public class DiscographyList extends AbstractAdmobFragmentListActivity {
	public static final String TAG = DiscographyList.class.getName();

	/**
	 * Static registry shared with DiscographyListAdapter, which looks this activity up by TAG.
	 */
	public static MoroActivityGroup GROUP = new MoroActivityGroup();

	//model data
	private List<DataRow> items;

	//views
	private DiscographyListAdapter listAdapter;
	private MediaPlayerLayout mediaPlayer;
	private RelativeLayout progress;

	//other
	private BitmapManager bitmapMgr;

	/**
	 * Points to the most recently constructed instance, so onDestroy can tell whether this
	 * instance is still the current one.
	 */
	private static DiscographyList registered;

	/**
	 * Registration happens in the constructor, before onCreate, so the registry entry already
	 * exists when the list first asks for rows.
	 */
	public DiscographyList() {
		GROUP.add(TAG, this);
		registered = this;
		bitmapMgr = new BitmapManager();		
	}

	//-*-*-*-*-*-*-*-*-*-*-*  INIT  -*-*-*-*-*-*-*-*-*-*-*
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		setContentView(R.layout.list_admob_media_player);

		configActionBar();
		ViewBuilder.windowBackground(findViewById(R.id.window_container));		
		super.initBackground();

		progress = (RelativeLayout) findViewById(R.id.progress_component_large);

		listAdapter = new DiscographyListAdapter(context);
		// Rows are styled according to whether a background image is shown behind the list.
		listAdapter.setListHasBackground(hasBackgroundImage());
		ViewBuilder.listView(getListView(), listAdapter, new OnDiscClickListener());

		mediaPlayer = (MediaPlayerLayout) findViewById(R.id.media_player);

		// The ad is set up here but requested only in albumsReady, after the data arrives.
		super.initAdmob();

		getAlbums();
	}

	private void getAlbums() {
		progress.setVisibility(View.VISIBLE);
		serviceUrl = confMan.getDiscographyUrl(categoryId);
		DataAccess.getInstance().getData(serviceUrl, false, AppSections.DISCOGRAPHY, this, 60000L);
	}

	@Override
	protected String getBackgroundImageUrl() {
		return confMan.getMusicBackgroundUrl();
	}

	public BitmapManager getBitmapManager() {
		return bitmapMgr;
	}




	//-*-*-*-*-*-*-*-*-*-*-*  DATA RETURNED  -*-*-*-*-*-*-*-*-*-*-*
	@Override
	public void onDataReady(Object data) {
		DiscographyModel dataModel = (DiscographyModel) data; 
		items = dataModel.getData();
		handler.post(albumsReady);
	}

	private Runnable albumsReady = new Runnable() {
		public void run() {
			listAdapter.setItems(items);
			progress.setVisibility(View.GONE);
			// Requests the ad after the list is filled; on a data error no ad is requested.
			requestAd.run();
			initialized = true;
		}
	};

	
	//-*-*-*-*-*-*-*-*-*-*-*  LIFECYCLE -*-*-*-*-*-*-*-*-*-*-*
	@Override
	protected void onResume() {
		super.onResume();
		if(mediaPlayer != null) {
			mediaPlayer.reattach();
		}
		// Re-posting albumsReady calls setItems and notifyDataSetChanged, so the rows are bound
		// again and reload the images that onPause recycled.
		if(initialized) {
			handler.post(albumsReady);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Frees the thread-loaded row bitmaps while the screen is not visible; onResume rebuilds
		// them.
		listAdapter.recycleBitmaps();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(mediaPlayer != null) {
			mediaPlayer.cleanup();
		}	
		bitmapMgr.destroy();
		// If a newer instance was constructed since this one, registered points to it, so
		// destroying the older one leaves GROUP intact.
		if(registered == this) {
			GROUP.clear();//important
			registered = null;
		}
	}
	
	@Override
	public void onLowMemory() {
		Logger.logi(TAG, StringHelper.build("onLowMemory() callback for -> ", getClass().getSimpleName()));
		super.onLowMemory();
		listAdapter.recycleBitmaps();
	}

	

	// -*-*-*-*-*-*-*-*-*-*-*-*-*-*- ACTIONS -*-*-*-*-*-*-*-*-*-*-*-*-*-*-
	private class OnDiscClickListener implements AdapterView.OnItemClickListener {
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
			Intent intent = new Intent(context, DiscographyPreview.class);
			// arg2 is the clicked row's position in items; the preview is opened by that row's
			// guid.
			intent.putExtra(IntentExtras.get("guid"), items.get(arg2).getValue("guid"));
			intent.putExtra(IntentExtras.get("title"), title);

			startActivity(intent);
		}
	}

	//-*-*-*-*-*-*-*-*-*-*-*  OPTIONS MENU: COVERFLOW TOGGLE -*-*-*-*-*-*-*-*-*-*-*
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MoroMenuItem moroMenuItem = new MoroMenuItem(getString(R.string.flow), R.drawable.ab_cover_icon, new OnToggleClickListener());
		menuHelper.addMenuOption(menu, moroMenuItem);
		return super.onCreateOptionsMenu(menu);
	}

	private class OnToggleClickListener extends MoroActionListener {
		@Override
		public void execute() {			
			Intent intent = new Intent(DiscographyList.this, Discography.class);
			intent.putExtra(IntentExtras.get("categoryId"), categoryId);
			intent.putExtra(IntentExtras.get("title"), title);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
	}

	private Runnable error = new Runnable() {
		public void run() {
			// Hides progress only; no message is shown, and initialized stays false, so onResume
			// will not re-post albumsReady.
			progress.setVisibility(View.GONE);
		}
	};

	@Override
	public void onDataError(Exception e) {
		handler.post(error);
	}
}
