/*
 * Shows one music track by its guid extra. onCreate sets up the tab host and header, then getTrack
 * asks DataAccess for the track detail. onDataReady picks the row for itemId and posts either
 * trackReady or error to the handler, so all view work runs through that handler. trackReady
 * copies row values into the String fields, sets up the Buy button and share text, fills the
 * header, builds the tabs and starts streaming unless the item is locked. The options menu and
 * onActivityResult drive the comment, share, favorite and like actions, and they share
 * shareClickListener and commentClickListener with the tab and callback code.
 */
package com.zalralor.app_553;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v4.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TextView;

import com.zalralor.app_553.home.AbstractHome;
import com.zalralor.cache.DataAccess;
import com.zalralor.constants.AppSections;
import com.zalralor.constants.IntentExtras;
import com.zalralor.framework.AbstractFragmentTabActivity;
import com.zalralor.helpers.AppContext;
import com.zalralor.helpers.LikeActionHelper;
import com.zalralor.helpers.LockedContentManager;
import com.zalralor.helpers.Logger;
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
import com.zalralor.models.MusicModel;
import com.zalralor.userActions.OnCommentClickListener;
import com.zalralor.userActions.OnFavoriteClickListener;
import com.zalralor.userActions.OnLikeClickListener;
import com.zalralor.userActions.OnShareClickListener;
import com.zalralor.userActions.OnUserActionCommentPost;
import com.zalralor.userActions.OnUserActionLiked;
import com.zalralor.views.MediaPlayerLayout;
import com.zalralor.views.MoroToast;
import com.zalralor.views.MoroWebViewClient;
import com.zalralor.views.TabView;
import com.zalralor.views.ThreadedImageViewReflection;

import java.util.ArrayList;
import java.util.List;

/**
 * The music preview represents the layout and function as to previewing a song.
 */
public class MusicPreview extends AbstractFragmentTabActivity implements
	TabHost.TabContentFactory, OnUserActionCommentPost, OnUserActionLiked, TabHost.OnTabChangeListener {
    /**
     * Log tag used by onActivityResult.
     */
    public static final String TAG = MusicPreview.class.getName();
    // Preferences read for the favorite menu state
    private PreferenceManager prefMan;
    /**
     * Passed as the parent id to every OnCommentClickListener made here; nothing in this class
     * changes it from "0".
     */
    private String parentId = "0";

    // Layout refs
    private MediaPlayerLayout mediaPlayer;
    private Button buyBtn;
    /**
     * Loading spinner: getTrack shows it, and either the error runnable or the end of createTabs
     * hides it.
     */
    private RelativeLayout progress;
    private RelativeLayout topContainer;
    private TextView headerTxt;
    private TextView titleTxt;
    private ThreadedImageViewReflection thumbnailImg;

    // Intent extras
    private String initiator;
    /**
     * Read from the guid extra in onCreate and read again in onCreateOptionsMenu; it keys the
     * detail request, the row lookup, the lock state and every action listener.
     */
    private String itemId;

    // Attrs from API
    private String title;
    private String thumbUrl;
    private String artist;
    private String notes;
    private String lyrics;
    /**
     * Sent to ImagePreview as the count extra when the thumbnail is touched.
     */
    private String playCount;
    private String likes;
    /**
     * When empty, trackReady hides the Buy button; otherwise BuyButtonRunnable parses it as the
     * URI to view.
     */
    private String sevenDigitalUrl;
    private String fullsizeUrl;
    private String headerText;

    /**
     * Set by onDataReady before trackReady is posted; trackReady, checkForUnlock and
     * startStreaming read it, so they only run after a non-null row has arrived.
     */
    private DataRow row;
    /**
     * Created lazily by createTabContent and holds every WebView it makes, so onDestroy can
     * destroy each one.
     */
    private List<WebView> webViews;

    private OnCommentClickListener commentClickListener;
    /**
     * Created in onCreate or onCreateOptionsMenu, whichever runs first with it null; trackReady
     * later sets its title and message body.
     */
    private OnShareClickListener shareClickListener;


//-------------------------------------------------------------------------------------------


    @Override
    public void onCreate(Bundle bundle) {
	super.onCreate(bundle);
	setContentView(R.layout.music_preview);
	configActionBar();
	ViewBuilder.windowBackground(findViewById(R.id.window_container));
	super.initBackground();

	// extras comes from the superclass; guid becomes itemId, and initiator only matters in
	// checkForUnlock.
	itemId = extras.getString(IntentExtras.get("guid"));

	initiator = extras.getString(IntentExtras.get("initiator"));

	// Built here so trackReady can set the title and body even if the options menu has not been
	// created yet.
	if(shareClickListener == null)
	    shareClickListener = new OnShareClickListener(itemId, null);

	// This needs to be called before tabhost.setup
	super.initTabHost();

	progress                = (RelativeLayout)findViewById(R.id.progress_component_large);
	topContainer            = (RelativeLayout)findViewById(R.id.top_container);
	thumbnailImg            = (ThreadedImageViewReflection)findViewById(R.id.thumbnail);
	buyBtn					= (Button) findViewById(R.id.buy_button);
	headerTxt               = (TextView)findViewById(R.id.header_text);
	titleTxt                = (TextView)findViewById(R.id.title_text);

	// The header container stays hidden until populateView makes it visible.
	topContainer.setBackgroundColor(Color.BLACK);
	// Needs thumbnailImg and buyBtn from the lookups above, because it edits their layout params.
	setHeaderLayout();

	// Starts the asynchronous load; the rest of the screen is filled in when trackReady runs.
	getTrack();
    }

//-------------------------------------------------------------------------------------------


    @Override
    protected String getBackgroundImageUrl() {
	// Music screens use their own configured background image.
	return confMan.getMusicBackgroundUrl();
    }

//-------------------------------------------------------------------------------------------

    /** Create the content for tabs for their layout */
    public View createTabContent(String tag) {
	// TabContentFactory callback: createTabs passes this activity as the content for the notes and
	// lyrics tabs, so tag is one of those tab names.
	if(webViews == null)
	    webViews = new ArrayList<WebView>();

	ScrollView sv = new ScrollView(this);
	sv.setLayoutParams(new ViewGroup.LayoutParams(
		ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
	ViewBuilder.rowColorNoHighlight(sv, 0, hasBackgroundImage());
	// For a tag that matches neither name, text stays empty.
	String text = "";

	if(tag.equals(getString(R.string.lyrics)))
	    text = lyrics;
	else if(tag.equals(getString(R.string.notes)))
	    text = notes;

	WebView webview = new WebView(context);
	webViews.add(webview);
	webview.setWebViewClient(new MoroWebViewClient());
	// A color of 0 is fully transparent, so the scroll view's row color shows through the page.
	webview.setBackgroundColor(0);

	// setLayerType only exists from Honeycomb on, hence the version check.
	if (Versions.minHoneycomb())
	    webview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

	// Loads the page only when the built content is non-empty; otherwise the WebView stays blank
	// inside the scroll view.
	String content = WebHelper.constructWebDetail(context, text, confMan);
	if(!Utils.isEmpty(content))
	    WebHelper.loadWebPage(webview, content);

	sv.addView(webview);
	return sv;
    }

//-------------------------------------------------------------------------------------------

    @Override
    protected void handleConfigurationChange() {
	// Re-applies the orientation-dependent header sizes and Buy button placement after a
	// configuration change.
	setHeaderLayout();
    }

//-------------------------------------------------------------------------------------------

    private void setHeaderLayout() {
	// Sizes are plain pixel values on the layout params: 75x100 in landscape, with Buy to the
	// right of the title and aligned to its bottom; 125x175 in portrait, with Buy right of the
	// thumbnail and below the title.
	RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)thumbnailImg.getLayoutParams();
	RelativeLayout.LayoutParams btn_lp = (RelativeLayout.LayoutParams)buyBtn.getLayoutParams();

	if(Utils.isLandscapeMode(context)) {
	    lp.width = 75;
	    lp.height = 100;

	    btn_lp.addRule(RelativeLayout.RIGHT_OF, R.id.title_text);
	    btn_lp.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.title_text);
	} else {
	    lp.width = 125;
	    lp.height = 175;

	    btn_lp.addRule(RelativeLayout.RIGHT_OF, R.id.thumbnail);
	    btn_lp.addRule(RelativeLayout.BELOW, R.id.title_text);
	}
    }

//-------------------------------------------------------------------------------------------

    private Runnable error = new Runnable() {
	// On a failed load only the spinner is hidden; no message is shown, and the header and tabs
	// stay as they were.
	public void run() {
	    progress.setVisibility(View.GONE);
	}
    };

//-------------------------------------------------------------------------------------------

    private Runnable trackReady = new Runnable() {
	public void run() {
	    // Runs first so that an unlock requested by the initiator is recorded before the lock
	    // state is checked at the end of this runnable.
	    checkForUnlock();
	    title = row.getValue("title");
	    notes = row.getValue("description");
	    lyrics = row.getValue("lyrics");
	    artist = row.getValue("artist");

	    sevenDigitalUrl = row.getValue("7digital_url");
	    thumbUrl = row.getValue("thumbnail");
	    fullsizeUrl = row.getValue("fullsize");
	    playCount = row.getValue("plays");
	    likes = row.getValue("likes");

	    // Initialize the Buy button
	    if(Utils.isEmpty(sevenDigitalUrl))
		buyBtn.setVisibility(View.GONE);
	    else {
		buyBtn.setVisibility(View.VISIBLE);
		// ViewBuilder.button sets the label and runs BuyButtonRunnable on click.
		ViewBuilder.button(buyBtn, getString(R.string.BUY), new BuyButtonRunnable());
	    }

	    shareClickListener.setItemTitle(title);
	    shareClickListener.setMessageBody(ShareActionHelper.makeShareEmailBody(title));

	    // Relies on title, thumbUrl and artist having just been set above.
	    populateView();

	    // Create all the tabs, hide notes or lyrics if they are empty
	    createTabs(false);

	    // Streams when hidden is empty or "0", or when the lock manager's state for this item is
	    // anything other than 1. For example, hidden "1" with state 1 does not stream, while
	    // hidden "1" with state 0 does.
	    String hidden = row.getValue("hidden");
	    String unlockGroupId = row.getValue("unlock_group_id");

	    // Only stream the track when it isn't locked
			if(Utils.isEmpty(hidden) || "0".equals(hidden) || 
					LockedContentManager.getInstance().getItemState(itemId, unlockGroupId, AppSections.MUSIC, hidden) != 1) {
				startStreaming();
			}
	}
    };

//-------------------------------------------------------------------------------------------

    private void getTrack() {
		// serviceUrl is a superclass field; this activity is passed as the callback, so DataAccess
		// answers through onDataReady or onDataError.
		progress.setVisibility(View.VISIBLE);
		serviceUrl = confMan.getMusicDetailUrl(itemId);
		DataAccess.getInstance().getData(serviceUrl, false, AppSections.MUSIC_PREVIEW, this);
    }

//-------------------------------------------------------------------------------------------

    /** Called from the Data Access layer to hand us the data */
	public void onDataReady(Object d) {
		// The cast assumes DataAccess returns a MusicModel for the MUSIC_PREVIEW section.
		MusicModel model = (MusicModel) d;
		row = model.getData(itemId);
	
		// Both outcomes are posted to the handler instead of touching views directly in this
		// callback.
		if (row != null)
		    handler.post(trackReady);
		else
		    handler.post(error);
    }

//-------------------------------------------------------------------------------------------

	public void onDataError(Exception e) {
		// Any load failure takes the same path as a missing row.
		handler.post(error);
	}

//-------------------------------------------------------------------------------------------

    private void checkForUnlock() {
		// Unlocks only when the screen was opened with initiator "unlock", itemId is non-empty and
		// the row's hidden value is exactly "1".
		if(!Utils.isEmpty(initiator) &&
			   initiator.equals("unlock") &&
			   !Utils.isEmpty(itemId)) {
			
			if("1".equals(row.getValue("hidden")))
				LockedContentManager.getInstance().unlockItem(itemId, row.getValue("unlock_group_id"),
						                                      AppSections.MUSIC, row.getValue("unlock_method"));
		}
    }

//-------------------------------------------------------------------------------------------

    private void populateView() {
	thumbnailImg.setGap(2);
	thumbnailImg.setImageUrl(thumbUrl);
	thumbnailImg.setOnTouchListener(new OnImageTouchListener());
	topContainer.setVisibility(View.VISIBLE);
	// headerText is rebuilt on each call and stays empty when the row has no artist.
	headerText = "";
	if(artist != null) {
	    headerText += artist;
	}

	ViewBuilder.headerTitleText(titleTxt, title);
	ViewBuilder.headerSubTitleText(headerTxt, headerText);
    }

//-------------------------------------------------------------------------------------------

    /**
     * Reattaches the media player when this activity resumes
     */
    @Override
    protected void onResume() {
	super.onResume();
	// mediaPlayer is null until startStreaming runs, so a locked track has nothing to reattach.
	if(mediaPlayer != null)
	    mediaPlayer.reattach();
    }

//-------------------------------------------------------------------------------------------

    private class OnImageTouchListener implements View.OnTouchListener {
	/**
	 * Opens ImagePreview with the full-size image URL and the play count; the id and title extras
	 * are empty strings. Returning false leaves the touch event unconsumed.
	 */
	public boolean onTouch(View view, MotionEvent motionevent) {
	    Intent intent = new Intent(context, ImagePreview.class);
	    intent.putExtra(IntentExtras.get("thumbnail"), fullsizeUrl);
	    intent.putExtra(IntentExtras.get("id"), "");
	    intent.putExtra(IntentExtras.get("title"), "");
	    intent.putExtra(IntentExtras.get("count"), playCount);
	    startActivity(intent);
	    return false;
	}
    }

//-------------------------------------------------------------------------------------------

    private class BuyButtonRunnable implements Runnable {
	public void run() {
	    // When offline it shows a toast, passing 0 as the duration argument; otherwise it opens
	    // the Buy URL with an ACTION_VIEW intent.
	    if(!Utils.isNetworkUp()) {
		MoroToast.makeText(R.string.not_available_offline, 0);
	    } else {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(sevenDigitalUrl));
		startActivity(intent);
	    }
	}
    }

//-------------------------------------------------------------------------------------------

    /**
     * Called when we leave this activity.
     */
    @Override
    protected void onDestroy() {
        // WebViews are destroyed and the player cleaned up before super.onDestroy; the player is
        // only cleaned up if streaming had started.
        destroyWebViews();
		
        if(mediaPlayer != null)
        	mediaPlayer.cleanup();
        
        super.onDestroy();
    }

//-------------------------------------------------------------------------------------------
    
    private void destroyWebViews () {
    	if(!Utils.isEmpty(webViews)) {
    		for (WebView webView : webViews)
    			webView.destroy();
    	}
    }

//-------------------------------------------------------------------------------------------

    /**
     * Reattaches the media player and, if the media streamer is bound,
     * starts streaming the current track.
     */
    private void startStreaming() {
	// The player view is looked up here, not in onCreate, so it stays null for locked tracks.
	mediaPlayer = (MediaPlayerLayout)findViewById(R.id.media_player);
	mediaPlayer.reattach(true);
	// reattach(true) runs first, but the row is only handed over for streaming while the home
	// screen's media streamer is bound.
	if(AbstractHome.isMediaStreamerBound()) {
	    mediaPlayer.startStreaming(row);
	}
    }

//-------------------------------------------------------------------------------------------

    @SuppressWarnings("deprecation")
    private void createTabs(boolean isReloadComments) {
	// Selection goes back to the first tab before the old tabs are cleared, and the tabs are then
	// rebuilt from scratch on each call.
	mTabHost.setCurrentTab(0);
	mTabHost.clearAllTabs();

	Intent intentComments = new Intent(this, CommentsExtension.class);

	// On a reload after posting a comment, CLEAR_TOP is set on the comments intent.
	if(isReloadComments)
	    intentComments.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

	// With a null handler, onReceiveResult runs on whichever thread sends the result. It shares
	// the comment only for result code 120 with a non-empty body.
	intentComments.putExtra(IntentExtras.get("resultReceiver"),
	    new ResultReceiver(null) {
	    @Override
	    protected void onReceiveResult(int resultCode, Bundle resultData) {
		String body = resultData.getString(IntentExtras.get("commentBody"));
		if(!Utils.isEmpty(body) && 120 == resultCode)
			shareClickListener.execute("comment", body);
	    }
	});

	intentComments.putExtra(IntentExtras.get("comment_type"), "music");
	intentComments.putExtra(IntentExtras.get("guid"), itemId);
	intentComments.putExtra(IntentExtras.get("initiator"), AppSections.MUSIC);
	intentComments.putExtra(IntentExtras.get("likes"), likes);

    // The comments tab indicator gets index 0, and the notes and lyrics indicators both get 1.
    TabView tabViewComments = new TabView(this);
    tabViewComments.init(getString(R.string.comments), 0);
	mTabHost.addTab(mTabHost.newTabSpec(getString(R.string.comments)).setIndicator(tabViewComments).setContent(intentComments));

	// Tabs for notes and lyrics are added only for non-empty text; a null value from the row is
	// treated as empty. Comments is always the first tab, so index 0 is valid for setCurrentTab.
	if(notes != null && notes.length() > 0) {
		TabView tabViewNotes = new TabView(this);
		tabViewNotes.init(getString(R.string.notes), 1);
	    mTabHost.addTab(mTabHost.newTabSpec(getString(R.string.notes)).setIndicator(tabViewNotes).setContent(this));
	}

	if(lyrics != null && lyrics.length() > 0) {
		TabView tabViewLyrics = new TabView(this);
		tabViewLyrics.init(getString(R.string.lyrics), 1);
	    mTabHost.addTab(mTabHost.newTabSpec(getString(R.string.lyrics)).setIndicator(tabViewLyrics).setContent(this));
	}

	if(isReloadComments)
	    mTabHost.setCurrentTab(0);
	else
	    mTabHost.setCurrentTab(0);

	// Marks this activity as current and hides the spinner once the tabs exist.
	AppContext.setCurrentActivity(this);
	progress.setVisibility(View.GONE);
    }

//-------------------------------------------------------------------------------------------

    /**
     * Called once a comment has been posted; reloads the tabs and shares the comment.
     */
    public void onCommentPostedSuccessfully(String body) {
    	// Rebuilds the tabs with the reload flag so the comments content restarts, then shares the
    	// posted comment.
    	createTabs(true);
    	shareClickListener.execute("comment", body);
    }

//-------------------------------------------------------------------------------------------

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
	// This controller name keys the favorite preference and is passed to the favorite and like
	// listeners.
	final String controller = "MusicDetailViewController";
	prefMan = new PreferenceManager();
	// Reads itemId again from the extras, because the menu can be built before or after onCreate's
	// later steps.
	itemId 	= extras.getString(IntentExtras.get("guid"));

	// Cleared first so that building the menu again does not add duplicate items.
	menu.clear();
	commentClickListener = new OnCommentClickListener(itemId, parentId, "music", this);
	MoroMenuItem commentItem = new MoroMenuItem( getString(R.string.comment),
		R.drawable.ab_comment_icon, commentClickListener);
	menuHelper.addMenuOption(menu, commentItem);

	if(shareClickListener == null)
	    shareClickListener = new OnShareClickListener(itemId, null);
	MoroMenuItem shareItem = new MoroMenuItem(getString(R.string.share),
	    R.drawable.ab_share_icon, shareClickListener);
	menuHelper.addMenuOption(menu, shareItem);

	MoroMenuItem favoriteItem;
	// The favorite state is stored under "favortie_MusicDetailViewController_<itemId>", the detail
	// name Favorites opens. The spelling is part of the stored key, so changing it loses saved
	// favorites. If that preference is true, the icon is drawn in the theme's colored form.
	String favKey = StringHelper.build("favortie", "_", controller, "_", itemId);
	if(prefMan.getBooleanPreference(favKey)) {

		favoriteItem = new MoroMenuItem(getString(R.string.favorite),
										ThemeManager.getColoredBitmap(R.drawable.ab_favorite_icon, true),
										new OnFavoriteClickListener(itemId, controller, null));
	} else {
		favoriteItem = new MoroMenuItem(getString(R.string.favorite),
										R.drawable.ab_favorite_icon,
										new OnFavoriteClickListener(itemId, controller, null));
	}
	menuHelper.addMenuOption(menu, favoriteItem);

	// The like item shows the view built by LikeActionHelper around the same listener, instead of
	// a plain icon.
	OnLikeClickListener likeClickListener = new OnLikeClickListener(itemId,	controller,	this);
	MoroMenuItem likeItem = new MoroMenuItem(getString(R.string.like), R.drawable.ab_like_icon, likeClickListener);
	LikeActionHelper lah = new LikeActionHelper(itemId, controller, likeClickListener);
	likeItem.setView(lah.getView());
	menuHelper.addMenuOption(menu, likeItem);

	return super.onCreateOptionsMenu(menu);
    }

//-------------------------------------------------------------------------------------------

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
	Logger.loge(TAG, "** onActivityResult() MusicPreview **");
	AppContext.setCurrentActivity(this);
	// Both objects are otherwise only created in onCreateOptionsMenu, so they are rebuilt here if
	// a result arrives before the menu exists.
	if(prefMan == null)
	    prefMan = new PreferenceManager();
	if(commentClickListener == null)
	    commentClickListener = new OnCommentClickListener(itemId, parentId, "music", this);

	switch (requestCode) {
	// Request 117 uses the URI the comment listener stored. The upload path is set only on
	// RESULT_OK, but the comment action runs in every case.
	case 117:
	    Uri capturedImageUri = commentClickListener.getCapturedImageURI();
	    if(resultCode == Activity.RESULT_OK && capturedImageUri != null) {
		commentClickListener.setUploadPictureUri(StringHelper.getRealPathFromURI(capturedImageUri, this));
	    }
	    commentClickListener.execute();
	    break;
	// Request 118 takes the picked URI from the result intent, needing RESULT_OK and non-null
	// data, then runs the comment action either way.
	case 118:
	    if(resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
		commentClickListener.setUploadPictureUri(StringHelper.getRealPathFromURI(data.getData(), this));
	    }
	    commentClickListener.execute();
	    break;
	// Request 207 continues the comment action only if the user is now logged in.
	case 207:
	    if(prefMan.isLoggedIn()) commentClickListener.execute();
	    break;
	// Request 203 starts a social share only when logged in and the result carries a non-empty
	// accountType extra.
	case 203:
	    if(prefMan.isLoggedIn() && data != null && data.hasExtra(IntentExtras.get("accountType"))) {
		String accountType = data.getStringExtra(IntentExtras.get("accountType"));
		if(!Utils.isEmpty(accountType))
		    shareClickListener.socialShare(accountType);
	    }
	    break;
	default:
	    break;
	}
    }

//-------------------------------------------------------------------------------------------

	@Override
	public void onLikedSuccess(String body) {
	    // After a successful like, the share listener runs its "like" action.
	    shareClickListener.execute("like");
	}

//-------------------------------------------------------------------------------------------

	public void onTabChanged(String tabName) {
		// Any tab change re-registers this activity as the current one.
		AppContext.setCurrentActivity(this);
	}


}
