/*
 * Shows recent activity in two tabs, "official" and "users". Each tab is a RecentActivityList told
 * which kind it shows by a "type" intent extra. onCreate dismisses the notification posted under
 * TAG.hashCode() and asks DataAccess for the feed, passing this activity as the listener.
 * onDataReady keeps the model for the tabs to read through getRecentActivtyDataModel, marks the
 * screen initialized and posts activitiesReady. On the first load that builds the tabs. On a
 * refresh it keeps the selected tab and tells the current list to refresh. Errors only end the
 * progress display. The large spinner appears only before the first data arrives, and later loads
 * use only the action-bar progress. Refresh is allowed only after initialization.
 */
package com.zalralor.app_553;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.Menu;
import android.support.v4.view.MenuItem;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;

import com.zalralor.cache.BitmapManager;
import com.zalralor.cache.DataAccess;
import com.zalralor.constants.AppSections;
import com.zalralor.constants.IntentExtras;
import com.zalralor.framework.AbstractFragmentTabActivity;
import com.zalralor.helpers.MoroActivityGroup;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.models.MoroMenuItem;
import com.zalralor.models.RecentActivityModel;
import com.zalralor.userActions.MoroActionListener;
import com.zalralor.views.MediaPlayerLayout;
import com.zalralor.views.TabView;

public class RecentActivity extends AbstractFragmentTabActivity
{

	public static final String TAG = RecentActivity.class.getName();
	/**
	 * GROUP is static, so all instances share it. Each constructor registers in it under TAG, and
	 * onDestroy clears the whole group.
	 */
	public static MoroActivityGroup GROUP = new MoroActivityGroup();

	private RelativeLayout progress;
	private MediaPlayerLayout mediaPlayer;

	private BitmapManager bitmapMgr;
	private RecentActivityModel activityDataModel;

	/**
	 * This is the tab index that createTabs selects after adding the tabs. It starts at 0 and is
	 * updated on refresh.
	 */
	private int currentTab = 0;
	/**
	 * This tells activitiesReady whether data came from a refresh or the first load. Both the
	 * ready and error paths reset it to false.
	 */
	private boolean forRefresh;
	private OnRefreshClickListener onRefreshClickListener;
	
	/**
	 * This becomes true after the first data arrives. It hides the large spinner on later loads
	 * and lets the refresh action run.
	 */
	private boolean initialized;
	
	private NotificationManager noteMan;

	public RecentActivity()
	{
		bitmapMgr = new BitmapManager();
		GROUP.add(TAG, this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_layout_full);
		configActionBar(getString(R.string.recent_activity));
		
		ViewBuilder.windowBackground(findViewById(R.id.window_container));
		
		super.initBackground();

		progress = (RelativeLayout) findViewById(R.id.progress_component_large);

		noteMan = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Opening this screen dismisses any notification posted under the id TAG.hashCode().
		noteMan.cancel(TAG.hashCode());

		// The listener must exist before getRecentActivity runs, because progressVisibility calls
		// updateProgress on it. onCreateOptionsMenu may come later, and without this the first
		// call would fail with a NullPointerException.
		if (onRefreshClickListener == null)
		{
			onRefreshClickListener = new OnRefreshClickListener();
		}

		getRecentActivity();
	}

	private void getRecentActivity()
	{
		progressVisibility(true);
		this.serviceUrl = confMan.getRecentActivityUrl();
		// This activity is the listener, so the result comes back through onDataReady or
		// onDataError.
		DataAccess.getInstance().getData(serviceUrl, true, AppSections.RECENT_ACTIVITY, this, 60000);
	}

	private void createTabs()
	{
		super.initTabHost();
		mTabHost.setCurrentTab(0);
		mTabHost.clearAllTabs();
		
		Intent intent = new Intent(context, RecentActivityList.class);
		// The "type" extra tells each RecentActivityList which feed it shows: "official" here and
		// "users" for the second tab.
		intent.putExtra(IntentExtras.get("type"), "official");
		String caption = getString(R.string.official);
		TabView tabView = new TabView(this);
		tabView.init(caption, 0);
		// The caption serves as both the tab's tag and the text on its TabView.
		TabHost.TabSpec tabSpec = mTabHost.newTabSpec(caption).setIndicator(tabView);
		mTabHost.addTab(tabSpec.setContent(intent));
		
		intent = new Intent(context, RecentActivityList.class);
		intent.putExtra(IntentExtras.get("type"), "users");
		tabView = new TabView(this);
		caption = getString(R.string.user);
		tabView.init(caption, 1);
		tabSpec = mTabHost.newTabSpec(caption).setIndicator(tabView);
		mTabHost.addTab(tabSpec.setContent(intent));
		
		mTabHost.setCurrentTab(currentTab);
	}
	
	/**
	 * The large spinner shows only when loading is enabled and no data has arrived yet. For
	 * example, a refresh after the first load passes true, but initialized is true, so only the
	 * action-bar progress appears.
	 */
	private void progressVisibility(boolean isEnabled){
		updateActionBarProgress(isEnabled);
		if(!initialized && isEnabled){
			progress.setVisibility(View.VISIBLE);
		}else {
			progress.setVisibility(View.GONE);
		}
	}

	@Override
	public String getBackgroundImageUrl()
	{
		return confMan.getMoreBackgroundUrl();
	}

	@Override
	public void onDataError(Exception e)
	{
		// Both callbacks post their work to handler and do not touch views directly.
		handler.post(error);
	}

	@Override
	public void onDataReady(Object data)
	{
		// The model is stored before the post, so the tabs that activitiesReady builds can read it
		// through getRecentActivtyDataModel.
		activityDataModel = (RecentActivityModel) data;
		initialized = true;
		handler.post(activitiesReady);
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		if (mediaPlayer != null)
		{
			mediaPlayer.reattach();
		}

	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		if (mediaPlayer != null)
		{
			mediaPlayer.cleanup();
		}

		bitmapMgr.destroy();
		GROUP.clear();
	}

	public BitmapManager getBitmapManager()
	{
		return bitmapMgr;
	}

	public RecentActivityModel getRecentActivtyDataModel()
	{
		return activityDataModel;
	}

	private Runnable activitiesReady = new Runnable()
	{
		@Override
		public void run()
		{
			if (forRefresh)
			{
				// On a refresh the selected tab is remembered and the current tab's activity is
				// refreshed in place, so the tabs are not rebuilt.
				currentTab = mTabHost.getCurrentTab();
				RecentActivityList activity = (RecentActivityList) getCurrentActivity();
				activity.refresh();
			} else
			{
				createTabs();
			}
			// Progress ends and forRefresh resets on both branches, so the next load is treated
			// correctly.
			progressVisibility(false);
			forRefresh = false;
		}
	};

	private Runnable error = new Runnable()
	{
		@Override
		public void run()
		{
			progressVisibility(false);
			forRefresh = false;
		}
	};

	private void updateActionBarProgress(boolean isEnabled)
	{
		// This updates both progress indicators from the same flag: the refresh menu item's action
		// view and the window's indeterminate progress.
		onRefreshClickListener.updateProgress(isEnabled);
		// Passes the value that isEnabled holds.
		setProgressBarIndeterminateVisibility(isEnabled);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MoroMenuItem moroMenuItem = new MoroMenuItem(getString(R.string.info), R.drawable.ab_info_icon, new OnInfoClickListener());
		menuHelper.addMenuOption(menu, moroMenuItem);

		// The same guard as in onCreate covers a menu that is created before onCreate has made the
		// listener.
		if (onRefreshClickListener == null)
		{
			onRefreshClickListener = new OnRefreshClickListener();
		}
		moroMenuItem = new MoroMenuItem(getString(R.string.refresh), R.drawable.ab_refresh_icon, onRefreshClickListener);
		menuHelper.addMenuOption(menu, moroMenuItem);

		// Linking the menu item also inflates the progress view that updateProgress swaps in while
		// loading.
		onRefreshClickListener.setMenuItem(moroMenuItem.getMenuItem());

		return super.onCreateOptionsMenu(menu);
	}

	private class OnInfoClickListener extends MoroActionListener
	{
		@Override
		public void execute()
		{
			Intent intent = new Intent(RecentActivity.this, RecentActivityHelp.class);
			startActivity(intent);
		}
	}

	private class OnRefreshClickListener extends MoroActionListener
	{
		private MenuItem menuItem;
		private LinearLayout progressView;

		public void setMenuItem(MenuItem menuItem)
		{
			this.menuItem = menuItem;
			progressView = (LinearLayout) LayoutInflater.from(RecentActivity.this.context).inflate(R.layout.progress_action_bar, null);
		}

		public void updateProgress(boolean isEnabled)
		{
			// Until setMenuItem runs there is no menu item, so progress updates before the menu
			// exists do nothing.
			if (menuItem != null)
			{
				if (isEnabled)
				{
					menuItem.setActionView(progressView);
				} else
				{
					menuItem.setActionView(null);
				}
			}
		}

		@Override
		public void execute()
		{
			// Taps before the first load has finished are ignored, so only one initial request
			// runs and the tabs are built once.
			if (initialized)
			{
				updateProgress(true);
				forRefresh = true;
				getRecentActivity();
			}
		}
	}
}
