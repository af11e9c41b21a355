/*
 * Shows one video's detail screen. It reads the item id from the launching intent and requests the
 * videos feed through DataAccess; when onDataReady finds the item, it posts detailsReady to the UI
 * thread, which fills the header, the counts and the two tabs (comments and description). Tapping
 * the image either plays the video or, for a locked item, opens a QR screen with the numeric id.
 * Playback uses a remote lookup when the item has a token and video id, and otherwise the item's
 * own URL; each started playback pauses the shared music streamer and reports the play in the
 * background. The options menu and onActivityResult share the comment and share listeners, and
 * comment, like and login results all feed into them.
 */
package com.zalralor.app_553;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v4.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.zalralor.app_553.home.AbstractHome;
import com.zalralor.cache.DataAccess;
import com.zalralor.constants.AppSections;
import com.zalralor.constants.IntentExtras;
import com.zalralor.factory.ThreadFactory;
import com.zalralor.framework.AbstractFragmentTabActivity;
import com.zalralor.helpers.AppContext;
import com.zalralor.helpers.HttpClient;
import com.zalralor.helpers.LikeActionHelper;
import com.zalralor.helpers.LockedContentManager;
import com.zalralor.helpers.Logger;
import com.zalralor.helpers.PreferenceManager;
import com.zalralor.helpers.ShareActionHelper;
import com.zalralor.helpers.StringHelper;
import com.zalralor.helpers.ThemeManager;
import com.zalralor.helpers.Utils;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.models.DataRow;
import com.zalralor.models.MoroMenuItem;
import com.zalralor.models.VideosModel;
import com.zalralor.userActions.OnCommentClickListener;
import com.zalralor.userActions.OnFavoriteClickListener;
import com.zalralor.userActions.OnLikeClickListener;
import com.zalralor.userActions.OnShareClickListener;
import com.zalralor.userActions.OnUserActionCommentPost;
import com.zalralor.userActions.OnUserActionLiked;
import com.zalralor.viewHolders.EnhancedMediaViewHolder;
import com.zalralor.views.MoroToast;
import com.zalralor.views.TabView;
import com.zalralor.views.ThreadedImageView;

import org.json.JSONObject;

/**
 * Also receives the comment-posted and liked callbacks, and passes both on to the share listener.
 */
public class VideosPreview extends AbstractFragmentTabActivity implements OnUserActionCommentPost, OnUserActionLiked, TabHost.OnTabChangeListener {

	public static final String TAG = VideosPreview.class.getName();

	/**
	 * Created in onCreateOptionsMenu or lazily in onActivityResult; camera and gallery results
	 * complete the comment it holds, including its captured image URI.
	 */
	private OnCommentClickListener commentClickListener;
	/**
	 * Created once in onCreate and reused by the menu; detailsReady sets its title and body, and
	 * comment, like and login results call it.
	 */
	private OnShareClickListener shareClickListener;
	private PreferenceManager prefMan;
	private LockedContentManager lockedMan;

	/**
	 * Guid from the intent extras; it is the key for getVideo, the comment, favorite and like
	 * listeners, and checkForUnlock.
	 */
	private String itemId;
	/**
	 * When it equals "unlock", checkForUnlock unlocks a hidden item as soon as its details arrive.
	 */
	private String initiator;
	private DataRow item;
	/**
	 * Filled from the item in detailsReady; createTabs falls back to the title when it is empty.
	 */
	private String description;
	/**
	 * Null until detailsReady, so the first initAvatar call in onCreate shows only the placeholder
	 * frame.
	 */
	private String avatarUrl;
	/**
	 * Written by the lookup thread in playBCVideo and read by bcVideoReady after the post to
	 * handler.
	 */
	private String bcUrl;
	private String buyUrl;

	private RelativeLayout progress;
	private VideosModel dataModel;
	private EnhancedMediaViewHolder vh = new EnhancedMediaViewHolder();
	/**
	 * Only ever "0" here, passed as the parent of new comments.
	 */
	private String parentId = "0";

	// register to the group
	{
		// Runs before the constructor body, so every instance is added under the class name, and
		// onDestroy removes that same key.
		Videos.GROUP.add( TAG, this );
	}

	
	/**
	 * Views must be bound and the share listener created before getVideoDetail, because the data
	 * callback posts detailsReady, which uses both.
	 */
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		setContentView( R.layout.videos_preview );

		lockedMan = LockedContentManager.getInstance();

		configActionBar( getString(R.string.video) );
		ViewBuilder.windowBackground( findViewById( R.id.window_container ));
		super.initBackground();
		super.initTabHost();

		progress = (RelativeLayout) findViewById( R.id.progress_component_large );

		vh.titleWrapper = (RelativeLayout) findViewById( R.id.title_wrapper );
		vh.titleWrapper.setBackgroundDrawable( ThemeManager.getTransparentTitleBackground() );
		vh.titleWrapper.setVisibility( View.GONE );
		vh.title = (TextView) findViewById( R.id.title );
		vh.mediaImage = (ThreadedImageView) findViewById( R.id.media_image );
		vh.avatarGloss = (ImageView) findViewById( R.id.avatar_gloss );
		vh.avatarGloss.setBackgroundDrawable( getResources().getDrawable( R.drawable.diagonal_gloss ));
		vh.avatarGloss.setVisibility( View.GONE );
		vh.statsContainer = (RelativeLayout) findViewById( R.id.stats_container );
		vh.statsContainer.setBackgroundDrawable( getResources().getDrawable( R.drawable.stats_background ));
		vh.playImage = (ImageView) findViewById( R.id.play_image );
		vh.playImage.setImageDrawable( getResources().getDrawable( R.drawable.stats_play_icon ));
		vh.playCountTxt = (TextView) findViewById( R.id.play_count_text );
		vh.likeImage = (ImageView) findViewById( R.id.like_image );
		vh.likeImage.setImageDrawable( getResources().getDrawable( R.drawable.like_icon_gray ));
		vh.likeCountTxt = (TextView) findViewById( R.id.like_count_text );
		vh.commentsImage = (ImageView) findViewById( R.id.comments_image );
		vh.commentsImage.setImageDrawable( getResources().getDrawable( R.drawable.comments_icon_gray ));
		vh.commentCountTxt = (TextView) findViewById( R.id.comments_count_text );

		// extras is supplied by the base class.
		itemId = extras.getString( IntentExtras.get("guid") );
		initiator = extras.getString( IntentExtras.get("initiator") );

		if( shareClickListener == null ) {
			shareClickListener = new OnShareClickListener( itemId, null );
		}

		initAvatar();
		getVideoDetail();
	}


	/**
	 * Shows the large spinner and asks DataAccess for the detail feed; the answer comes back
	 * through onDataReady or onDataError, and both paths hide the spinner.
	 */
	private void getVideoDetail() {
		progress.setVisibility( View.VISIBLE );
		serviceUrl = confMan.getVideosDetailUrl( itemId );
		DataAccess.getInstance().getData(serviceUrl, false, AppSections.VIDEOS_PREVIEW, this);
	}


	@Override
	protected String getBackgroundImageUrl() {
		return confMan.getVideosBackgroundUrl();
	}


	/**
	 * Rebuilds the header image from scratch so it can run again after a rotation or once
	 * avatarUrl arrives: height 225 in portrait, 135 in landscape, with a 50 by 50 play icon on
	 * top.
	 */
	private void initAvatar() {
		vh.mediaImage.removeAllViews();
		vh.mediaImage.setScaleType( ImageView.ScaleType.CENTER_CROP );
		vh.mediaImage.setChildImageSize( 50, 50 );
		vh.mediaImage.setChildImage( R.drawable.play_circle_icon );

		int height = 225;
		if( Utils.isLandscapeMode( context )) {
			height = 135;
		}

		vh.mediaImage.initFillHorizontal( null, null, height );
		// Loading is skipped while avatarUrl is still empty, which leaves the placeholder in
		// place.
		if( !Utils.isEmpty( avatarUrl ) ) {
			vh.mediaImage.setImageUrl( avatarUrl );		
		}		
	}


	/**
	 * View work is handed to handler instead of running here; a feed without this itemId counts as
	 * an error and only hides the spinner.
	 */
	public void onDataReady( Object data ) {
		dataModel = (VideosModel) data;
		item =  dataModel.getVideo( itemId );
		if( item != null ) {
			handler.post( detailsReady );
		} else {
			handler.post( error );
		}
	}


	public void onDataError( Exception e ) {
		handler.post( error );
	}



	@Override
	protected void onDestroy() {
		super.onDestroy();
		Videos.GROUP.remove( TAG );
	}


	/**
	 * Rebuilds both tabs from the current fields, so it must run after detailsReady has set
	 * description and buyUrl; with reloadComments true, FLAG_ACTIVITY_CLEAR_TOP makes the TabHost
	 * restart the embedded activities instead of reusing them, which is how a new comment shows
	 * up.
	 */
	private void createTabs( boolean reloadComments ) {
		mTabHost.setCurrentTab(0);
		mTabHost.clearAllTabs();

		// Comments Tab
		Intent intent = new Intent( context, CommentsExtension.class );	

		if( reloadComments ) {
			intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
		}

		intent.putExtra( IntentExtras.get("comment_type"), "video" );
		intent.putExtra( IntentExtras.get("guid"), itemId );

		// With no Handler, onReceiveResult runs on the thread that sends the result; only a
		// non-empty body with result code 120 is shared as a comment.
		intent.putExtra( IntentExtras.get("resultReceiver"), new ResultReceiver( null ) {
			@Override
			protected void onReceiveResult( int resultCode, Bundle resultData ) {
				String commentBody = resultData.getString( IntentExtras.get("commentBody") );
				if( !Utils.isEmpty( commentBody ) ) {
					if( 120 == resultCode ) {
						shareClickListener.execute( "comment", commentBody );
					}
				}
			}
		});

		TabView tv = new TabView( this );
		String caption = getString( R.string.comments );
		tv.init( caption, 0 );

		mTabHost.addTab( mTabHost.newTabSpec(caption).setIndicator(tv).setContent(intent) );

		// Description Tab
		Intent descIntent = new Intent( context, VideosPreviewDescription.class );
		// clear top too
		if( reloadComments ) {
			descIntent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
		}

		// Example: an item with an empty description gets its title as the description tab's text.
		if( item != null && Utils.isEmpty( description ) ) {
			description = item.getValue( R.string.K_TITLE );
		}

		descIntent.putExtra( IntentExtras.get("description"), description );
		descIntent.putExtra( IntentExtras.get("buyUrl"), buyUrl );

		TabView tv2 = new TabView( this );
		caption = getString( R.string.description );
		tv2.init( caption, 1);

		mTabHost.addTab( mTabHost.newTabSpec(caption).setIndicator(tv2).setContent(descIntent) );
		// The comments tab is selected after the rebuild, and AppContext is pointed back at this
		// activity once the embedded activities have started.
		mTabHost.setCurrentTab(0);
		AppContext.setCurrentActivity( this );
	}


	/**
	 * Used for locked items; a missing or non-numeric id makes parseLong throw, so the error is
	 * logged and nothing is opened.
	 */
	private void launchQR() {
		Long videoId = null;
		try {
			videoId = Long.parseLong( item.getValue( R.string.K_ID ));
		} catch( Exception e ) {
			Logger.loge( TAG, e.toString());
			return;
		}

		Intent intent = new Intent( context, QRLaunch.class );
		intent.putExtra( IntentExtras.get("id"), videoId );
		startActivity( intent );
	}



	/**
	 * Posted from the lookup thread so that the toast is shown on the UI thread.
	 */
	private Runnable errorVideoPlay = new Runnable() {
		public void run() {
			MoroToast.makeText( R.string.error_cannot_play_video, 0 );	
		}
	};


	/**
	 * The network lookup runs on its own thread; on success it stores the returned stream URL in
	 * bcUrl and posts bcVideoReady, and any failure, including bad JSON or a missing field, posts
	 * errorVideoPlay instead.
	 */
	private void playBCVideo( final String bcToken, final String bcVideoId ) {

		ThreadFactory.newThread( new Runnable() {
			public void run() {
				try {
					String bcServiceUrl =
						String.format( "http://api.brightcove.com/services/library?command=find_video_by_id" + 
										"&video_id=%s" + 
										"&video_fields=renditions,length,name,flvurl" +
										"&media_delivery=http" +
										"&token=%s", bcVideoId, bcToken );

					JSONObject bcJSON = HttpClient.readJsonFromUrl( bcServiceUrl );
					bcUrl = (String) bcJSON.get( "FLVURL" );
					handler.post( bcVideoReady );
				} catch( Exception e ) {
					Logger.loge( TAG, e.toString() );
					handler.post( errorVideoPlay );
				}
			}
		}, StringHelper.build( TAG, "->", "logVideoPlay()" ) ).start();	
	}

	
	/**
	 * setDataAndType keeps the same URI but adds the generic video MIME type so a video player
	 * handles it; after launch, music is paused and the play is logged, just as on the direct
	 * path.
	 */
	private Runnable bcVideoReady = new Runnable() {
		public void run() {
			Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse( bcUrl ) );
			intent.setDataAndType(Uri.parse( bcUrl ), "video/*");
			startActivity( intent );					
			pauseMusic();
			logVideoPlay();									
		}
	};
	

	/**
	 * Chooses the source in order: a token plus a video id goes to the remote lookup, else a URL
	 * that some activity can view, else a toast. Example: a URL ending in .3gp is sent with the
	 * video MIME type, while a page URL without a listed extension or marker is opened with a
	 * plain VIEW intent.
	 */
	private void playVideo() {

		String bcToken = item.getValue( R.string.K_BC_TOKEN );
		String bcVideoId = item.getValue( R.string.K_BC_VIDEO_ID );
		String url = item.getValue( R.string.K_URL );

		try {
			if( !Utils.isEmpty( bcToken ) && !Utils.isEmpty( bcVideoId )) {
				playBCVideo( bcToken, bcVideoId );
			} else if( !Utils.isEmpty( url ) && Utils.isIntentAvailable( context, Intent.ACTION_VIEW, Uri.parse(url))) {
				Intent intent = null;

				if( url.contains(".m4v") 
						|| url.contains(".3gp") 
						|| url.contains(".m3u8")
						|| url.contains("videoMime" )) {
					intent = new Intent( Intent.ACTION_VIEW );
					intent.setDataAndType(Uri.parse( url ), "video/*");
				} else {
					intent = new Intent( Intent.ACTION_VIEW, Uri.parse(url) );
				}

				startActivity( intent );
				pauseMusic();
				logVideoPlay();
			} else {
				MoroToast.makeText( R.string.error_cannot_play_video, 0 );	
			}
		} catch( Exception e ) {
			// Failures such as no activity for the intent end in the same toast, so a tap always
			// gives feedback.
			Logger.loge( TAG, e.toString() );
			MoroToast.makeText( R.string.error_cannot_play_video, 0 );
		}
	}


	/**
	 * Only hides the spinner; the header keeps its placeholder and no tabs are created.
	 */
	private Runnable error = new Runnable() {
		public void run() {
			progress.setVisibility( View.GONE );
		}
	};



	private Runnable detailsReady = new Runnable() {
		public void run() {
			// checkForUnlock runs first so that getItemState sees any unlock this visit performs.
			checkForUnlock();
			// state 1 means the item is locked
			if( lockedMan.getItemState( item.getValue(R.string.K_GUID), item.getValue(R.string.K_UNLOCK_GROUP_ID),
										AppSections.VIDEOS, item.getValue(R.string.K_HIDDEN) ) == 1 ) {
				vh.mediaImage.setChildImage( R.drawable.lock_icon );

				vh.mediaImage.setOnClickListener( new View.OnClickListener() {
					public void onClick( View v ) {
						launchQR();
					}
				});
			} else {
				vh.mediaImage.setOnClickListener( new View.OnClickListener() {
					public void onClick( View v ) {
						playVideo();
					}
				});
			}



			description = item.getValue( R.string.K_DESCRIPTION );
			buyUrl = item.getValue( R.string.K_BUY_URL );
			// A buy URL containing that marker is blanked, so the description tab receives an
			// empty one.
			if( !Utils.isEmpty( buyUrl ) && buyUrl.indexOf( "itunes" ) > -1 ) {
				buyUrl = "";
			}

			// Tabs are built before avatarUrl is set; the later initAvatar call then loads the
			// full-size image.
			createTabs( false );

			String videoTitle = item.getValue( R.string.K_TITLE );
			avatarUrl = item.getValue( R.string.K_FULL_SIZE );
			String playCnt = StringHelper.formatCount( item.getValue( R.string.K_PLAYS ));
			String likeCnt = StringHelper.formatCount( item.getValue( R.string.K_LIKES ));
			String commentCnt = StringHelper.formatCount( item.getValue( R.string.K_TOTAL_COMMENTS ));

			initAvatar();
			vh.avatarGloss.setVisibility( View.VISIBLE );
			vh.title.setText(  videoTitle  );
			vh.titleWrapper.setVisibility( View.VISIBLE );
			vh.playCountTxt.setText( playCnt );
			vh.likeCountTxt.setText( likeCnt );
			vh.commentCountTxt.setText( commentCnt );
			shareClickListener.setItemTitle( videoTitle );
			shareClickListener.setMessageBody( ShareActionHelper.makeShareEmailBody( videoTitle ) );

			progress.setVisibility( View.GONE );
		}
	}; // end Runnable



	/**
	 * Unlocks only when the screen was opened with initiator "unlock", the guid is present and the
	 * item's hidden flag is "1"; the unlock group and method come from the item.
	 */
	private void checkForUnlock() {
		if( !Utils.isEmpty( initiator ) ) {
			if( initiator.equals( "unlock" ) ) {
				if( !Utils.isEmpty( itemId ) && item.getValue(R.string.K_HIDDEN).equals( "1" ) ) {
					lockedMan.unlockItem( itemId, item.getValue(R.string.K_UNLOCK_GROUP_ID), 
											AppSections.VIDEOS, item.getValue(R.string.K_UNLOCK_METHOD) );
				}
			}
		}
	}




	/**
	 * After a rotation only the header image is rebuilt, so it picks up the height for the new
	 * orientation.
	 */
	@Override
	protected void handleConfigurationChange() {
		initAvatar();
	}



	// Called when comment is posted
	@Override
	public void onCommentPostedSuccessfully( String commentBody ) {
		// Passing true restarts the tab activities so the comments list reloads; the comment is
		// then offered to the share listener.
		createTabs( true );
		shareClickListener.execute( "comment", commentBody );
	}


	/**
	 * Sends a GET to the plays URL for the item id without waiting for it; the response string is
	 * ignored.
	 */
	private void logVideoPlay() {

		ThreadFactory.newThread( new Runnable() {
			public void run() {
				String url = confMan.getVideoPlaysUrl( item.getValue( R.string.K_ID ));
				HttpClient httpClient = HttpClient.getInstance( context );
				httpClient.makeHttpGetRequestGetString( url );
			}
		}, StringHelper.build( TAG, "->", "logVideoPlay()" ) ).start();
	}

	/**
	 * The streamer is touched only when it is bound, so playback also works with no music service
	 * running.
	 */
	private void pauseMusic() {
		if( AbstractHome.isMediaStreamerBound() ) {
			AbstractHome.getMediaStreamer().pause();
		}
	}



	/**
	 * This reads itemId again from extras and replaces commentClickListener each time;
	 * onActivityResult creates its own when a result arrives before the menu is built. The
	 * favorite key must match the one OnFavoriteClickListener writes, spelling
	 * included.
	 */
	public boolean onCreateOptionsMenu( Menu menu ) {

		// A fresh PreferenceManager is made each time the menu is built; onActivityResult makes
		// one only if it is still null.
		this.prefMan = new PreferenceManager();

		itemId = extras.getString( IntentExtras.get("guid") );
		final String controller = "VideoDetailViewController";

		// Clearing first keeps repeated calls from stacking duplicate options.
		menu.clear();

		// Comment item
		commentClickListener =  new OnCommentClickListener( itemId, parentId, "video", this );
		MoroMenuItem item = new MoroMenuItem( getString( R.string.comment ), R.drawable.ab_comment_icon, commentClickListener );
		menuHelper.addMenuOption( menu, item );

		// Share item
		if( shareClickListener == null ) {
			shareClickListener = new OnShareClickListener( itemId, null );
		}
		item = new MoroMenuItem( getString( R.string.share ), R.drawable.ab_share_icon, shareClickListener );
		menuHelper.addMenuOption( menu, item );

		// Favorite item, highlighted when already a favorite
		final String favKey = StringHelper.build( "favortie", "_", controller, "_", itemId );
		item = null;
		// A stored true selects the colored icon, so an existing favorite shows highlighted.
		if( prefMan.getBooleanPreference( favKey ) == true ) {
			item = new MoroMenuItem( getString( R.string.favorite ), 
					ThemeManager.getColoredBitmap( R.drawable.ab_favorite_icon, true ), 
					new OnFavoriteClickListener( itemId, controller, null ) );

		} else {
			item = new MoroMenuItem( getString( R.string.favorite ), R.drawable.ab_favorite_icon, 
					new OnFavoriteClickListener( itemId, controller, null ) );
		}
		menuHelper.addMenuOption( menu, item );


		// Like action
		OnLikeClickListener likeListener = new OnLikeClickListener( itemId, controller, this );
		item = new MoroMenuItem( getString( R.string.like ), R.drawable.ab_like_icon, likeListener );	
		LikeActionHelper actionHelper = new LikeActionHelper( itemId, controller, likeListener );
		// The like option shows the helper's custom view instead of the plain icon.
		item.setView( actionHelper.getView() );
		menuHelper.addMenuOption( menu, item );

		return super.onCreateOptionsMenu( menu );
	}



	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data ) {

		AppContext.setCurrentActivity( this );
		if( prefMan == null ) {
			prefMan = new PreferenceManager();
		}
		if( commentClickListener == null ) {
			commentClickListener = new OnCommentClickListener( itemId, parentId, "video", this );
		}

		switch ( requestCode ) {

		// Take picture from camera
		case 117:
			// The camera writes to the URI the listener chose, so only the listener can supply it;
			// execute is called whether or not a picture was taken.
			Uri u = commentClickListener.getCapturedImageURI();
			if( resultCode == RESULT_OK && u != null ) {
				String s = StringHelper.getRealPathFromURI(u, this);
				commentClickListener.setUploadPictureUri( s );
			}
			commentClickListener.execute();

			break;

			// Pick an image from gallery
		case 118:
			// Gallery results carry the picked image's URI in data, which is turned into a file
			// path for the upload.
			if( resultCode == RESULT_OK && data != null && data.getData() != null ) {
				String s = StringHelper.getRealPathFromURI( data.getData(), this );
				commentClickListener.setUploadPictureUri( s );
			}
			commentClickListener.execute();
			break;

			// Comment once logged in
			case 207:
				if( prefMan.isLoggedIn() ) {
					commentClickListener.execute();
				}
				break;

			// Login from settings (share)
			case 203:
				// After a login started from sharing, the returned account type selects the social
				// share to run; nothing happens when it is missing or empty.
				if( prefMan.isLoggedIn() && data != null ) {
					if( data.hasExtra( IntentExtras.get("accountType") ) ) {
						String accountType = data.getStringExtra( IntentExtras.get("accountType") );

						if( !Utils.isEmpty( accountType ) ) {
							shareClickListener.socialShare( accountType );
						}
					}
				}
				break;
		}
	}

	@Override
	public void onLikedSuccess( String serverResponse ) {
		// A successful like is passed on to the share listener as a like action.
		shareClickListener.execute( "like" );
	}

	/**
	 * Each tab switch points AppContext back at this activity.
	 */
	public void onTabChanged( String tabId ) {
		AppContext.setCurrentActivity( this );
	}
}
