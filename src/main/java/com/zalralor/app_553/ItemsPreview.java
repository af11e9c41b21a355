/*
 * Shows the detail screen for one item. onCreate reads the item id and type from the launch
 * extras, shows a spinner and requests the item-detail URL, with this activity as the data
 * callback. onDataReady picks the matching row and posts itemReady or error through handler.
 * itemReady fills the header, starts the avatar load and builds an info tab and a comments tab.
 * The avatar thread hands the scaled size to imageReady through imageSize. The options-menu
 * actions report back through onCommentPostedSuccessfully, onLikedSuccess and onActivityResult,
 * all of which drive the one shared shareClickListener.
 */
package com.zalralor.app_553;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v4.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.zalralor.cache.DataAccess;
import com.zalralor.cache.ImageAccess;
import com.zalralor.constants.AppSections;
import com.zalralor.constants.IntentExtras;
import com.zalralor.factory.ThreadFactory;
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
import com.zalralor.models.ItemsModel;
import com.zalralor.models.MoroMenuItem;
import com.zalralor.userActions.OnCommentClickListener;
import com.zalralor.userActions.OnFavoriteClickListener;
import com.zalralor.userActions.OnLikeClickListener;
import com.zalralor.userActions.OnShareClickListener;
import com.zalralor.userActions.OnUserActionCommentPost;
import com.zalralor.userActions.OnUserActionLiked;
import com.zalralor.views.TabView;
import com.zalralor.views.ThreadedImageView;

/**
 * The Class ItemsPreview.
 */
public class ItemsPreview extends AbstractFragmentTabActivity implements OnUserActionCommentPost,
													OnUserActionLiked,
													TabHost.OnTabChangeListener {
	
	/** The Constant TAG. */
	public static final String TAG = ItemsPreview.class.getName();
	
	/** The data model. */
	private ItemsModel dataModel;
	
	/** The header. */
	private LinearLayout header;
	
	/** The title. */
	private String title;
	
	/** The subtext. */
	private String subtext;
	
	/** The description. */
	private String description;
	
	/** The item. */
	private DataRow item;
	
	/** The title txt. */
	private TextView titleTxt;
	
	/** The sub title txt. */
	private TextView subTitleTxt;
	
	/** The image view. */
	private ThreadedImageView imageView;
	
	/** The image url. */
	private String imageUrl;
	
	/** The item id. */
	private String	itemId;
	
	/** The image size. */
	private Point imageSize;
	
	/** The pref man. */
	private PreferenceManager prefMan;
	
	/** The item type. */
	private int itemType;
	
	/** The likes. */
	private String likes;
		
	/** The image wrapper. */
	private LinearLayout imageWrapper;
			
	/** The comment click listener. */
	private OnCommentClickListener commentClickListener;
	
	/** The share click listener. */
	private OnShareClickListener shareClickListener;
		
	/** The progress. */
	private RelativeLayout progress;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.items_preview);
		configActionBar();
		ViewBuilder.windowBackground(findViewById(R.id.window_container));
		progress = (RelativeLayout) findViewById(R.id.progress_component_large);
		header = (LinearLayout) findViewById(R.id.header_container);
		imageView = (ThreadedImageView) findViewById(R.id.thumb);
		imageWrapper = (LinearLayout) findViewById(R.id.image_wrapper);
	
		// This id is used for the detail URL and the share listener, and later to pick the row out
		// of the returned model in onDataReady.
		itemId = extras.getString(IntentExtras.get("guid"));
		itemType = extras.getInt(IntentExtras.get("itemType"));
		
		// onCreateOptionsMenu creates the share listener under the same null guard, so whichever
		// runs first creates the single instance both use.
		if (shareClickListener == null)
			shareClickListener = new OnShareClickListener(itemId, null);
		// Runs before the data request, so the tab host is ready when itemReady later calls
		// createTabs.
		super.initTabHost();
		
		setHeaderPadding();
		// The request is started last, so every view looked up above exists before any callback
		// posts a runnable that touches it.
		getItem();
	}
	
	/**
	 * Requests the item details.
	 */
	private void getItem() {
		progress.setVisibility(View.VISIBLE);
		serviceUrl = confMan.getItemsDetailUrl(itemId);
		DataAccess.getInstance().getData(serviceUrl, false, AppSections.ITEMS_PREVIEW, this);
	}
	
	/**
	 * Sets the header padding.
	 */
	private void setHeaderPadding() {
		// Landscape uses tighter padding (left 7, top 7, right 15, bottom 8) than portrait (10,
		// 12, 15, 15). handleConfigurationChange calls this again, so the padding follows
		// rotation.
		if (Utils.isLandscapeMode(context))
			header.setPadding(7, 7, 15, 8);
		else
			header.setPadding(10, 12, 15, 15);
	}
	
	/**
	 * Inits the avatar.
	 */
	private void initAvatar() {
		// The avatar box is 90x90 in portrait and 65x65 in landscape. It is set on the view now,
		// before any bitmap arrives.
		int imgWidth = 90;
		int imgHeight = 90;
		
		if (Utils.isLandscapeMode(context)) {
			imgWidth = 65;
			imgHeight = 65;
		}
		
		imageView.init(3, -1, imgWidth, imgHeight);
		
		// initAvatar also runs from handleConfigurationChange. If no image URL has been read yet,
		// only the box size is reset and no thread starts.
		if (!Utils.isEmpty(imageUrl)) {
			Thread thread = ThreadFactory.newThread(new Runnable() {
	    		@Override
	    		public void run() {
	    			// The bitmap is loaded off the calling thread. If it comes back null, nothing
	    			// is posted and the view keeps the plain box size.
	    			Bitmap bitmap = ImageAccess.getInstance().getImage(imageUrl, context);
	    			if (bitmap != null) {
	    				int imgWidth = 90;
	    				int imgHeight = 90;
	    				
	    				// Orientation is checked again here because it may have changed between
	    				// starting the thread and the bitmap arriving.
	    				if (Utils.isLandscapeMode(context)) {
	    					imgWidth = 65;
	    					imgHeight = 65;
	    				}
	    				// The bitmap's own dimensions are fitted to the box, and the result is
	    				// left in imageSize. This is the only value imageReady reads from this
	    				// thread.
	    				imageSize = Utils.calculateSize(new Point(bitmap.getWidth(), bitmap.getHeight()), new Point(imgWidth, imgHeight));
		    			// imageReady touches views, so it is posted through handler instead of
		    			// being run on this thread.
		    			handler.post(imageReady);
	    			}
	    		}
	    	}, StringHelper.build(TAG, "->", "setImageUrl()"));
	    	// The thread is named after this class and method so it can be identified while it
	    	// runs.
	    	thread.setPriority(Thread.MAX_PRIORITY);
	    	thread.start();
		}
	}
	
	/**
	 * Creates the tabs.
	 *
	 * @param isReloadComments the is reload comments
	 */
	@SuppressWarnings("deprecation")
	private void createTabs(boolean isReloadComments) {
		TabView tabView;
		// Selecting tab 0 before clearing lets createTabs run again after a comment post, when the
		// comments tab at index 1 may be current.
		mTabHost.setCurrentTab(0);
		mTabHost.clearAllTabs();
		String caption;
		
		//info
		Intent info = new Intent(context, ItemsInfo.class);
		// On a reload, FLAG_ACTIVITY_CLEAR_TOP makes the tab's activity start again with the new
		// extras instead of being reused.
		if (isReloadComments)
			info.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		info.putExtra(IntentExtras.get("itemId"), itemId);
		// description is set only in itemReady, so createTabs must not run before itemReady has
		// read the row.
		info.putExtra(IntentExtras.get("description"), description);
		info.putExtra(IntentExtras.get("itemType"), itemType);
		tabView = new TabView(this);
		caption = getString(R.string.info);
		tabView.init(caption, 0);
		// The tab spec tag is the caption text, so the info and comments captions must differ.
		mTabHost.addTab(mTabHost.newTabSpec(caption).setIndicator(tabView).setContent(info));

		//comments
		Intent comments = new Intent(context, CommentsExtension.class);
		if (isReloadComments)
			comments.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		comments.putExtra(IntentExtras.get("comment_type"), "item");
		comments.putExtra(IntentExtras.get("guid"), itemId);
		comments.putExtra(IntentExtras.get("initiator"), AppSections.ITEMS);
		comments.putExtra(IntentExtras.get("likes"), likes);
		// A ResultReceiver built with a null handler runs onReceiveResult on the thread that sends
		// the result. Code 120 with a non-empty body shares the comment.
		comments.putExtra(IntentExtras.get("resultReceiver"), new ResultReceiver(null) {
			@Override  
		    protected void onReceiveResult(int resultCode, Bundle resultData) {
				final String commentBody = resultData.getString(IntentExtras.get("commentBody"));
				
				if (120 == resultCode && !Utils.isEmpty(commentBody))
					shareClickListener.execute("comment", commentBody);
			}
		});
		tabView = new TabView(this);
		caption = getString(R.string.comments);
		tabView.init(caption, 1);
		mTabHost.addTab(mTabHost.newTabSpec(caption).setIndicator(tabView).setContent(comments));

		// After a reload the comments tab (index 1) is opened so the new comment is visible.
		// Otherwise the info tab (index 0) opens.
		if (isReloadComments)
			mTabHost.setCurrentTab(1);
		else
			mTabHost.setCurrentTab(0);
		
		// The current activity is registered again after the tab activities start. onTabChanged
		// and onActivityResult do the same.
		AppContext.setCurrentActivity(this);
	}
	
	/**
	 * The image ready.
	 */
	private Runnable imageReady = new Runnable() {		
		@Override
		public void run() {
			imageView.removeAllViews();
			// The bitmap is fetched again from ImageAccess by URL. It is not passed from the
			// loader thread.
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			imageView.init(3, -1, imageSize.x, imageSize.y);
			imageView.setImageBitmap(ImageAccess.getInstance().getImage(imageUrl, context));
		}
	};
	
	/** The error. */
	private Runnable error = new Runnable() {	
		@Override
		public void run() {
			// On failure only the spinner is hidden. The header and tabs stay unfilled.
			progress.setVisibility(View.GONE);
		}
	};
	
	/**
	 * The item ready.
	 */
	private Runnable itemReady = new Runnable() {		
		@Override
		public void run() {
			progress.setVisibility(View.GONE);
			// These fields are read later by the avatar thread, the avatar click handler and
			// createTabs, so they must be set before those run.
			imageUrl = item.getValue("img");
			title = item.getValue("title");
			subtext = item.getValue("subtext");
			likes = item.getValue("likes");
			description = item.getValue("description");
			
			header.setBackgroundColor(confMan.getHeaderColor());
			
			initBackground();
			
			if (!Utils.isEmpty(imageUrl)) {
				initAvatar();
				
				// Tapping the avatar opens ImagePreview with the image URL as the thumbnail, an
				// empty id and the item title.
				imageView.setOnClickListener(new View.OnClickListener() {						
					@Override
					public void onClick(View v) {
						Intent preview = new Intent(context, ImagePreview.class);
						preview.putExtra(IntentExtras.get("thumbnail"), imageUrl);
						preview.putExtra(IntentExtras.get("id"), "");
						preview.putExtra(IntentExtras.get("title"), title);
						startActivity(preview);
					}
				});
				imageWrapper.setBackgroundResource(R.drawable.shadow_bottom);
				imageWrapper.setVisibility(View.VISIBLE);
			} else
				imageWrapper.setVisibility(View.GONE);
			
			titleTxt = (TextView) findViewById(R.id.title);
			titleTxt.setText(title);
			
			subTitleTxt = (TextView) findViewById(R.id.subtitle);
			subTitleTxt.setTextColor(Color.GRAY);
			// An empty subtext hides the subtitle view entirely instead of showing a blank line.
			if (!Utils.isEmpty(subtext))
				subTitleTxt.setText(subtext);
			else
				subTitleTxt.setVisibility(View.GONE);
			
			// Shares triggered after this point by the menu, a comment or a like carry this item's
			// title and email body.
			shareClickListener.setItemTitle(title);
			shareClickListener.setMessageBody(ShareActionHelper.makeShareEmailBody(title));
			
			// First build of the tabs: no CLEAR_TOP, and the info tab is selected.
			createTabs(false);
		}
	};
	
	/**
	 * Gets the background image url.
	 *
	 * @return the background image url
	 */
	@Override
	protected String getBackgroundImageUrl() {
		return confMan.getMusicBackgroundUrl();
	}
	
	/**
	 * Handle configuration change.
	 */
	@Override
	protected void handleConfigurationChange() {
		setHeaderPadding();
		// The box size is recomputed for the new orientation. If an image URL is known, this
		// starts a new load thread that posts imageReady again.
		initAvatar();
	}
	
	/**
	 * On comment posted successfully.
	 */
	@Override
	public void onCommentPostedSuccessfully(String commentBody) {
		// The tabs are rebuilt in reload mode so the comments tab restarts and is shown, and then
		// the comment is shared.
		createTabs(true);
		shareClickListener.execute("comment", commentBody);
	}
	
	/**
	 * On data error.
	 */
	@Override
	public void onDataError(Exception e) {
		handler.post(error);
	}
	
	/**
	 * On data ready.
	 */
	@Override
	public void onDataReady(Object data) {
		// The returned model may hold several rows. The one whose id matches itemId is used, and
		// if none matches the error runnable is posted instead.
		dataModel = (ItemsModel) data;
		item = dataModel.getItem(itemId);
		if (item == null) {
			handler.post(error);
			return;
		}
		handler.post(itemReady);
	}
	
	/**
	 * On create options menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		prefMan = new PreferenceManager();
		// The id and type are read again from the same extras, so the menu works even if it is
		// built before onCreate's values are used.
		itemId = extras.getString(IntentExtras.get("guid"));
		itemType = extras.getInt(IntentExtras.get("itemType"));

		String commentType = "item";
		String controller = extras.getString(IntentExtras.get("controller"));
		String favKey;
		
		// A controller passed in the extras always wins. Otherwise the type picks one. For
		// example, type 5 with no extra gives "SpeakersDetailViewController", while type 1 or any
		// unlisted type gives "ItemDetailViewController".
		switch(itemType) {
			case 1:
				if (Utils.isEmpty(controller))
					controller = "ItemDetailViewController";
			break;
			
			case 5:
				if (Utils.isEmpty(controller))
					controller = "SpeakersDetailViewController";
			break;
			
			case 6:
				if (Utils.isEmpty(controller))
					controller = "DirectoryDetailViewController";
			break;
			
			default:
				if (Utils.isEmpty(controller))
					controller = "ItemDetailViewController";
		}
		// Clearing first keeps repeated calls from adding the four actions twice.
		menu.clear();
		
		//Comment
		commentClickListener = new OnCommentClickListener(itemId, "0", commentType, this);		
		MoroMenuItem commentItem = new MoroMenuItem(getString(R.string.comment), R.drawable.ab_comment_icon, commentClickListener);		
		menuHelper.addMenuOption(menu, commentItem);
		
		//Share
		if (shareClickListener == null)
		shareClickListener = new OnShareClickListener(itemId, null);
		MoroMenuItem shareItem = new MoroMenuItem(getString(R.string.share), R.drawable.ab_share_icon, shareClickListener);
		menuHelper.addMenuOption(menu, shareItem);
		
		//Favorite
		favKey = StringHelper.build("favortie", "_", controller, "_", itemId);
		MoroMenuItem favoriteItem;
		if (prefMan.getBooleanPreference(favKey))
			favoriteItem = new MoroMenuItem(getString(R.string.favorite), ThemeManager.getColoredBitmap(R.drawable.ab_favorite_icon, true), 
					new OnFavoriteClickListener(itemId, controller, null));
		else
			favoriteItem = new MoroMenuItem(getString(R.string.favorite), R.drawable.ab_favorite_icon, 
					new OnFavoriteClickListener(itemId, controller, null));
		menuHelper.addMenuOption(menu, favoriteItem);
		
		//Like
		OnLikeClickListener likeListener = new OnLikeClickListener(itemId, controller, this);
		MoroMenuItem likeItem = new MoroMenuItem(getString(R.string.like), R.drawable.ab_like_icon, likeListener);		
		LikeActionHelper likeActionHelper = new LikeActionHelper(itemId, controller, likeListener);
        likeItem.setView(likeActionHelper.getView());	
        menuHelper.addMenuOption(menu, likeItem);
		
		return super.onCreateOptionsMenu(menu);	
	}
	
	/**
	 * On activity result.
	 */
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		AppContext.setCurrentActivity(this);
		// This can run before the menu was built, so the preference manager and comment listener
		// are created here with the same arguments the menu uses.
		if (prefMan == null)
			prefMan = new PreferenceManager();
		if (commentClickListener == null)
			commentClickListener = new OnCommentClickListener(itemId, "0", "item", this);
		
		switch(requestCode) {
			// Camera result: the URI was recorded in the comment listener before capture. The real
			// path is attached only on success, but execute runs either way.
			case 117:
				Uri capturedImageURI = commentClickListener.getCapturedImageURI();
				
		        if (resultCode == RESULT_OK && capturedImageURI != null) {
					commentClickListener.setUploadPictureUri(StringHelper.getRealPathFromURI(capturedImageURI, this));
				}
				commentClickListener.execute();
			
			break;
			// Gallery result: the picked URI's real path is attached only when the pick succeeded
			// and returned data. execute runs either way.
			case 118:
				if (resultCode == RESULT_OK && data != null && data.getData() != null) {
					commentClickListener.setUploadPictureUri(StringHelper.getRealPathFromURI(data.getData(), this));
				}			
				commentClickListener.execute();
			break;
			// After an account choice, the item is shared to the chosen account type, but only if
			// the user is logged in and a non-empty type came back.
			case 203:
				if (prefMan.isLoggedIn() && data != null && data.hasExtra(IntentExtras.get("accountType"))) {
					final String shareType = data.getStringExtra(IntentExtras.get("accountType"));
					if (!Utils.isEmpty(shareType))
						shareClickListener.socialShare(shareType);
				}
			break;
			// After a login, the comment action runs again if the login succeeded.
			case 207:
				if (prefMan.isLoggedIn())
					commentClickListener.execute();
			break;			
		}
	}
	
	/**
	 * On liked success.
	 *
	 * @param serverResponse the server response
	 */
	@Override
	public void onLikedSuccess(String serverResponse) {
		shareClickListener.execute("like");
	}

	/**
	 * On tab changed.
	 */
	@Override
	public void onTabChanged(String tabId) {
		AppContext.setCurrentActivity(this);
	}
	
}
