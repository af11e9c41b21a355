/*
 * Shows the detail screen for one location. onCreate reads the item's guid from the extras, sets
 * up the views and the share listener, and asks DataAccess for the location data. DataAccess
 * answers through onDataReady or onDataError, which post the error or locationReady task to the
 * handler so that views change only there. locationReady fills in the header, title and share
 * details, then builds the Info and Comments tabs. The options menu and onActivityResult share the
 * itemId, shareClickListener and commentClickListener fields to carry out comment, share, favorite
 * and like actions, including ones that resume after another activity returns.
 */
package com.zalralor.app_553;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v4.view.Menu;
import android.view.View;
import android.widget.ImageView;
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
import com.zalralor.models.LocationsModel;
import com.zalralor.models.MoroMenuItem;
import com.zalralor.userActions.OnCommentClickListener;
import com.zalralor.userActions.OnFavoriteClickListener;
import com.zalralor.userActions.OnLikeClickListener;
import com.zalralor.userActions.OnShareClickListener;
import com.zalralor.userActions.OnUserActionCommentPost;
import com.zalralor.userActions.OnUserActionLiked;
import com.zalralor.views.TabView;
import com.zalralor.views.ThreadedImageView;

public class LocationsPreview extends AbstractFragmentTabActivity implements 
			OnUserActionCommentPost, OnUserActionLiked {
	public static final String TAG = LocationsPreview.class.getName();
	
	//Data
	private PreferenceManager prefMan;
	
	/**
	 * Holds the whole model delivered by onDataReady; the row shown is looked up in it by itemId.
	 */
	private LocationsModel dataModel;
	
	/**
	 * The guid from the launch extras, read again in onCreateOptionsMenu; it keys the data
	 * request, the tabs and every action listener.
	 */
	private String itemId;
	/**
	 * Set only in onDataReady and non-null whenever locationReady runs, since a missing row posts
	 * the error task instead.
	 */
	private DataRow item;
	
	private OnCommentClickListener commentClickListener;
	private OnShareClickListener shareClickListener;
	
	//UI
	private ThreadedImageView headerImage;
	private RelativeLayout progress;
	
	/**
	 * Stays null until locationReady runs, so initAvatar shows no header image before the data
	 * arrives.
	 */
	private String headerUrl;
	
	/**
	 * Only hides the spinner; no tabs are built, so the screen stays empty apart from the header
	 * area.
	 */
	private Runnable error = new Runnable() {
		public void run() {
			progress.setVisibility(View.GONE);
		}
	};
	
	private Runnable locationReady = new Runnable() {
		public void run() {
			// headerUrl has to be set before initAvatar, because the call from onCreate ran while
			// it was still null and did nothing.
			headerUrl = item.getValue("imgurl");
			initAvatar();
			
			String name = item.getValue("name");
			String address = item.getValue("address");
			String city = item.getValue("city");
			String state = item.getValue("state");
			String country = item.getValue("country");
			String postal_code = item.getValue("postal_code");
			
			StringBuffer locationBody = new StringBuffer(address.trim()).append("\n");
			locationBody.append(city);
			if (!Utils.isEmpty(state)) {
				locationBody.append(", ").append(state).append("  ");
			}
			
			locationBody.append(postal_code);
			if (!Utils.isEmpty(country)) {
				locationBody.append("\n").append(country);
			}
			
			getSupportActionBar().setTitle(name);
			
			// Uses the listener created in onCreate, so onCreate must run before this task can be
			// posted.
			shareClickListener.setItemTitle(name);
			shareClickListener.setMessageBody(ShareActionHelper.makeShareEmailBody(name));
			shareClickListener.setAddContact(true);
			shareClickListener.setAdditionalItem(item);
			
			// Passing false adds no clear-top flags and leaves the Info tab selected.
			createTabs(false);
			
			progress.setVisibility(View.GONE);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.tabbed_detail_view);
		
		configActionBar();
		
		ViewBuilder.windowBackground(findViewById(R.id.window_container));
        
		super.initBackground();
		
		super.initTabHost();
		
		progress = (RelativeLayout) findViewById(R.id.progress_component_large);
		headerImage = (ThreadedImageView) findViewById(R.id.header_image);
		// headerUrl is still null here, so this call does nothing; it is repeated once the data
		// arrives.
		initAvatar();
		
		//Get extras
		itemId = extras.getString(IntentExtras.get("guid"));
		
		if (shareClickListener==null) {
			shareClickListener = new OnShareClickListener(itemId, null);
		}
		
		getLocation();
	}
	
	private void getLocation() {
		progress.setVisibility(View.VISIBLE);
		
		serviceUrl = confMan.getLocationsDetailUrl(itemId);
		// The result comes back asynchronously through onDataReady or onDataError on this
		// activity.
		DataAccess.getInstance().getData(serviceUrl, false, AppSections.LOCATIONS_PREVIEW, this, 60000L); 
	}
	
	/**
	 * Rebuilds both tabs from scratch. When isReloadComments is true, both tab intents get
	 * FLAG_ACTIVITY_CLEAR_TOP and the Comments tab is selected, so it shows the newly posted
	 * comment.
	 */
	private void createTabs(boolean isReloadComments) {
		mTabHost.setCurrentTab(0);
    	mTabHost.clearAllTabs();
    	
    	Intent intent;
    	
    	// Info Tab
    	intent = new Intent(context, LocationsInfo.class);
    	if (isReloadComments) {
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}
    	// The Info tab gets the whole row, so it needs no fetch of its own.
    	intent.putExtra(IntentExtras.get("object"), item);
    	TabView tabView = new TabView(this);
    	String caption = getString(R.string.info);
    	tabView.init(caption, 0);
        mTabHost.addTab(mTabHost.newTabSpec(caption).setIndicator(tabView).setContent(intent));
        
    	// Comments Tab
    	intent = new Intent(context, CommentsExtension.class);
    	if (isReloadComments) {
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}
		// With a null handler, onReceiveResult runs on whichever thread sends the result. A
		// non-empty comment body is passed to the share listener only when the result code is 120.
		ResultReceiver resultReceiver = new ResultReceiver(null) {
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				String commentBody = resultData.getString(IntentExtras.get("commentBody"));
				if (!Utils.isEmpty(commentBody)) {
					if (120==resultCode) {
						shareClickListener.execute("comment", commentBody);
					}
				}
			}
		};
		intent.putExtra(IntentExtras.get("resultReceiver"), resultReceiver);
    	intent.putExtra(IntentExtras.get("comment_type"), "locations");
    	intent.putExtra(IntentExtras.get("guid"), itemId);
    	intent.putExtra(IntentExtras.get("bgFromParent"), true);
    	
        TabView tabView1 = new TabView(this);
        caption = getString(R.string.comments);
        tabView1.init(caption, 1);
        mTabHost.addTab(mTabHost.newTabSpec(caption).setIndicator(tabView1).setContent(intent));
        
        if (isReloadComments) {
        	mTabHost.setCurrentTab(1);
        } else {
        	mTabHost.setCurrentTab(0);
        }
	}
	
	private void initAvatar() {
		// Does nothing when the URL is empty or equals "0", which leaves the header in its
		// previous state.
		if (!Utils.isEmpty(headerUrl) && !headerUrl.equals("0")) {
			headerImage.removeAllViews();
			int height = Utils.getDeviceHeight(context);
			boolean smallScreenPortrait = !Utils.isLandscapeMode(context);
			// Worked cases: portrait uses FIT_XY and is shown; landscape with a height of 800 is
			// over 600, so it uses CENTER_CROP and is shown; landscape with a height of 480 is
			// hidden.
			boolean largeScreenLandscape = !smallScreenPortrait && height>600;
			
			if (smallScreenPortrait) {
				headerImage.setScaleType(ImageView.ScaleType.FIT_XY);
			} else if (largeScreenLandscape) {
				headerImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
			}

			// The header is hidden in landscape on short screens
			if (smallScreenPortrait || largeScreenLandscape) { 
				headerImage.initFillHorizontal(null, null, Utils.getPreviewAvatarHeight(0.28F));
				headerImage.setImageUrl(headerUrl);
				headerImage.setVisibility(View.VISIBLE);
			} else {
				headerImage.setVisibility(View.GONE);
			}
		}
	}
	
	@Override
	protected String getBackgroundImageUrl() {
		return confMan.getLocationsBackgroundUrl();
	}

	public void onDataError(Exception e) {
		handler.post(error);
	}

	/**
	 * The cast assumes the LOCATIONS_PREVIEW request always delivers a LocationsModel.
	 */
	public void onDataReady(Object data) {
		// item stays null if the model has no row for itemId; the error task is posted then
		// instead of locationReady.
		dataModel = (LocationsModel) data;
		item = dataModel.getLocation(itemId);
		if (item == null) {
			handler.post(error);
			return;
		}
		handler.post(locationReady);
	}
	
	/**
	 * Rebuilds the tabs in reload mode so the Comments tab reopens and is selected, then passes
	 * the posted text to the share listener.
	 */
	public void onCommentPostedSuccessfully(String commentBody) {
		createTabs(true);
		shareClickListener.execute("comment", commentBody);
	}
	
	@Override
	protected void handleConfigurationChange() {
		// Re-evaluates orientation and height, so the header can switch scale type or be hidden
		// after a rotation.
		initAvatar();
	}
	
	/**
	 * Clears the menu and adds four items in this order: comment, share, favorite, like. itemId is
	 * read from the extras again so the listeners built here have it even if the menu is created
	 * early.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    prefMan = new PreferenceManager();
	    itemId = extras.getString(IntentExtras.get("guid"));
	    
	    String controller = "LocationsDetailViewController";
	    
		menu.clear();
		
		// Comment
		commentClickListener = new OnCommentClickListener(itemId, "0", "locations", this);
		MoroMenuItem moroMenuItem = new MoroMenuItem(getString(R.string.comment), R.drawable.ab_comment_icon, commentClickListener);
		menuHelper.addMenuOption(menu, moroMenuItem);

		// Share
		if (shareClickListener==null) {
			shareClickListener = new OnShareClickListener(itemId, null);
		}
		MoroMenuItem moroMenuItem1 = new MoroMenuItem(getString(R.string.share), R.drawable.ab_share_icon, shareClickListener);
		menuHelper.addMenuOption(menu, moroMenuItem1);
		
		// Favorite
		String favKey = StringHelper.build("favortie", "_", controller, "_", itemId);
		MoroMenuItem moroMenuItem2;
		// A true stored boolean under the key built from "favortie", the controller name and
		// itemId selects the colored icon; both branches attach the same kind of listener.
		if (prefMan.getBooleanPreference(favKey)) {
			moroMenuItem2 = new MoroMenuItem(getString(R.string.favorite), ThemeManager.getColoredBitmap(R.drawable.ab_favorite_icon, true), new OnFavoriteClickListener(itemId, controller, null));
		} else {
			moroMenuItem2 = new MoroMenuItem(getString(R.string.favorite), R.drawable.ab_favorite_icon, new OnFavoriteClickListener(itemId, controller, null));
		}
		menuHelper.addMenuOption(menu, moroMenuItem2);
		  
		//Like
		OnLikeClickListener likeListener = new OnLikeClickListener(itemId, controller, this);
		MoroMenuItem moroMenuItem3 = new MoroMenuItem(getString(R.string.like), R.drawable.ab_like_icon, likeListener);
		LikeActionHelper likeActionHelper = new LikeActionHelper(itemId, controller, likeListener);
		// The like item uses the helper's custom view in place of a plain icon.
		moroMenuItem3.setView(likeActionHelper.getView());
		menuHelper.addMenuOption(menu, moroMenuItem3);
		
	    return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		AppContext.setCurrentActivity(this);
		// prefMan and commentClickListener are normally created in onCreateOptionsMenu; they are
		// created here when that has not run, so the branches below never see them as null.
		if (prefMan==null) {
			prefMan = new PreferenceManager();
		}
		if (commentClickListener==null) {
			commentClickListener = new OnCommentClickListener(itemId, "0", "locations", this);
		}
		
		switch (requestCode) {
		// Resumes the comment action only if the user is now logged in.
		case 207:
			if (prefMan.isLoggedIn()) {
				commentClickListener.execute();
			}
			break;
			
		case 203:
			if (prefMan.isLoggedIn()) {
				// Shares only when the result carries a non-empty accountType extra; this relies
				// on shareClickListener having been created in onCreate.
				if (data!=null && data.hasExtra(IntentExtras.get("accountType"))) {
					String shareType = data.getStringExtra(IntentExtras.get("accountType"));
					if (!Utils.isEmpty(shareType)) {
						shareClickListener.socialShare(shareType);
					}
				}
			}
			break;
		case 117:
			Uri capturedImageURI = commentClickListener.getCapturedImageURI();
		    // The captured photo is attached only on RESULT_OK, but the comment action resumes in
		    // either case, so a cancelled capture continues without a picture.
		    if (resultCode == Activity.RESULT_OK && capturedImageURI!=null) {  
		    	commentClickListener.setUploadPictureUri(StringHelper.getRealPathFromURI(capturedImageURI, this));
		    }
		    commentClickListener.execute();
		    break;
		case 118:
			// Same as the capture case, except the picture's URI comes from the returned intent's
			// data.
			if (resultCode == Activity.RESULT_OK && data!=null && data.getData()!=null) {
				commentClickListener.setUploadPictureUri(StringHelper.getRealPathFromURI(data.getData(), this));
			}
			commentClickListener.execute();
			break;
		}
	}

	public void onLikedSuccess(String serverResponse) {
		// Forwards a successful like to the share listener as a "like" action.
		shareClickListener.execute("like");
	}
}
