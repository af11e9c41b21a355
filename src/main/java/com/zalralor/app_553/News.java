/*
 * Hosts the News section as a tab activity: it requests page 1 of the category's news through
 * DataAccess, and when the NewsModel arrives it builds up to three tabs (official, Twitter, buzz)
 * from the model's counts. Child tab activities read the shared model through getNewsDataModel and
 * the shared BitmapManager through the static GROUP, where the constructor registers this instance
 * under TAG. The data callbacks store the result and post a Runnable to handler, which then
 * updates the counts, the tabs and the progress view. The refresh menu item's listener reloads
 * whichever list activity is in front, and onDestroy releases the media player and the bitmap
 * cache and clears GROUP.
 */
package com.zalralor.app_553;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.Menu;
import android.support.v4.view.MenuItem;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.zalralor.cache.BitmapManager;
import com.zalralor.cache.DataAccess;
import com.zalralor.constants.AppSections;
import com.zalralor.constants.IntentExtras;
import com.zalralor.framework.AbstractFragmentTabActivity;
import com.zalralor.helpers.AppContext;
import com.zalralor.helpers.MoroActivityGroup;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.models.MoroMenuItem;
import com.zalralor.models.NewsModel;
import com.zalralor.userActions.MoroActionListener;
import com.zalralor.views.MediaPlayerLayout;
import com.zalralor.views.TabView;

/**
 *         TabActivity class for the News section
 */
public class News extends AbstractFragmentTabActivity {

	/**
	 * Created in onCreate or in onCreateOptionsMenu, whichever runs first, so both can rely on it
	 * being non-null afterwards.
	 */
	private OnRefreshClickListener onRefreshClickListener;
	public static final String TAG = News.class.getName();
	/**
	 * Static registry shared with the tab children: NewsList registers itself here under its news
	 * type, and its adapter looks this activity up under TAG.
	 */
	public static MoroActivityGroup GROUP = new MoroActivityGroup();
	private NewsModel newsModel;
	private RelativeLayout progress;
	/**
	 * Per-source row counts are copied from the model in newsReady. They stay 0 until data arrives
	 * and decide which tabs createTabs adds.
	 */
	private int officialCount = 0;
	private int twitterCount = 0;
	private int buzzCount = 0;
	private MediaPlayerLayout mediaPlayer;
	private BitmapManager bitmapMgr;

	/**
	 * Registration happens at construction, before onCreate, so children started later by the tab
	 * host can already find this instance in GROUP.
	 */
	public News() {
		GROUP.add(TAG, this);

		//get the bitmap manager for this group session
		this.bitmapMgr = new BitmapManager();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_layout_full);
		configActionBar();
		ViewBuilder.windowBackground(findViewById(R.id.window_container));
		super.initBackground();

		progress = (RelativeLayout) findViewById(R.id.progress_component_large);
		progress.setVisibility(View.VISIBLE);
		

		this.mediaPlayer = (MediaPlayerLayout) this.findViewById(R.id.media_player);
		if(this.onRefreshClickListener == null){
			this.onRefreshClickListener = this.new OnRefreshClickListener();
		}
		super.initTabHost();

		// The request is sent last, once the tab host exists, because the reply ends in
		// createTabs.
		getNews();
	}

	@Override
	protected String getBackgroundImageUrl(){
		return this.confMan.getNewsBackgroundUrl();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(this.mediaPlayer != null){
			// The null check covers a layout where findViewById finds no media_player view.
			this.mediaPlayer.reattach();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(this.mediaPlayer != null){
			this.mediaPlayer.cleanup();
		}
		this.bitmapMgr.destroy();
		// GROUP is static and outlives this instance, so it is cleared here along with the other
		// cleanup.
		GROUP.clear();
	}

	public BitmapManager getBitmapManager() {
		return this.bitmapMgr;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = super.onKeyDown(keyCode, event);

		//The Search key on the second tab switches back to the first tab.
		if(this.mTabHost.getCurrentTab() == 1){
			// Only this switch is reported as handled; any other key keeps the default result.
			if(keyCode == KeyEvent.KEYCODE_SEARCH){
				this.mTabHost.setCurrentTab(0);
				handled = true;
			}
		}

		return handled;
	}

	/**
	 * Entry point to News tabs
	 */
	private void getNews() {
		// get news rows in background
		this.progress.setVisibility(View.VISIBLE);

		// Always page 1 here; NewsList requests later pages itself through its own getNews.
		this.serviceUrl = confMan.getNewsUrl(1, this.categoryId);
		// Passing this as the callback makes the result arrive through onDataReady or onDataError.
		// The false goes where NewsList passes its isFresh flag.
		DataAccess.getInstance().getData(this.serviceUrl, false, AppSections.NEWS, this, 60000L);
	}

	public NewsModel getNewsDataModel(){
		return this.newsModel;
	}

	/**
	 * Checks which data is present for NewsModel and creates proper tabs. Tab hosts the NewsList class, and
	 * has to pass it proper extras.
	 */
	private void createTabs() {
		// make sure we display at first tab
		this.mTabHost.setCurrentTab(0);
		// Existing tabs are removed before rebuilding, so a second data delivery does not
		// duplicate them.
		this.mTabHost.clearAllTabs();
		Intent intent = null;
		
		//Build the News Tab
		if (this.officialCount > 0) {
			intent = new Intent(this.context, NewsList.class);
			intent.putExtra(IntentExtras.get("newsType"), "official");
			intent.putExtra(IntentExtras.get("categoryId"), this.categoryId);
			intent.putExtra(IntentExtras.get("title"), this.title);
			
			TabView tabView = new TabView(this);
			// An indicator starts hidden and is shown only when another tab exists. For example,
			// official 5, twitter 0, buzz 0 adds the official tab but keeps its indicator GONE.
			tabView.setVisibility(View.GONE);
			
			String officialStr = getString(R.string.official);
			
			tabView.init(officialStr, 0);
			
			this.mTabHost.addTab(this.mTabHost.newTabSpec(officialStr).setIndicator(tabView).setContent(intent));
			
			if(this.twitterCount > 0 || this.buzzCount > 0){
				tabView.setVisibility(View.VISIBLE);
			}
		}

		//Build the Twitter Tab
		if (this.twitterCount > 0) {
			intent = new Intent(this.context, Twitter.class);
			intent.putExtra(IntentExtras.get("categoryId"), this.categoryId);
			intent.putExtra(IntentExtras.get("title"), this.title);
			
			TabView tabView = new TabView(this);
			tabView.setVisibility(View.GONE);
			
			String twitterStr = getString(R.string.twitter);
			
			tabView.init(twitterStr, 1);
			
			this.mTabHost.addTab(this.mTabHost.newTabSpec(twitterStr).setIndicator(tabView).setContent(intent));
			
			// The Twitter indicator also shows when the model reports replies, even if it is the
			// only tab.
			if(this.officialCount > 0 || this.buzzCount > 0 || this.newsModel.getTwitterReplyCount() > 0){
				tabView.setVisibility(View.VISIBLE);
			}
		}

		//Build the Buzzfeed Tab
		if (this.buzzCount > 0) {
			intent = new Intent(this.context,NewsList.class);
			intent.putExtra(IntentExtras.get("newsType"), "buzz");
			intent.putExtra(IntentExtras.get("categoryId"), this.categoryId);
			intent.putExtra(IntentExtras.get("title"), this.title);
			
			TabView tabView = new TabView(this);
			tabView.setVisibility(View.GONE);
			
			String buzzStr = getString(R.string.buzz);
			tabView.init(buzzStr, 1);
			
			this.mTabHost.addTab(this.mTabHost.newTabSpec(buzzStr).setIndicator(tabView).setContent(intent));
			
			if(this.officialCount > 0 || this.twitterCount > 0){
				tabView.setVisibility(View.VISIBLE);
			}
		}

		// Reselects the first tab once all tabs are added, then hides the full-screen progress.
		this.mTabHost.setCurrentTab(0);
		this.progress.setVisibility(View.GONE);
	}

	@Override
	public void onDataError(Exception e) {
		handler.post(this.error);
	}

	@Override
	public void onDataReady(Object data) {
		// Only the field is set here; all view work is deferred to handler through newsReady.
		this.newsModel = (NewsModel) data;
		handler.post(this.newsReady);
	}

	private Runnable newsReady = new Runnable() {
		public void run() {
			// update and create tabs
			if (News.this.newsModel != null) {
				// A null model leaves the previous counts in place.
				News.this.officialCount = News.this.newsModel.getOfficialCount();
				News.this.twitterCount = News.this.newsModel.getTwitterCount();
				News.this.buzzCount = News.this.newsModel.getBuzzCount();
			}
			// If every count is zero, no tabs are created and only the progress view is hidden.
			if (News.this.officialCount != 0 || News.this.twitterCount != 0 || News.this.buzzCount != 0) {
				createTabs();
			}
			else {
				News.this.progress.setVisibility(View.GONE);
			}
		}
	};

	private Runnable error = new Runnable() {
		public void run() { 
			News.this.progress.setVisibility(View.GONE);
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if(this.onRefreshClickListener == null){
			this.onRefreshClickListener = this.new OnRefreshClickListener();
		}
		MoroMenuItem refresh = new MoroMenuItem(getString(R.string.refresh), R.drawable.ab_refresh_icon, this.onRefreshClickListener);
		menuHelper.addMenuOption(menu, refresh);
		// The listener needs the real menu item to swap its action view. Until this runs,
		// updateProgress does nothing.
		this.onRefreshClickListener.setMenuItem(refresh.getMenuItem());
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Updates the refresh menuItem with a progress circle.
	 * @param enable true to show progress circle, false to hide it.
	 */
	public void updateActionBarProgress(boolean enable){
		// Called by the NewsList children to show or hide the spinner on the refresh item.
		this.onRefreshClickListener.updateProgress(enable);
	}

	/**
	 * Listener for the user refreshing the List Data
	 */
	private class OnRefreshClickListener extends MoroActionListener{
		private LinearLayout progressView;
		private MenuItem menuItem;

		public void setMenuItem(MenuItem menuItem){
			this.menuItem = menuItem;
			LayoutInflater inflater = LayoutInflater.from(News.this.context);
			// A new progress view is inflated on each call, replacing the previous one.
			this.progressView = (LinearLayout) inflater.inflate(R.layout.progress_action_bar, null);
		}

		public void updateProgress(boolean isLoading){
			if(this.menuItem != null){
				if (isLoading){
					this.menuItem.setActionView(this.progressView);
				}
				else{
					// Clearing the action view puts back the plain menu item.
					this.menuItem.setActionView(null);
				}
			}
		}

		@Override
		public void execute(){
			// The spinner is shown first; a list hides it again through progressVisibility(false)
			// when its reply or error arrives.
			updateProgress(true);

			String newsListName = NewsList.class.getSimpleName();
			String twitterListName = TwitterList.class.getSimpleName();
			Activity current = AppContext.currentActivity();

			if(current != null){
				// Matching is by simple class name, ignoring case. Only a NewsList or TwitterList
				// in front is reloaded, and only when it has no request in flight. getNews(true,
				// true) resets that list to page 1 with fresh data.
				String currentActivity = current.getLocalClassName();
				if(currentActivity.equalsIgnoreCase(newsListName)){
					if(!((NewsList) current).isResuming()){
						((NewsList) current).getNews(true, true);
					}
				}
				else if(currentActivity.equalsIgnoreCase(twitterListName)){
					if(!((TwitterList) current).isResuming()){
						((TwitterList) current).getNews(true, true);
					}
				}
			}
		}
	}
}
