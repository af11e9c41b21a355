package com.zalralor.app_553;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.zalralor.constants.IntentExtras;
import com.zalralor.framework.AbstractTabActivity;
import com.zalralor.helpers.AppContext;
import com.zalralor.models.NewsModel;
import com.zalralor.views.SubTabView;

/**
 * Twitter tab of the News section. It hosts one TwitterList per sub tab (all tweets, mentions) and
 * hands the lists the News data, background and action bar progress of its News parent.
 */
public class Twitter extends AbstractTabActivity {

	public static final String TAG = Twitter.class.getName();

	private News news;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_layout_simple);

		// Twitter only lives as tab content of News.
		news = (News) getParent();

		// Needs news set first, because createTabs reads the News data.
		super.initSubTabHost();
		createTabs();
	}

	/**
	 * One sub tab with every tweet, plus a mentions sub tab when the news have replies. The sub tab
	 * strip is only shown when there is more than one sub tab.
	 */
	private void createTabs() {
		mTabHost.setCurrentTab(0);
		mTabHost.clearAllTabs();

		NewsModel newsModel = getNewsDataModel();
		// Missing News data counts as no mentions, which leaves only the all tweets tab.
		boolean hasMentions = newsModel != null && newsModel.getTwitterReplyCount() > 0;

		// A null sub type means every tweet; the mentions tab passes the reply type.
		addSubTab(getString(R.string.all_tweets), null, 0);
		if (hasMentions) {
			addSubTab(getString(R.string.mentions), NewsModel.TYPE_REPLY_VALUE, 1);
		}

		// With only one sub tab there is nothing to switch to, so the strip is hidden.
		mTabHost.getTabWidget().setVisibility(hasMentions ? View.VISIBLE : View.GONE);
		mTabHost.setCurrentTab(0);
	}

	private void addSubTab(String caption, String newsSubType, int status) {
		Intent intent = new Intent(context, TwitterList.class);
		intent.putExtra(IntentExtras.get("newsType"), NewsModel.TYPE_TWITTER);
		intent.putExtra(IntentExtras.get("newsSubType"), newsSubType);
		// The lists load the same category as this host.
		intent.putExtra(IntentExtras.get("categoryId"), categoryId);

		SubTabView tabView = new SubTabView(this);
		tabView.init(caption, status);

		mTabHost.addTab(mTabHost.newTabSpec(caption).setIndicator(tabView).setContent(intent));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The visible list, not this host, is the current activity, so the News refresh reaches it.
		Activity current = getCurrentActivity();
		if (current != null) {
			AppContext.setCurrentActivity(current);
		}
	}

	public NewsModel getNewsDataModel() {
		// Only valid after onCreate has set news; an earlier call throws.
		return news.getNewsDataModel();
	}

	public void updateActionBarProgress(boolean enable) {
		news.updateActionBarProgress(enable);
	}

	@Override
	public boolean hasBackgroundImage() {
		return news.hasBackgroundImage();
	}
}
