/*
 * Base list fragment that implements the data, scroll and item-click callbacks as no-ops for
 * subclasses to override. onCreate loads the shared context, the configuration and the fragment
 * arguments into fields. A background image appears only when a subclass returns a non-empty URL
 * from getBackgroundImageUrl and calls initBackground after assigning view.
 */
package com.zalralor.framework;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.actionbarsherlock.R;
import com.zalralor.events.OnDataReadyListener;
import com.zalralor.helpers.AppContext;
import com.zalralor.helpers.ConfigurationManager;
import com.zalralor.helpers.Utils;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.models.DataRow;

import java.util.List;

public abstract class AbstractListFragment extends ListFragment implements OnDataReadyListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener {
	
	protected Context context;
	protected ConfigurationManager confMan;
	/**
	 * Not set here; initBackground calls findViewById on it, so it must be assigned first.
	 */
	protected View view;
	protected Bundle extras;
	protected ImageView backgroundImageView;
	protected List<DataRow> list;
	protected RelativeLayout progress;
		
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = AppContext.get();
		confMan = ConfigurationManager.getConfig(context);
		extras = getArguments();
	}
	
	@Override public void onDataReady(Object result) {}
	@Override public void onDataError(Exception e) {}

	@Override public void onDataReady(Object result, String errorCode) {}
	@Override public void onDataError(Exception e, String message) {}

	@Override public void onDataReady(Object result, String errorMessage,
			Object extra) {}
	@Override public void onDataError(Exception e, String message,
			Object extra) {}

	@Override public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {}
	
	@Override public void onScrollStateChanged(AbsListView view, int scrollState) {}
	@Override public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}

	public boolean hasBackgroundImage() {
		return !Utils.isEmpty( getBackgroundImageUrl() );
	}
	
	protected String getBackgroundImageUrl() {
		return "";
	}
	
	/**
	 * Override to find the background ImageView under another id in the fragment's layout.
	 */
	protected int getBackgroundXmlResId() {
		return R.id.background_image;
	}
	
	/**
	 * Unlike the tab activity version, this does not check hasBackgroundImage, so the default
	 * empty URL is also handed to ViewBuilder.
	 */
	protected void initBackground() {
		backgroundImageView = (ImageView) view.findViewById( getBackgroundXmlResId() );
		ViewBuilder.backgroundImage( getBackgroundImageUrl(), backgroundImageView );
	}
}
