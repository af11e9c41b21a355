/*
 * Lists the features for the current category: onCreate starts a load from the features URL for
 * categoryId, and onDataReady or onDataError post a runnable through handler that fills the
 * adapter or shows an empty message. The empty view is built lazily the first time it is needed.
 */
package com.zalralor.app_553;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalralor.cache.DataAccess;
import com.zalralor.constants.AppSections;
import com.zalralor.framework.AbstractFragmentListActivity;
import com.zalralor.helpers.ThemeManager;
import com.zalralor.helpers.Utils;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.models.FeaturesModel;

import java.util.ArrayList;
import java.util.HashMap;

public class Features extends AbstractFragmentListActivity {

	public static final String TAG = Features.class.getName();

	private ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
	
	private RelativeLayout emptyView, progress;
	private FeaturesModel featuresModel;
	private FeaturesListAdapter listAdapter;

	/**
	 * On a failed load the progress overlay is hidden and the empty message is shown in place of
	 * the list.
	 */
	private Runnable error = new Runnable() {
		public void run() {
			progress.setVisibility(View.GONE);
			showEmptyView();
		}
	};
	
	/**
	 * The adapter is filled before progress is hidden; the empty view appears only when the loaded
	 * list has no items.
	 */
	private Runnable dataReady = new Runnable() {
		public void run() {
			listAdapter.setItems(items);
			progress.setVisibility(View.GONE);
			
			if (Utils.isEmpty(items))
				showEmptyView();
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.list_empty_view);
	    configActionBar();
	    
	    ViewBuilder.windowBackground(findViewById(R.id.content));

	    progress = (RelativeLayout) findViewById(R.id.progress_component_large);
	    
	    listAdapter = new FeaturesListAdapter(context);
		listAdapter.setListHasBackground(hasBackgroundImage());
		// Rows are drawn with no divider between them.
		ViewBuilder.listView(getListView(), listAdapter).setDividerHeight(0);

		getFeatures();
	}
	
	private void getFeatures() {
		progress.setVisibility(View.VISIBLE);
		serviceUrl = confMan.getFeaturesUrl(categoryId);
		// Results arrive later through onDataReady or onDataError, with this activity as the
		// callback.
		DataAccess.getInstance().getData(serviceUrl, true, AppSections.FEATURES, this, 60000L);
	}
	
	private void showEmptyView() {
		// Looked up and styled once on first use; later calls only make it visible again.
		if (emptyView == null) {
			emptyView = (RelativeLayout) findViewById(R.id.container);
			emptyView.setBackgroundDrawable(ThemeManager.getTransparentDrawable());
			
			TextView emptyTitle = (TextView) findViewById(R.id.title);
			emptyTitle.setText(getString(R.string.empty_content_title));
			emptyTitle.setTextColor(ThemeManager.getListTextColorInfo());
			
			TextView emptyBody = (TextView) findViewById(R.id.body);
			emptyBody.setText(getString(R.string.empty_content_body));
			emptyBody.setTextColor(ThemeManager.getListTextColorInfo());
			
			ImageView emptyIcon = (ImageView) findViewById(R.id.icon);
			emptyIcon.setImageResource(R.drawable.icon);
		}
		
		emptyView.setVisibility(View.VISIBLE);
	}

	@Override
	public void onDataError(Exception e) {
		handler.post(error);
	}
	
	@Override
	public void onDataReady(Object data) {
		featuresModel = (FeaturesModel) data;
		// items is replaced with the model's items before dataReady is posted, so the adapter
		// receives the new list.
		items.clear();
		items.addAll(featuresModel.getItems());
		handler.post(dataReady);
	}
}
