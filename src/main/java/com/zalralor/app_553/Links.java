/*
 * Lists the links of one category. onCreate sets up the layout, ad support and adapter, then
 * requests the category's links with this activity as the callback. onDataReady replaces the held
 * rows. A single link is opened at once and the screen closes. Otherwise linksReady fills the
 * list, hides the spinner and requests an ad. Tapping a row opens its link through
 * LaunchActionHelper. An embedded media player view is reattached on resume and cleaned up on
 * destroy.
 */
package com.zalralor.app_553;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;

import com.zalralor.cache.DataAccess;
import com.zalralor.constants.AppSections;
import com.zalralor.framework.AbstractAdmobFragmentListActivity;
import com.zalralor.helpers.LaunchActionHelper;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.models.DataRow;
import com.zalralor.models.LinksModel;
import com.zalralor.views.MediaPlayerLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * The Class Links.
 */
public class Links extends AbstractAdmobFragmentListActivity {
	
	/** The Constant TAG. */
	public static final String TAG = Links.class.getName();

	/** The items. */
	private List<DataRow> items = new ArrayList<DataRow>();
	
	/** The list adapter. */
	private LinksListAdapter listAdapter;
	
	/** The media player. */
	private MediaPlayerLayout mediaPlayer;
	
	/** The progress. */
	private RelativeLayout progress;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_admob);
		configActionBar();
		ViewBuilder.windowBackground(findViewById(R.id.window_container));
		super.initBackground();
		progress = (RelativeLayout)findViewById(R.id.progress_component_large);
		mediaPlayer = (MediaPlayerLayout) findViewById(R.id.media_player);
		
		super.initAdmob();
		listAdapter = new LinksListAdapter(context);
		ViewBuilder.listView(getListView(), listAdapter, this);
		// Rows read this flag when they are first built, so it is set before any data arrives.
		listAdapter.setListHasBackground(hasBackgroundImage());
				
		getLinks();
		
	}
	
	/**
	 * Requests the links.
	 */
	private void getLinks() {
		progress.setVisibility(View.VISIBLE);
		serviceUrl = confMan.getLinksUrl(categoryId);		
		DataAccess.getInstance().getData(serviceUrl, false, AppSections.LINKS, this);
	}
	
	/**
	 * The links ready.
	 */
	private Runnable linksReady = new Runnable() {	
		@Override
		public void run() {
			// setItems copies the rows into the adapter's own list. Later changes to items do not
			// show until the next call.
			listAdapter.setItems(items);
			
			progress.setVisibility(View.GONE);
			// An ad is requested only after a successful load. The error path only hides the
			// spinner.
			requestAd.run();
		}
	};
	
	/** The error. */
	private Runnable error = new Runnable() {	
		@Override
		public void run() {
			progress.setVisibility(View.GONE);
		}
	};
	
	/**
	 * On data error.
	 */
	@Override
	public void onDataError(Exception e) {
		handler.post(error);
	}
	
	/**
	 * On data ready.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void onDataReady(Object data) {
		LinksModel dataModel = (LinksModel) data;
		items.clear();
		items.addAll(dataModel.getData());
		// With exactly one link, it is opened and the activity finishes without showing the list.
		// Zero links still go through linksReady and show an empty list.
		if (items.size() == 1) {
			viewLink(0);
			finish();
		} else			
			handler.post(linksReady);
	}
	
	/**
	 * On item click.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		viewLink(position);
	}
	
	/**
	 * View link.
	 *
	 * @param position the position
	 */
	private void viewLink(int position) {
		// The position indexes items, which holds the same rows in the same order as the adapter.
		DataRow row = items.get(position);
		String linkUrl = row.getValue("link");
		String linkTitle = row.getValue("title");
		new LaunchActionHelper(this, linkUrl, AppSections.LINKS, linkTitle);
	}
	
	/**
	 * Gets the background image url.
	 *
	 * @return the background image url
	 */
	@Override
	protected String getBackgroundImageUrl() {
		return confMan.getMoreBackgroundUrl();
	}
	
	/**
	 * On resume.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Both lifecycle hooks check for null because the player view may be absent from the
		// layout.
		if (mediaPlayer != null)
			mediaPlayer.reattach();
	}
	
	/**
	 * On destroy.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mediaPlayer != null)
			mediaPlayer.cleanup();
	}
	
}
