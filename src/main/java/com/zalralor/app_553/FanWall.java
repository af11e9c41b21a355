package com.zalralor.app_553;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.Menu;
import android.support.v4.view.MenuItem;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.zalralor.constants.IntentExtras;
import com.zalralor.framework.AbstractFragmentTabActivity;
import com.zalralor.helpers.AppContext;
import com.zalralor.helpers.MoroActivityGroup;
import com.zalralor.helpers.PreferenceManager;
import com.zalralor.helpers.StringHelper;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.models.MoroMenuItem;
import com.zalralor.userActions.MoroActionListener;
import com.zalralor.userActions.OnCommentClickListener;
import com.zalralor.userActions.OnShareClickListener;
import com.zalralor.userActions.OnUserActionCommentPost;
import com.zalralor.views.MediaPlayerLayout;
import com.zalralor.views.TabView;

/**
 * TabActivity class for the Fan Wall section. Its single, hidden tab is a FanWallActivity, which
 * holds the fan wall lists.
 */
public class FanWall extends AbstractFragmentTabActivity implements OnUserActionCommentPost {

	public static final String TAG = FanWall.class.getName();
	/**
	 * Static, so it is shared by every FanWall.
	 */
	public static MoroActivityGroup GROUP = new MoroActivityGroup();

	private OnRefreshClickListener onRefreshClickListener;
	private OnCommentClickListener commentClickListener;
	private OnShareClickListener shareClickListener;
	private MediaPlayerLayout mediaPlayer;
	private PreferenceManager prefMan;

	/**
	 * Registered at construction, before onCreate runs.
	 */
	public FanWall() {
		// The fan wall lists look the newest FanWall up under this tag.
		GROUP.add(TAG, this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_layout_full);
		configActionBar();
		ViewBuilder.windowBackground(findViewById(R.id.window_container));
		super.initBackground();

		this.mediaPlayer = (MediaPlayerLayout) this.findViewById(R.id.media_player);
		// The lists show their own progress.
		findViewById(R.id.progress_component_large).setVisibility(View.GONE);
		// Needed before the menu exists, since the lists report their progress from the start.
		this.onRefreshClickListener = this.new OnRefreshClickListener();
		// Used to share each comment once it is posted.
		this.shareClickListener = new OnShareClickListener(confMan.getBandId(), null);
		this.prefMan = new PreferenceManager();

		// mTabHost must exist before createTabs uses it.
		super.initTabHost();
		createTabs(false);
	}

	/**
	 * The wall is the only tab, so its indicator stays hidden. Passing true relaunches the wall,
	 * which loads the comments again.
	 */
	private void createTabs(boolean reload) {
		// Cleared and rebuilt on each call, so the wall is always the only tab.
		this.mTabHost.setCurrentTab(0);
		this.mTabHost.clearAllTabs();

		Intent intent = new Intent(this.context, FanWallActivity.class);
		if (reload) {
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}
		intent.putExtra(IntentExtras.get("categoryId"), this.categoryId);
		intent.putExtra(IntentExtras.get("title"), this.title);

		TabView tabView = new TabView(this);
		String caption = getString(R.string.wall);
		tabView.init(caption, 0);
		this.mTabHost.addTab(this.mTabHost.newTabSpec(caption).setIndicator(tabView).setContent(intent));
		// With only one tab, the indicator is hidden.
		tabView.setVisibility(View.GONE);

		// Selects the wall after it is added so it is shown.
		this.mTabHost.setCurrentTab(0);
	}

	@Override
	protected String getBackgroundImageUrl() {
		return this.confMan.getFanwallBackgroundUrl();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (this.mediaPlayer != null) {
			this.mediaPlayer.reattach();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (this.mediaPlayer != null) {
			this.mediaPlayer.cleanup();
		}
		// GROUP is static, so this drops every entry, not only this instance.
		GROUP.clear();
	}

	/**
	 * Listener that posts a new fan wall comment; built on first use.
	 */
	public OnCommentClickListener getOnCommentClickListener() {
		if (this.commentClickListener == null) {
			this.commentClickListener = new OnCommentClickListener(this.confMan.getBandId(), "0", "fanwall", this);
		}
		return this.commentClickListener;
	}

	@Override
	public void onCommentPostedSuccessfully(String commentBody) {
		// The posted comment is shared before the wall reloads to show it.
		this.shareClickListener.execute("comment", commentBody);
		createTabs(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MoroMenuItem comment = new MoroMenuItem(getString(R.string.comment), R.drawable.ab_comment_icon, getOnCommentClickListener());
		menuHelper.addMenuOption(menu, comment);

		MoroMenuItem refresh = new MoroMenuItem(getString(R.string.refresh), R.drawable.ab_refresh_icon, this.onRefreshClickListener);
		menuHelper.addMenuOption(menu, refresh);
		// Until the menu exists, menuItem is null and updateProgress does nothing.
		this.onRefreshClickListener.setMenuItem(refresh.getMenuItem());
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Updates the refresh menuItem with a progress circle.
	 * @param enable true to show progress circle, false to hide it.
	 */
	public void updateActionBarProgress(boolean enable) {
		this.onRefreshClickListener.updateProgress(enable);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		AppContext.setCurrentActivity(this);
		OnCommentClickListener listener = getOnCommentClickListener();

		switch (requestCode) {
			case 117: // photo taken with the camera
				Uri capturedImageURI = listener.getCapturedImageURI();
				if (resultCode == RESULT_OK && capturedImageURI != null) {
					listener.setUploadPictureUri(StringHelper.getRealPathFromURI(capturedImageURI, this));
				}
				// The listener runs whether or not a picture was obtained.
				listener.execute();
				break;
			case 118: // photo picked from the gallery
				if (resultCode == RESULT_OK && data != null && data.getData() != null) {
					listener.setUploadPictureUri(StringHelper.getRealPathFromURI(data.getData(), this));
				}
				listener.execute();
				break;
			case 207: // continue posting once the user is logged in
				// Without a login, nothing runs.
				if (this.prefMan.isLoggedIn()) {
					listener.execute();
				}
				break;
		}
	}

	/**
	 * Listener for the user refreshing the fan wall list in front.
	 */
	private class OnRefreshClickListener extends MoroActionListener {
		private LinearLayout progressView;
		private MenuItem menuItem;

		public void setMenuItem(MenuItem menuItem) {
			this.menuItem = menuItem;
			LayoutInflater inflater = LayoutInflater.from(FanWall.this.context);
			// Inflated again each time the menu is built.
			this.progressView = (LinearLayout) inflater.inflate(R.layout.progress_action_bar, null);
		}

		public void updateProgress(boolean isLoading) {
			if (this.menuItem != null) {
				// A null action view brings back the plain refresh icon.
				this.menuItem.setActionView(isLoading ? this.progressView : null);
			}
		}

		@Override
		public void execute() {
			// The list shows its own progress while it reloads.
			Activity current = AppContext.currentActivity();
			if (current instanceof FanWallListAbstract) {
				((FanWallListAbstract) current).getComments(true);
			}
		}
	}
}
