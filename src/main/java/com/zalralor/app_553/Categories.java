/*
 * Lists the categories of one section, with a "browse" header row and a flipper of featured images
 * above the list. onCreate derives the section name and controller from tabType, builds the list,
 * then getCategories requests data from DataAccess with this activity as the listener. onDataReady
 * fills categories and featured and posts initFlipper and categoriesReady to the handler;
 * onDataError posts error. Tapping a row or a featured image either opens a nested Categories
 * screen or launches the category through OnLauncherClickListener. Every featured image view is
 * kept in images so it can be recycled on configuration change and on destroy.
 */
package com.zalralor.app_553;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.zalralor.cache.DataAccess;
import com.zalralor.constants.AppSections;
import com.zalralor.constants.IntentExtras;
import com.zalralor.events.IImageListener;
import com.zalralor.events.ImageEvent;
import com.zalralor.framework.AbstractFragmentListActivity;
import com.zalralor.helpers.Logger;
import com.zalralor.helpers.StringHelper;
import com.zalralor.helpers.Utils;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.launcher.OnLauncherClickListener;
import com.zalralor.models.CategoriesModel;
import com.zalralor.models.DataRow;
import com.zalralor.models.MoroMenuItem;
import com.zalralor.userActions.MoroActionListener;
import com.zalralor.views.HeaderTextView;
import com.zalralor.views.MediaPlayerLayout;
import com.zalralor.views.MoroToast;
import com.zalralor.views.ThreadedImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Categories extends AbstractFragmentListActivity {
	public static final String TAG = Categories.class.getName();
	private ViewFlipper flipper;
	private RelativeLayout progress;
	private MediaPlayerLayout mediaPlayer;
	private CategoriesListAdapter listAdapter;
	/**
	 * Refilled by onDataReady and read by the runnables posted to the handler.
	 */
	private List<DataRow> categories = new ArrayList<DataRow>();
	private List<DataRow> featured = new ArrayList<DataRow>();
	private String tabType;
	private String activity;
	private String controller;
	/**
	 * Every ThreadedImageView created by initFlipper, kept so recycleImages can release them.
	 */
	private List<ThreadedImageView> images = new ArrayList<ThreadedImageView>(); 
	private LinearLayout browseByLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.categories);
		this.tabType = extras.getString(IntentExtras.get("tabType"));
		// categoryId is inherited; "0" is used when no category id was passed in.
		if (Utils.isEmpty(categoryId)) {
			categoryId = "0";
		}
		
		if (!Utils.isEmpty(tabType)) {
			// The part at index 1 of tabType, split on "_", selects the controller from the
			// section-to-controller map. Both stay null when tabType is empty.
			activity = StringHelper.getSplitStringPart(tabType, "_", 1);
			controller = confMan.getSectionToControllerMap().get(activity);
		}
		configActionBar();
		ViewBuilder.windowBackground(findViewById(R.id.window_container));
		super.initBackground();
		progress = (RelativeLayout) findViewById(R.id.progress_component_large);
		flipper = (ViewFlipper) findViewById(R.id.categories_flipper);
		flipper.setInAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_in));
		flipper.setOutAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_out));
		flipper.setFlipInterval(5 * 1000); // 5 seconds
		// Flipping is not automatic; it starts only after the first featured image reports a load
		// event in initFlipper.
		flipper.setAutoStart(false);
		
		HeaderTextView tv = new HeaderTextView(this, getString(R.string.label_categories_browse));
		browseByLayout = new LinearLayout(this);
		browseByLayout.setOrientation(LinearLayout.VERTICAL);
		browseByLayout.addView(tv);

		listAdapter = new CategoriesListAdapter(context);
		listAdapter.setListHasBackground(hasBackgroundImage());
		
		// The header occupies list position 0, which onItemClick skips and subtracts.
		ListView lv = ViewBuilder.listViewWithHeader(getListView(), listAdapter, browseByLayout, true);
		lv.setOnItemClickListener(new OnCategoryClickListener());
		mediaPlayer = (MediaPlayerLayout) findViewById(R.id.media_player);		
		getCategories();
	}
	
	private void getCategories() {
		progress.setVisibility(View.VISIBLE);
		serviceUrl = confMan.getCategoriesUrl(controller);
		// This activity is passed as the listener, so the result arrives through onDataReady or
		// onDataError.
		DataAccess.getInstance().getData(serviceUrl, false, AppSections.CATEGORIES, this);
	}
	
	@Override
	protected String getBackgroundImageUrl() {
		return confMan.getCategoriesBackgroundUrl();
	}
	
	@Override
	protected void handleConfigurationChange() {
		// Only after the list has been shown once and there are featured images: old images are
		// released and the flipper is rebuilt at the height for the new orientation.
		if (initialized && !featured.isEmpty()) {
			recycleImages();
			handler.post(initFlipper);
		}
	}
	
	private Runnable initFlipper = new Runnable() {
		
		@Override
		public void run() {
			Logger.logd(TAG, "init flipper");
			ThreadedImageView v;
			int idx = 0;
			flipper.removeAllViews();
			for (DataRow row : featured) {
				v = new ThreadedImageView(Categories.this);
				v.setScaleType(ScaleType.CENTER_CROP);
				// The flipper's own height is set to match each image. The cast assumes the
				// flipper sits in a RelativeLayout.
				int height = Utils.getPreferredAvatarHeight();
				v.initFillHorizontal(null, null, height);
				
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) flipper.getLayoutParams();
				lp.height = height;
				images.add(v);
				v.setImageUrl(row.getValue("featured_image"));
				v.setOnClickListener(new OnCategoryClickListener(row));
				flipper.addView(v);
				
				// Only the first image gets a listener. When it reports, one image is shown with
				// showNext and several start automatic flipping; only then does the flipper become
				// visible.
				if (idx++ == 0) {
					v.setImageListener(new IImageListener() {
						
						@Override
						public void handleEvent(ImageEvent e) {
							if (featured.size() == 1) {
								flipper.showNext();
							}
							else {
								flipper.startFlipping();
							}
							flipper.setVisibility(View.VISIBLE);							
						}
					});
				}
					
			}
	
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mediaPlayer!=null) {
			mediaPlayer.cleanup();
		}
		recycleImages();
	}
	
	private void recycleImages() {
		flipper.removeAllViews();
		// recycle(true) is called on each tracked image, then the list is cleared, and System.gc()
		// is requested afterwards.
		for (ThreadedImageView img : images) {
			img.recycle(true);
		}
		images.clear();
		System.gc();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (mediaPlayer!=null) {
			// The player is reattached on each resume; it is cleaned up in onDestroy.
			mediaPlayer.reattach();
		}
	}	
	
	@Override
	public void onDataError(Exception e) {
		handler.post(error);			
	}
	
	@Override
	public void onDataReady(Object data) {
		CategoriesModel dataModel = (CategoriesModel) data;
		categories.clear();
		boolean showAll = true;
		
		// no "all" category when in-app purchases are configured
		if (!Utils.isEmpty(confMan.getInAppPurchase())) {
			showAll = false;
		}
		// categoryId selects the children to list, and showAll controls whether the "all" entry is
		// included.
		categories.addAll(dataModel.getCategories(categoryId, showAll));
		featured.clear();
		featured.addAll(dataModel.getFeatured(categoryId));
		// Rows with an empty featured_image are first collected and then removed, because removing
		// them while iterating featured would throw ConcurrentModificationException.
		List<DataRow> noImages = new ArrayList<DataRow>();
		for (DataRow item : featured) {
			if (Utils.isEmpty(item.getValue("featured_image"))) {
				noImages.add(item);
			}
		}
		
		featured.removeAll(noImages);
		// The flipper is built only if some featured rows remain. categoriesReady is posted either
		// way, after initFlipper in queue order.
		if (!featured.isEmpty()) {
			handler.post(initFlipper);
		}
		handler.post(categoriesReady);
	}

	private Runnable categoriesReady = new Runnable() {
		
		@Override
		public void run() {
			listAdapter.setItems(Collections.<DataRow>emptyList());
			listAdapter.setItems(categories);
			progress.setVisibility(View.GONE);
			// Marks the screen as populated, which handleConfigurationChange requires before it
			// rebuilds the flipper.
			initialized = true;
		}
	};

	private Runnable error = new Runnable() {
		
		@Override
		public void run() {
			// On failure only the spinner is hidden, and the list stays empty.
			progress.setVisibility(View.GONE);
		}
	};

	/**
	 * Serves two roles: list rows use the no-arg constructor and pick the row at click time, while
	 * featured images pass their row to the constructor.
	 */
	private class OnCategoryClickListener implements AdapterView.OnItemClickListener, OnClickListener {
		private DataRow row;
		
		public OnCategoryClickListener() {
			// for list view click
		}
		
		public OnCategoryClickListener(DataRow r) {
			row = r;
		}
		
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
			// The header at position 0 is ignored. For example, position 3 maps to categories
			// index 2.
			if (position != 0) {
				--position; // position 0 is the header
				row = categories.get(position);
				execute();
			}
		}

		private void execute() {
			String sTitle = row.getValue("name");
			String sUrl = row.getValue("url");		
			
			// open a nested category list only when there is more than one child,
			// otherwise launch the category directly
			if (row.getInt("children") > 1) {				
				Intent intent = new Intent(context, Categories.class);
				intent.putExtra(IntentExtras.get("tabType"), tabType);
				intent.putExtra(IntentExtras.get("title"), sTitle);
				intent.putExtra(IntentExtras.get("categoryId"), row.getValue("id"));
				startActivity(intent);						
			}
			else {
				try {
					// Any exception from building or running the launcher is shown as a link_dead
					// toast.
					OnLauncherClickListener listener = new OnLauncherClickListener(context, controller, sTitle, sUrl, row.getValue("id"));
					listener.execute();
				}
				catch (Exception e) {
					MoroToast.makeText(R.string.link_dead, Toast.LENGTH_SHORT);
				}
			}	
		}

		@Override
		public void onClick(View v) {
			execute();
			
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The item is labelled with the info string and the search icon, and it opens search.
		MoroMenuItem moroMenuItem = new MoroMenuItem(getString(R.string.info), R.drawable.ab_search_icon, new OnSearchClickListener());
		menuHelper.addMenuOption(menu, moroMenuItem);

		return super.onCreateOptionsMenu(menu);
	}	

	private class OnSearchClickListener extends MoroActionListener {
		@Override
		public void execute() {
			// Search is started only when the network is up; otherwise a not_available_offline
			// toast is shown.
			if (Utils.isNetworkUp()) {
				Categories.this.onSearchRequested();
			}
			else {
				MoroToast.makeText(R.string.not_available_offline, Toast.LENGTH_SHORT);
			}
		}
	}	
	
	
}
