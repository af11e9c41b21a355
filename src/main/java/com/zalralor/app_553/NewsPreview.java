/*
 * Shows one news item in detail. onCreate reads the item's guid and type from the launch extras,
 * builds a WebView in code and calls getNews, which asks DataAccess for the news-detail URL with
 * this activity as the callback. onDataReady picks the row for that guid out of the returned
 * NewsModel. It then posts either newsReady, which fills the header, the comment row and the web
 * content, or error, which only hides the spinner. The share and comment listeners are shared by
 * onCreate, the options menu and activity results, and the comment and like callbacks pass their
 * results on to the share listener.
 */
package com.zalralor.app_553;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalralor.cache.DataAccess;
import com.zalralor.constants.AppSections;
import com.zalralor.constants.IntentExtras;
import com.zalralor.framework.AbstractFragmentActivity;
import com.zalralor.helpers.AppContext;
import com.zalralor.helpers.DateUtil;
import com.zalralor.helpers.LikeActionHelper;
import com.zalralor.helpers.PreferenceManager;
import com.zalralor.helpers.ShareActionHelper;
import com.zalralor.helpers.StringHelper;
import com.zalralor.helpers.ThemeManager;
import com.zalralor.helpers.Utils;
import com.zalralor.helpers.Versions;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.helpers.WebHelper;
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
import com.zalralor.views.MoroWebViewClient;

import java.util.ArrayList;
import java.util.List;

/**
 * Launch the news detailed view
 *
 */
public class NewsPreview extends AbstractFragmentActivity implements OnUserActionCommentPost, OnUserActionLiked {
	
	public static final String	TAG						= NewsPreview.class.getName();
    
    /**
     * Created in onCreate when extras exist or in onCreateOptionsMenu, whichever runs first;
     * newsReady, onCommentPostedSuccessfully, onLikedSuccess and the 203 result case all call it.
     */
    private OnShareClickListener shareClickListener;
	private OnCommentClickListener commentClickListener;
	
	private PreferenceManager prefMan;
	private NewsModel dataModel;
	private DataRow item;
    private WebView webView;
    private MediaPlayerLayout mediaPlayer;
	private RelativeLayout progress;
	private RelativeLayout commentWrapper;
	private RelativeLayout headerWrapper;
	private TextView title;
	private TextView timestamp;
	private TextView commentCount;
	private String newsType;
	private String guid;
	private String id;
	/**
	 * Fixed at "0" and passed to every OnCommentClickListener built here.
	 */
	private String parentId = "0";
	/**
	 * Set only at the end of newsReady; onResume reattaches the media player only once it is true,
	 * so a resume before the content arrives leaves the player alone.
	 */
	private boolean initialized;
	/**
	 * Read once in onCreate and passed to every row-coloring call in newsReady.
	 */
	private boolean hasCustomBgImage;
    

	/** Used to update the UI on the UI-thread */
    private Runnable newsReady = new Runnable() {
		
		public void run() {
            // Replaces the type taken from the extras with the one in the loaded row, and hands it
            // to the comment listener only when it is non-empty.
            newsType = item.getValue("type");
            
            if (!Utils.isEmpty(newsType) && commentClickListener != null) {
            	commentClickListener.setCommentType(newsType);
            }
            
            // id comes only from the loaded row; commentListener, which sends it on, is attached
            // to the comment row further down in this same method, so it cannot run before id is
            // set.
            id = item.getValue("id");
            guid = item.getValue("guid");
            String fullPost = item.getValue("fullpost");
            String newsTitle = item.getValue("title");
            String posted = "";
            String val = item.getValue("pub_date");
            
            // With no pub_date, posted stays empty and the timestamp view gets empty text;
            // otherwise it reads as the posted label, a space and the elapsed time from DateUtil.
            if ( !Utils.isEmpty(val) ) {
            	posted = StringHelper.build(getString(R.string.posted), " ", DateUtil.getTimeElapsed(val));
            }
            
            ViewBuilder.rowColorNoHighlight(headerWrapper, 1, hasCustomBgImage);
            title.setText(newsTitle);
            title.setTextColor(ThemeManager.getListTextColorTitle());
            ViewBuilder.RtlText(title);
            ViewBuilder.RtlText(ViewBuilder.infoText(timestamp, posted, true));
            
            findViewById(R.id.comment_divider_top).setBackgroundDrawable(listDivider);
            findViewById(R.id.comment_divider_bottom).setBackgroundDrawable(listDivider);
            
            TextView commentLabel = (TextView) findViewById(R.id.comment_label);
            commentCount = (TextView) findViewById(R.id.comment_count);
            ImageView commentIcon = (ImageView) findViewById(R.id.icon);
            ImageView commentArrow = (ImageView) findViewById(R.id.comment_arrow);
           
            // The count is shown as the server's string; onCommentPostedSuccessfully later
            // increments this same view in place.
            ViewBuilder.infoText(commentCount, item.getValue("total_comments"), true);
            ViewBuilder.titleText(commentLabel, getString(R.string.comments));
            commentIcon.setImageDrawable(ThemeManager.getColoredBitmap(R.drawable.comment_icon, false));
            
            List<View> selectables = new ArrayList<View>();
            selectables.add(commentLabel);
            selectables.add(commentCount);
            // Only the comment row reacts to clicks: it runs commentListener and highlights the
            // label, count and arrow, while the header and the web view use the no-highlight
            // variant.
            ViewBuilder.rowColorHighlight(commentWrapper, 0, hasCustomBgImage, commentListener, commentArrow, selectables);
            ViewBuilder.rowColorNoHighlight(webView, 1, hasCustomBgImage);
            
            // The post body is merged into the news_detail HTML template; an empty result leaves
            // the web view unloaded, but it is still made visible below.
            String formattedContent = WebHelper.constructWebDetail(context, fullPost, confMan, "htmltemplates/news_detail.html");

            if( !Utils.isEmpty(formattedContent) ) {
                WebHelper.loadWebPage(webView, formattedContent);
            }
            // 0 is a fully transparent color, so the window background shows behind the page.
            webView.setBackgroundColor(0);
            
            // The share title and body are set only here, after the news has loaded.
            shareClickListener.setItemTitle(newsTitle);
            shareClickListener.setMessageBody(ShareActionHelper.makeShareEmailBody(newsTitle));
            webView.setVisibility(View.VISIBLE);
            progress.setVisibility(View.GONE);
            initialized = true;
        }
    };
    
    /**
     * Opens the Comments screen for this item with its header shown, passing the type, the guid
     * and the id from the loaded row.
     */
    private Runnable commentListener = new Runnable() {
	    
	    public void run() {
			Intent intent = new Intent(context, Comments.class);
            intent.putExtra(IntentExtras.get("comment_type"), newsType);
            intent.putExtra(IntentExtras.get("displayHeader"), true);
            intent.putExtra(IntentExtras.get("guid"), guid);
            intent.putExtra(IntentExtras.get("id"), id);
            startActivity(intent);
	    }
    };
    
    /**
     * Posted both for a failed request and for a response without this guid; it hides the spinner
     * and changes nothing else.
     */
    private Runnable error = new Runnable() {
	    public void run() { 
	    	progress.setVisibility(View.GONE); 
	    }
    };
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.news_preview);

		// Without extras, guid and newsType stay null and neither listener is created here.
		if (extras != null)	{
			newsType = extras.getString(IntentExtras.get("newsType"));
			 guid = extras.getString(IntentExtras.get("guid"));

			if (shareClickListener == null) {
				 shareClickListener = new OnShareClickListener(guid, null);
			}
			
			if (commentClickListener == null)
			{
				commentClickListener = new OnCommentClickListener(guid, parentId, newsType, this);
			}
		}
		
		configActionBar();
		super.initBackground();
		ViewBuilder.windowBackground(findViewById(R.id.container));
		hasCustomBgImage = hasBackgroundImage();
		
		mediaPlayer = (MediaPlayerLayout) findViewById(R.id.media_player);
        progress = (RelativeLayout) findViewById(R.id.progress_component_large);
        title = (TextView) findViewById(R.id.title);
        timestamp = (TextView) findViewById(R.id.timestamp);
        headerWrapper = (RelativeLayout) findViewById(R.id.header_wrapper);
        commentWrapper = (RelativeLayout) findViewById(R.id.comment_wrapper);
        // Needs headerWrapper, so it must stay after that lookup.
        setHeaderPadding();
        
        RelativeLayout rl = (RelativeLayout) findViewById(R.id.webview_container);
        // Built in code with JavaScript on and a MoroWebViewClient, then added to
        // webview_container at full width and wrapped height.
        webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new MoroWebViewClient());
        // From Honeycomb on, the view draws in software rendering mode; setLayerType does not
        // exist below that API level, hence the version check.
        if (Versions.minHoneycomb()) {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        
        rl.addView(webView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        
		// Starts the request last, after every view that newsReady and error use has been looked
		// up.
		getNews();
	}
    
    
    /**
     * Execute the service call
     */
	private void getNews() {
		// The spinner stays up until newsReady or error hides it.
		progress.setVisibility(View.VISIBLE);
		serviceUrl = confMan.getNewsDetailUrl(guid);
		// Passing this as the callback means the result arrives through onDataReady or
		// onDataError.
		DataAccess.getInstance().getData(serviceUrl, false, AppSections.NEWS_PREVIEW, this);
	}
	
	
	/** Set the padding on the header wrapper based on the device's current orientation */
	private void setHeaderPadding() {
		// Padding is in pixels: 12 on every side in landscape, and 20 instead of 12 on top and
		// bottom in portrait.
		if (Utils.isLandscapeMode(context)) {
			headerWrapper.setPadding(12, 12, 12, 12);
		} else {
			headerWrapper.setPadding(12, 20, 12, 20);
		}
	}
	
	
	/** Called on a configuration change */
	@Override
	protected void handleConfigurationChange()
	{
		// On a rotation only the header padding is recomputed.
		setHeaderPadding();
	}
	
	
	@Override
	public void onDestroy() {
		// Clearing the field after destroying the view is what makes onDataReady ignore a response
		// that arrives after the screen is gone.
		webView.destroy();
		webView = null;
		if (mediaPlayer != null) {
			mediaPlayer.cleanup();
		}
		super.onDestroy();
	}
	
	
	@Override
	public void onDataError(Exception e) {
		// The exception is not shown; posting error only hides the spinner on the handler's
		// thread.
		handler.post(error);
	}

	
	@Override
	public void onDataReady(Object data) {
		// A null web view means onDestroy has already run, so the data is dropped.
		if (webView != null) {
			dataModel = (NewsModel)data;
			// Only the row keyed by this screen's guid is used, and a missing row is treated as an
			// error.
			item = dataModel.getData(guid);

			if (item == null) {
				handler.post(error);
			} else {
				handler.post(newsReady);
			}
		}
	}
	
	
	@Override
	protected String getBackgroundImageUrl()
	{
		return confMan.getNewsBackgroundUrl();
	}
	
	
	@Override
	protected void onResume()
	{
		super.onResume();
		if (initialized && mediaPlayer != null)	{
			mediaPlayer.reattach();
		}
	}
	
	
	public void onCommentPostedSuccessfully(String commentBody)
	{
		// Increments the count on screen, e.g. "4" becomes "5", and leaves non-numeric text
		// unchanged; the posted body then goes to the share listener with the "comment" action.
		String currentCount = (String) commentCount.getText();
		if (Utils.isNumeric(currentCount))
		{
			commentCount.setText(String.valueOf(Integer.parseInt(currentCount) + 1));
		}
		
		shareClickListener.execute("comment", commentBody);
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		prefMan = new PreferenceManager();
		// Rereads guid and newsType from the extras, replacing any type that newsReady took from
		// the loaded row.
		newsType = extras.getString(IntentExtras.get("newsType"));
		guid = extras.getString(IntentExtras.get("guid"));
		
		String controller = "NewsDetailViewController";	
		// The menu is rebuilt from scratch on each call, in the order comment, share, favorite,
		// like.
		menu.clear();

		if (commentClickListener == null) {
			commentClickListener = new OnCommentClickListener(guid, parentId, newsType, this);
		}
		
		MoroMenuItem moroMenuItem = new MoroMenuItem(getString(R.string.comment),
                R.drawable.ab_comment_icon, commentClickListener);  
		menuHelper.addMenuOption(menu, moroMenuItem);
		
		if ( shareClickListener == null ) {
			shareClickListener = new OnShareClickListener(guid, null);
		}
		
		MoroMenuItem moroMenuItem1 = new MoroMenuItem(getString(R.string.share),
                R.drawable.ab_share_icon, shareClickListener);
		menuHelper.addMenuOption(menu, moroMenuItem1);

		// The key is built as "favortie_NewsDetailViewController_<guid>"; the spelling must match
		// wherever favorites are stored, and Favorites opens the detail name.
		String favKey = StringHelper.build("favortie","_",controller,"_",guid);
		MoroMenuItem moroMenuItem2;
		// A stored favorite flag under this key selects the colored favorite icon; otherwise the
		// plain resource is used, and both variants get the same kind of listener.
		if (prefMan.getBooleanPreference(favKey)) {
			Drawable iconD = ThemeManager.getColoredBitmap(R.drawable.ab_favorite_icon, true);
			moroMenuItem2 = new MoroMenuItem(getString(R.string.favorite), iconD,
	                new OnFavoriteClickListener(guid, controller, null));
		} else {
			moroMenuItem2 = new MoroMenuItem(getString(R.string.favorite), R.drawable.ab_favorite_icon,
	                new OnFavoriteClickListener(guid, controller, null));
		}
				
		menuHelper.addMenuOption(menu, moroMenuItem2);
		
		OnLikeClickListener likeListener = new OnLikeClickListener(guid, controller, this);
		MoroMenuItem moroMenuItem3 = new MoroMenuItem(getString(R.string.like),
                R.drawable.ab_like_icon, likeListener);
		// The like entry shows a custom view from LikeActionHelper, built around the same listener
		// the menu item uses.
		LikeActionHelper likeActionHelper = new LikeActionHelper(guid, controller, likeListener);
		moroMenuItem3.setView(likeActionHelper.getView());
		menuHelper.addMenuOption(menu, moroMenuItem3);
		return super.onCreateOptionsMenu(menu);
	}
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Registers this activity as current and makes sure prefMan exists, because a result can
		// arrive before onCreateOptionsMenu has created it.
		AppContext.setCurrentActivity(this);
		if (prefMan == null) {
			prefMan = new PreferenceManager();
		}
		Uri selectedImageUri;
		
		switch (requestCode) {
			// Reads the URI the comment listener recorded before this request; it becomes the
			// upload picture only on RESULT_OK, but the comment flow resumes either way.
			case 117:
				selectedImageUri = commentClickListener.getCapturedImageURI();
				if (resultCode == RESULT_OK) {
					if  ( selectedImageUri != null )
						commentClickListener.setUploadPictureUri(StringHelper.getRealPathFromURI(selectedImageUri, this));	
				}
				commentClickListener.execute();
				break;
				
			// Takes the picture URI from the returned intent's data; when the request is cancelled
			// or there is no data, the comment flow still resumes without a picture.
			case 118:
				Uri uri = null;
				if (data != null)	{
					uri = data.getData();
				}
				
				if (resultCode == RESULT_OK) {
					if ( data != null && data.getData() != null ) {
						commentClickListener.setUploadPictureUri(StringHelper.getRealPathFromURI(uri, this));
					}
				}
				commentClickListener.execute();
				break;
				
			// Resumes the comment only if the user is now logged in; otherwise nothing more
			// happens.
			case 207:
				if (prefMan.isLoggedIn())
				{
					commentClickListener.execute();
				}
				break;
				
			// After a login, shares to the account type named in the returned extras; a missing or
			// empty type does nothing.
			case 203:
				if (prefMan.isLoggedIn())
				{
					if (data != null && data.hasExtra(IntentExtras.get("accountType"))) {
						String shareType = data.getStringExtra(IntentExtras.get("accountType"));
						if (!Utils.isEmpty(shareType)) {
							shareClickListener.socialShare(shareType);
						}	
					}
				}
				break;
			default:
				break;
		}	
	}
	
	
	public void onLikedSuccess(String serverResponse)
	{
		// A successful like is passed to the share listener with the "like" action.
		shareClickListener.execute("like");
	}
}
