/*
 * Shows one tweet-style news item with a list of its comments below it. onCreate reads the
 * newsType and guid extras, binds the views and calls getNews, which requests the item with this
 * activity as the callback. onDataReady posts newsReady to the handler, which fills the header and
 * body, loads the avatar and then calls getComments; that fetches comments on a worker thread and
 * posts commentsReady. The comment and share listeners are shared fields, created by whichever of
 * onCreate or onCreateOptionsMenu runs first, and onActivityResult resumes their actions after a
 * camera, gallery or login screen returns.
 */
package com.zalralor.app_553;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalralor.cache.DataAccess;
import com.zalralor.constants.AppSections;
import com.zalralor.constants.IntentExtras;
import com.zalralor.factory.ThreadFactory;
import com.zalralor.framework.AbstractFragmentListActivity;
import com.zalralor.helpers.AppContext;
import com.zalralor.helpers.DateUtil;
import com.zalralor.helpers.LikeActionHelper;
import com.zalralor.helpers.PreferenceManager;
import com.zalralor.helpers.ShareActionHelper;
import com.zalralor.helpers.StringHelper;
import com.zalralor.helpers.ThemeManager;
import com.zalralor.helpers.Utils;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.models.CommentsModel;
import com.zalralor.models.DataRow;
import com.zalralor.models.MoroMenuItem;
import com.zalralor.models.NewsModel;
import com.zalralor.userActions.OnCommentClickListener;
import com.zalralor.userActions.OnFavoriteClickListener;
import com.zalralor.userActions.OnLikeClickListener;
import com.zalralor.userActions.OnShareClickListener;
import com.zalralor.userActions.OnUserActionCommentPost;
import com.zalralor.userActions.OnUserActionLiked;
import com.zalralor.views.MediaPlayerLayout;
import com.zalralor.views.ThreadedImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Implements the comment-posted and liked callbacks so that the menu listeners can trigger a
 * comment reload and a follow-up share.
 */
public class TwitterPreview extends AbstractFragmentListActivity implements OnUserActionCommentPost, OnUserActionLiked {

	public static final String TAG = TwitterPreview.class.getName();

	private CommentsModel commentsModel;
	/**
	 * Replaced wholesale by the worker thread in getComments; showComments indexes into whatever
	 * list was assigned last.
	 */
	private List<DataRow> comments = new ArrayList<DataRow>();
	private CommentsListAdapter commentsAdapter;
	private NewsModel dataModel;
	private PreferenceManager prefMan;
	private RelativeLayout progress;
	private RelativeLayout headerWrapper;
	private ImageView rightArrow;
	private TextView nickname;
	private TextView twitterPost;
	private TextView timeAgo;
	private LinearLayout bodyWrapper;
	private ThreadedImageView avatar;
	private MediaPlayerLayout mediaPlayer;
	/**
	 * The row for guid, set in onDataReady before newsReady is posted, so newsReady can read it
	 * without a null check.
	 */
	private DataRow item;
	private OnCommentClickListener commentClickListener;
	private OnShareClickListener shareClickListener;
	private OnAvatarClickListener profileListener;
	
	private String newsType;
	private String guid;
	private String itemTitle;
	private String avatarUrl;
	
	private boolean hasCustomBgImage;
	/**
	 * Becomes true only when newsReady first reattaches an existing media player; onResume checks
	 * it so that it never reattaches before the item has loaded.
	 */
	private boolean initialized;
	
	/**
	 * Runs on the handler thread, so the adapter and progress view are touched only from there.
	 */
	private Runnable commentsReady = new Runnable() {
		@Override
		public void run() {
			commentsAdapter.setItems(comments, newsType);
			progress.setVisibility(View.GONE);
		}
	};
	
	/**
	 * Given to the header row as its tap action; profileListener is assigned further down in the
	 * same newsReady run, so it exists before any tap can occur.
	 */
	private Runnable viewTwitterProfile=new Runnable() {
		@Override
		public void run() {	
			profileListener.onClick(headerWrapper);
		}
	};
	
	/**
	 * Only hides the spinner, leaving whatever content is already shown.
	 */
	private Runnable error = new Runnable() {
		@Override
		public void run() {	
			progress.setVisibility(View.GONE);
		}
	};

	private Runnable newsReady = new Runnable() {
		@Override
		public void run() {	

			// The loaded item's type replaces the intent extra, because the comments URL in
			// getComments is built from it.
			newsType = item.getValue("type");
			
			if (!Utils.isEmpty(newsType))
				commentClickListener.setCommentType(newsType);

			// Stays empty when pub_date is missing, so the time label is set to blank text.
			String timespan = "";

			if (!Utils.isEmpty(item.getValue("pub_date"))) {
				timespan = StringHelper.build(getString(R.string.posted), " ", DateUtil
						.getTimeElapsed(item.getValue("pub_date")));
			}

			// The body uses row index 1 without a highlight; the header uses index 0 with the
			// profile action, the arrow and the nickname as its highlighted views.
			ViewBuilder.rowColorNoHighlight(bodyWrapper, 1, hasCustomBgImage);
			
			ViewBuilder.rowColorHighlight(headerWrapper, 0, hasCustomBgImage, viewTwitterProfile,
					rightArrow, Arrays.asList(new View[]{nickname}));

			String fullPost = item.getValue("fullpost");
			
			itemTitle = item.getValue("title");
			
			ViewBuilder.RtlText(
				ViewBuilder.titleText(nickname, itemTitle)
			);
			
			ViewBuilder.RtlText(
				ViewBuilder.infoText(timeAgo, timespan, true)
			);
			
			ViewBuilder.RtlText(
					ViewBuilder.bodyText(twitterPost, fullPost));

			findViewById(R.id.divider_top).setBackgroundDrawable(listDivider);
			findViewById(R.id.divider_bottom).setBackgroundDrawable(listDivider);

			/* Init the avatar */
			avatarUrl = item.getValue("thumbnail");
			// avatarUrl must be set first; handleConfigurationChange reuses the same field when it
			// redraws the avatar.
			initAvatar();
			profileListener = new OnAvatarClickListener(null,itemTitle);
			progress.setVisibility(View.GONE);
			
			// The media player is reattached here once, on the first load; later reattachments
			// happen in onResume.
			if (!initialized) {
				if (mediaPlayer != null) {
					mediaPlayer.reattach();
					initialized = true;	
				}
			}
			
			shareClickListener.setItemTitle(itemTitle);
			shareClickListener.setMessageBody(
					ShareActionHelper.makeShareEmailBody(itemTitle)
			);
			
			// Comments are requested only after the item has loaded, because their URL depends on
			// the item's type.
			getComments();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.twitter_preview);

		/* Actionbar */
		configActionBar(getString(R.string.twitter));

		/* Set up Theme */
		ViewBuilder.windowBackground(findViewById(R.id.window_container));
		super.initBackground();
		// Cached so that the row colouring in newsReady matches the background chosen here.
		hasCustomBgImage = hasBackgroundImage();

		/* Setup Extras */
		newsType = extras.getString(IntentExtras.get("newsType"));
		guid = extras.getString(IntentExtras.get("guid"));

		// Guarded because onCreateOptionsMenu creates the same listener when it is null, and both
		// sites must end up sharing one instance.
		if (commentClickListener == null)
			commentClickListener = new OnCommentClickListener(guid, "0", newsType, this);

		if (shareClickListener == null)
			shareClickListener = new OnShareClickListener(guid, null);
		
		/* Init UI */
		progress = (RelativeLayout) findViewById(R.id.progress_component_large);
		headerWrapper = (RelativeLayout) findViewById(R.id.header_wrapper);
		nickname = (TextView) findViewById(R.id.nickname);
		twitterPost = (TextView) findViewById(R.id.body);
		timeAgo =  (TextView) findViewById(R.id.timeago);
		rightArrow = (ImageView) findViewById(R.id.right_arrow);
		mediaPlayer = (MediaPlayerLayout) findViewById(R.id.media_player);
		bodyWrapper = (LinearLayout) findViewById(R.id.body_wrapper);

		/* Init the avatar param */
		avatar =  (ThreadedImageView) findViewById(R.id.avatar);
		// Starts at 72 by 72; initAvatar later resizes it for the current orientation.
		avatar.init(null, null, 72, 72);

		/* Init List */
		commentsAdapter = new CommentsListAdapter(context);
		commentsAdapter.setListHasBackground(hasBackgroundImage());
		ViewBuilder.listView(getListView(), commentsAdapter, this);

		getNews();
	}

	private void getNews() {
		// The spinner stays visible until newsReady or error hides it.
		progress.setVisibility(View.VISIBLE);
		serviceUrl = confMan.getNewsDetailUrl(guid);
		DataAccess.getInstance().getData(serviceUrl, false, AppSections.NEWS, this);
	}

	private void getComments() {
		progress.setVisibility(View.VISIBLE);
		ThreadFactory.newThread(new Runnable() {
			public void run() {
				// Uses the lower-cased type, the guid and fixed "0" and 0 arguments. Any exception
				// from building the URL or the model falls through to the catch, which posts
				// error.
				String url = confMan.getCommentsUrl(newsType.toLowerCase(), guid, "0", 0);
				try {
					commentsModel = new CommentsModel(url, TwitterPreview.this);
					// The old list is emptied before the reference is swapped for the model's
					// list.
					comments.clear();
					comments = commentsModel.getData();
					// Posting hands the UI update to the handler instead of running it on this
					// worker thread.
					handler.post(commentsReady);
				}
				catch (Exception e) {
					handler.post(error);
				}
			}
		}, StringHelper.build(TAG, "->", "getComments()")).start();
	}

	@Override
	public void onDataError(Exception e) {
		handler.post(error);
	}

	@Override
	public void onDataReady(Object data) {
		dataModel = (NewsModel) data;
		// A model without a row for this guid posts error, so newsReady never sees a null item.
		item = dataModel.getData(guid);
		if (item != null)
			handler.post(newsReady);
		else
			handler.post(error);
	}

	@Override
	protected void handleConfigurationChange() {
		// Only the avatar depends on orientation, so it is the only part rebuilt.
		initAvatar();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (initialized) {
			if (mediaPlayer != null)
				mediaPlayer.reattach();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mediaPlayer != null)
			mediaPlayer.cleanup();
		// Frees the bitmaps held by the comments adapter.
		commentsAdapter.destroyCommentsBitmapMgr();
	}

	private void initAvatar() {
		if (avatar != null) {
			avatar.removeAllViews();
		}

		// Landscape uses a 50 by 50 avatar, hides the time and drops the body padding; portrait
		// uses 72 by 72, shows the time and adds 10 pixels of bottom padding.
		if (Utils.isLandscapeMode(context)) {
			avatar.init(null, null, 50, 50);
			timeAgo.setVisibility(View.GONE);
			twitterPost.setPadding(0, 0, 0, 0);
		} else  {
			avatar.init(null, null, 72, 72);
			timeAgo.setVisibility(View.VISIBLE);
			twitterPost.setPadding(0, 0, 0, 10);
		}

		avatar.setRoundedCorner(7f);
		if (!Utils.isEmpty(avatarUrl))
			avatar.setImageUrl(avatarUrl);
	}

	@Override
	public void onItemClick(AdapterView<?> l, View v, int position, long id) {
		showComments(position);
	}

	private void showComments(int position) {
		Intent intent = new Intent(context, CommentsReplies.class);
		// The list position is used directly as an index into comments.
		DataRow item = comments.get(position);		
		intent.putExtra(IntentExtras.get("comment_type"), newsType);
		intent.putExtra(IntentExtras.get("commentId"), item.getValue("id"));
		intent.putExtra(IntentExtras.get("itemId"), item.getValue("item_id"));
		startActivity(intent);
	}

	@Override
	public void onCommentPostedSuccessfully(String commentBody) {
		// After a comment is posted, the list is reloaded and the comment text is passed to the
		// share listener.
		getComments();
		shareClickListener.execute("comment", commentBody);
	}

	@Override
	protected String getBackgroundImageUrl() {
		return confMan.getNewsBackgroundUrl();
	}

	/********************************* MENU *********************************/
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		prefMan 	= 	new PreferenceManager();
		newsType 	= 	extras.getString(IntentExtras.get("newsType"));
		guid	 	=   extras.getString(IntentExtras.get("guid"));
		// The same controller name keys the favorite preference and is passed to the favorite and
		// like listeners.
		String controller	=   "TwitterDetailViewController";

		menu.clear();

		MoroMenuItem moroMenuItem;

        /* Comment */
		if (commentClickListener == null)
			commentClickListener = new OnCommentClickListener(guid, "0", newsType, this);
		
		moroMenuItem = new MoroMenuItem(getString(R.string.comment), R.drawable.ab_comment_icon, commentClickListener);
		menuHelper.addMenuOption(menu, moroMenuItem);

        /* Share */
		if (shareClickListener == null) {
			shareClickListener = new OnShareClickListener(guid, null);
		}

		moroMenuItem = new MoroMenuItem(getString(R.string.share), R.drawable.ab_share_icon, shareClickListener);
		menuHelper.addMenuOption(menu, moroMenuItem);
		
		/* Favorite */
		String favKey 	= 	StringHelper.build("favortie", "_", controller, "_", guid);
		boolean isFave	=	prefMan.getBooleanPreference(favKey);
		// A stored favorite switches the item to a coloured version of the icon.
		if (isFave) {
			Drawable iconD = ThemeManager.getColoredBitmap(R.drawable.ab_favorite_icon, true);
			moroMenuItem = new MoroMenuItem(getString(R.string.favorite), iconD, new OnFavoriteClickListener(guid, controller, null));
		} else {
			moroMenuItem = new MoroMenuItem(getString(R.string.favorite), R.drawable.ab_favorite_icon, new OnFavoriteClickListener(guid, controller, null));
		}
		menuHelper.addMenuOption(menu, moroMenuItem);
		
		/* Like */
		OnLikeClickListener likeListener = new OnLikeClickListener(guid, controller, this);
		moroMenuItem = new MoroMenuItem(getString(R.string.like), R.drawable.ab_like_icon, likeListener);
		// The like entry shows the helper's custom view instead of a plain icon.
		LikeActionHelper likeActionHelper = new LikeActionHelper(guid, controller, likeListener);
		moroMenuItem.setView(likeActionHelper.getView());
		menuHelper.addMenuOption(menu, moroMenuItem);
		
		return super.onCreateOptionsMenu(menu);
	}

	/***************************** ACTIVITY RESULT *******************************/
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// prefMan is created here as well, because it is otherwise set only when the menu is
		// built.
		AppContext.setCurrentActivity(this);
		if (prefMan == null)
			prefMan = new PreferenceManager();
		switch (requestCode) {
		case 117: /* photo captured */
			Uri capturedImageURI = commentClickListener.getCapturedImageURI();
			
			if (resultCode == RESULT_OK && capturedImageURI != null) {		
				commentClickListener.setUploadPictureUri(
						StringHelper.getRealPathFromURI(capturedImageURI, this));
			}
			
			// Runs whatever the result, so a cancelled capture still continues the comment action
			// without a picture.
			commentClickListener.execute();
			break;
			
		case 118: /* gallery */
			
			if (resultCode == RESULT_OK && data != null && data.getData() != null) {					
				Uri photoUri = data.getData();
				commentClickListener.setUploadPictureUri(
						StringHelper.getRealPathFromURI(photoUri, this));
			}
			
			// As with the camera, the comment continues even if no image was picked.
			commentClickListener.execute();
			break;
			
		case 207: /* login */
			
			// The comment action resumes only if the login actually succeeded.
			if (prefMan.isLoggedIn()) {
				commentClickListener.execute();
			}
			
			break;
			
		case 203: /* social share login */

			if (prefMan.isLoggedIn()) {
				// The login screen returns the chosen account type, which selects the social
				// network to share to.
				if (data != null && data.hasExtra(IntentExtras.get("accountType"))){
					String shareType = data.getStringExtra(IntentExtras.get("accountType"));
					
					if (!Utils.isEmpty(shareType)) 
						shareClickListener.socialShare(shareType);
				}
			}
			
			break;
			
		}
	}

	@Override
	public void onLikedSuccess(String serverResponse) {
		// A successful like triggers a share of the "like" action.
		shareClickListener.execute("like");
	}
}
