/*
 * Shows a menu item's detail screen. It fetches the item by the intent's guid, shows a header
 * image, and builds an Info tab hosting MenusItemInfo with the item row and a Comments tab hosting
 * CommentsExtension. onDataReady and onDataError only store the result and post a Runnable to
 * handler, which updates the views and hides the spinner. The options menu offers comment, share,
 * favorite and like actions keyed by the same guid. shareClickListener is shared by the tabs, the
 * menu and the result callbacks.
 */
package com.zalralor.app_553;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v4.view.Menu;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.zalralor.cache.DataAccess;
import com.zalralor.constants.AppSections;
import com.zalralor.constants.IntentExtras;
import com.zalralor.framework.AbstractFragmentTabActivity;
import com.zalralor.helpers.AppContext;
import com.zalralor.helpers.LikeActionHelper;
import com.zalralor.helpers.PreferenceManager;
import com.zalralor.helpers.ShareActionHelper;
import com.zalralor.helpers.StringHelper;
import com.zalralor.helpers.ThemeManager;
import com.zalralor.helpers.Utils;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.models.DataRow;
import com.zalralor.models.MenusItemDataModel;
import com.zalralor.models.MoroMenuItem;
import com.zalralor.userActions.OnCommentClickListener;
import com.zalralor.userActions.OnFavoriteClickListener;
import com.zalralor.userActions.OnLikeClickListener;
import com.zalralor.userActions.OnShareClickListener;
import com.zalralor.userActions.OnUserActionCommentPost;
import com.zalralor.userActions.OnUserActionLiked;
import com.zalralor.views.TabView;
import com.zalralor.views.ThreadedImageView;

public class MenusItemPreview extends AbstractFragmentTabActivity implements OnUserActionCommentPost, OnUserActionLiked {
	public static final String TAG = MenusItemPreview.class.getName();
	private PreferenceManager prefMan;
	private String title;
	private MenusItemDataModel dataModel;
	private String itemId;
	private RelativeLayout progress;
	private DataRow item;
	
	/**
	 * shareClickListener is created in onCreate or onCreateOptionsMenu, whichever finds it null
	 * first. commentClickListener is recreated on every options-menu build, and onActivityResult
	 * creates it if it is still null.
	 */
	private OnCommentClickListener commentClickListener;
	private OnShareClickListener shareClickListener;
	

	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.tabbed_detail_view);
        
        configActionBar();

        ViewBuilder.windowBackground(findViewById(R.id.window_container));
        super.initTabHost();
        
        progress = (RelativeLayout) findViewById(R.id.progress_component_large);
		itemId = extras.getString(IntentExtras.get("guid"));
		
    	// Created before the fetch so that itemReady can configure it once data arrives.
    	if (shareClickListener == null) {
    		shareClickListener = new OnShareClickListener(itemId);
    	}
		
        getItem();
	}
	
	private void getItem() {
		progress.setVisibility(View.VISIBLE);
		// The item-detail URL is built from itemId. This activity is passed as the callback that
		// receives onDataReady or onDataError.
		serviceUrl = confMan.getMenusUrl("itemDetail", itemId);
		DataAccess.getInstance().getData(serviceUrl, false, AppSections.MENUS_ITEM_PREVIEW, this);
	}
	
	@Override
	public void onDataError(Exception e) {
		// On failure only the spinner is hidden; no tabs are built.
		handler.post(error);
	}
	
	@Override
	public void onDataReady(Object data) {
		// Stores the item before posting itemReady, which reads it and passes it into the Info
		// tab.
		dataModel = (MenusItemDataModel) data;
		item = dataModel.getItem();
		handler.post(itemReady);
	}
	
	private Runnable error = new Runnable() {
		@Override
        public void run() {
			progress.setVisibility(View.GONE);
		}
	};
	
	private Runnable itemReady = new Runnable() {
		@Override
		public void run() {
			title = item.getValue("name");
						
			ThreadedImageView headerImg = (ThreadedImageView) findViewById(R.id.header_image);
			LinearLayout imageContainer = (LinearLayout) findViewById(R.id.header_container);
			headerImg.init(null, null, null, 150);
			
			String imageUrl = item.getValue("fullsize");
			// The header container keeps its layout-defined visibility unless the row has a
			// non-empty fullsize URL.
			if (!Utils.isEmpty(imageUrl)) {
				headerImg.setImageUrl(imageUrl);
				imageContainer.setVisibility(View.VISIBLE);
			}
						
			// Tabs are built only once data is present, because the Info tab carries the item row.
			createTabs(false);
			
			// Only from here on does the share listener hold the item, its title and the e-mail
			// body.
			shareClickListener.setAddContact(true);
			shareClickListener.setAdditionalItem(item);
			shareClickListener.setItemTitle(title);
			shareClickListener.setMessageBody(ShareActionHelper.makeShareEmailBody(title));
			
			progress.setVisibility(View.GONE);
		}
	};
	
	private void createTabs(boolean reloadComments) {
		// Switches to the first tab before removing all tabs, and again after adding both, so the
		// Info tab is the one shown.
		mTabHost.setCurrentTab(0);
		mTabHost.clearAllTabs();
		
		Intent infoIntent = new Intent(context, MenusItemInfo.class);
		// When the tabs are rebuilt after a posted comment, FLAG_ACTIVITY_CLEAR_TOP is set on both
		// tab intents.
		if (reloadComments)
			infoIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		infoIntent.putExtra(IntentExtras.get("dataRowObjects"), item);
		
		TabView tabView = new TabView(this);
        String caption = this.getString(R.string.info);
		tabView.init(caption, 0);
		mTabHost.addTab(mTabHost.newTabSpec(caption).setIndicator(tabView).setContent(infoIntent));
		
		Intent commentsIntent = new Intent(context, CommentsExtension.class);
		if (reloadComments)
			commentsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// CommentsExtension reports back through this receiver. Only result code 120 with a
		// non-empty comment body forwards the comment to the share listener. Because the handler
		// is null, onReceiveResult runs on the thread that sends the result.
		commentsIntent.putExtra(IntentExtras.get("resultReceiver"), new ResultReceiver(null) {
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				String commentBody = resultData.getString(IntentExtras.get("commentBody"));
				if (!Utils.isEmpty(commentBody) && 120 == resultCode) {
					shareClickListener.execute("comment", commentBody);
				}
			}
		});
		commentsIntent.putExtra(IntentExtras.get("comment_type"), "menus");
		commentsIntent.putExtra(IntentExtras.get("guid"), itemId);
		
		TabView commentsTabView = new TabView(this);
        caption = this.getString(R.string.comments);
		commentsTabView.init(caption, 1);
		
		mTabHost.addTab(mTabHost.newTabSpec(caption).setIndicator(commentsTabView).setContent(commentsIntent));
		
		mTabHost.setCurrentTab(0);
	}
	
	@Override
	public void onCommentPostedSuccessfully(String commentBody) {
		// Rebuilds both tabs with reloadComments set so the Comments tab is recreated, then
		// reports the comment through the share listener.
		createTabs(true);
		shareClickListener.execute("comment", commentBody);
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		prefMan = new PreferenceManager();
		// itemId is read again from the extras so that every listener below is keyed by the
		// intent's guid.
		itemId = extras.getString(IntentExtras.get("guid"));
		final String controller = "MenusDetailViewController";
		menu.clear();
		
		commentClickListener = new OnCommentClickListener(itemId, "0", "menus", this);
		MoroMenuItem commentItem = new MoroMenuItem(getString(R.string.comment), R.drawable.ab_comment_icon, commentClickListener);
		menuHelper.addMenuOption(menu, commentItem);
		
		if (shareClickListener == null) {
    		shareClickListener = new OnShareClickListener(itemId);
    	}

		MoroMenuItem shareItem = new MoroMenuItem(getString(R.string.share), R.drawable.ab_share_icon, shareClickListener);
		menuHelper.addMenuOption(menu, shareItem);
		
		// The key has the form "favortie_MenusDetailViewController_<guid>", the detail name
		// Favorites opens; the spelling must stay exactly as written to match stored preferences.
		String favKey = StringHelper.build("favortie", "_", controller, "_", itemId);
		// A stored true flag for this key picks a coloured version of the favorite icon. Both
		// branches attach the same kind of click listener.
		if (prefMan.getBooleanPreference(favKey)) {
			Drawable iconD = ThemeManager.getColoredBitmap(R.drawable.ab_favorite_icon, true);
			MoroMenuItem favoriteItem = new MoroMenuItem(getString(R.string.favorite), iconD, new OnFavoriteClickListener(itemId, controller, null));
			menuHelper.addMenuOption(menu, favoriteItem);
		}
		else {
			MoroMenuItem favoriteItem = new MoroMenuItem(getString(R.string.favorite), R.drawable.ab_favorite_icon, new OnFavoriteClickListener(itemId, controller, null));
			menuHelper.addMenuOption(menu, favoriteItem);
		}
		
		final OnLikeClickListener likeListener = new OnLikeClickListener(itemId, controller, this);
		MoroMenuItem likeItem = new MoroMenuItem(getString(R.string.like), R.drawable.ab_like_icon, likeListener);
		// The like item shows the view from LikeActionHelper, which is built from the same guid,
		// controller and listener.
		LikeActionHelper likeActionHelper = new LikeActionHelper(itemId, controller, likeListener);
		likeItem.setView(likeActionHelper.getView());
		menuHelper.addMenuOption(menu, likeItem);
		
        return super.onCreateOptionsMenu(menu);
    }
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		AppContext.setCurrentActivity(this);
		// Creates prefMan and commentClickListener if they do not exist yet, because both cases
		// below use them.
		if (prefMan == null) {
			prefMan = new PreferenceManager();
		}
		if (commentClickListener == null) {
			commentClickListener = new OnCommentClickListener(itemId, "0", "menus", this);
		}
		switch (requestCode) {
		// Request 207 resumes the comment action if the user is now logged in.
		case 207:
			if (prefMan.isLoggedIn()) {
				commentClickListener.execute();
			}
			break;
			
		// Request 203 continues a social share when the user is logged in and the result names a
		// non-empty accountType.
		case 203:
			if (prefMan.isLoggedIn() && data != null && data.hasExtra(IntentExtras.get("accountType"))) {
				String shareType = data.getStringExtra(IntentExtras.get("accountType"));
				if (!Utils.isEmpty(shareType))
					shareClickListener.socialShare(shareType);
			}
			break;
		}
	}
	
	@Override
	public void onLikedSuccess(String serverResponse) {
		// A successful like is reported through the share listener as a like action.
		shareClickListener.execute("like");
	}
}
