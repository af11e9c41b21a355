package com.zalralor.app_553;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.zalralor.cache.BitmapManager;
import com.zalralor.constants.IntentExtras;
import com.zalralor.framework.AbstractTabActivity;
import com.zalralor.helpers.AppContext;
import com.zalralor.models.ConfigModel;
import com.zalralor.views.SubTabView;

/**
 * The wall inside FanWall: two sub tabs (most recent, near me) with the same fan wall list, in the
 * bubble or the simple style that the configuration's fan wall style asks for.
 */
public class FanWallActivity extends AbstractTabActivity {

	public static final String TAG = FanWallActivity.class.getName();

	private BitmapManager bitmapMgr;

	public FanWallActivity() {
		// The list adapters look this entry up to share its bitmap manager.
		FanWall.GROUP.add(TAG, this);
		// Created with the activity, so getBitmapManager never returns null; the adapters must
		// stop using it once onDestroy has destroyed it.
		this.bitmapMgr = new BitmapManager();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_layout_simple);

		super.initSubTabHost();
		createTabs();
	}

	private void createTabs() {
		// Tab 0 is selected before the tabs are cleared and again after both are added, so the
		// host always opens on the most recent tab.
		mTabHost.setCurrentTab(0);
		mTabHost.clearAllTabs();

		// The status argument is the sub tab's index; the list reads its order only from the
		// sortingType extra.
		addSubTab(getString(R.string.recent), FanWallListAbstract.SORTING_BY_DATE, 0);
		addSubTab(getString(R.string.near_me), FanWallListAbstract.SORTING_BY_LOCATION, 1);

		mTabHost.setCurrentTab(0);
	}

	private void addSubTab(String caption, int sortingType, int status) {
		Intent intent = new Intent(context, getListClass());
		intent.putExtra(IntentExtras.get("sortingType"), sortingType);
		// The list loads the same category as this host.
		intent.putExtra(IntentExtras.get("categoryId"), categoryId);

		SubTabView tabView = new SubTabView(this);
		tabView.init(caption, status);

		mTabHost.addTab(mTabHost.newTabSpec(caption).setIndicator(tabView).setContent(intent));
	}

	/**
	 * Both bubble styles of the configuration show bubbles; any other value the simple list.
	 */
	private Class<?> getListClass() {
		// The match ignores case, and a missing style matches neither bubble value, so it falls
		// back to the simple list.
		String style = confMan.getValue(ConfigModel.K_FANWALL_STYLE);
		if (ConfigModel.FANWALL_BUBBLE_STYLE.equalsIgnoreCase(style)
				|| ConfigModel.FANWALL_BUBBLE2_STYLE.equalsIgnoreCase(style)) {
			return FanWallListBubbles.class;
		}
		return FanWallListSimple.class;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The visible list, not this host, is the current activity, so the FanWall refresh reaches it.
		Activity current = getCurrentActivity();
		if (current != null) {
			AppContext.setCurrentActivity(current);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		this.bitmapMgr.destroy();
	}

	public BitmapManager getBitmapManager() {
		return this.bitmapMgr;
	}

	@Override
	public boolean hasBackgroundImage() {
		// Only valid while this activity is tab content of FanWall; any other parent makes this
		// cast throw.
		return ((FanWall) getParent()).hasBackgroundImage();
	}
}
