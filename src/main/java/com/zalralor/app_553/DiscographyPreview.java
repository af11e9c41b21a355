/*
 * Shows the details of one discography entry in a header plus two tabs. onCreate reads the item id
 * from the intent extras and requests detail data from DataAccess. The onDataReady callback picks
 * the row for that id and posts albumReady, or posts error if the row is missing, so all view work
 * goes through handler rather than running inside the data callback. albumReady fills the header
 * and starts avatar loading on a background thread, whose sized bitmap is later applied by
 * imageReady. It then builds the info and comments tabs. The share and comment listeners are
 * shared by the options menu, onActivityResult and the comment and like callbacks, and each of
 * these creates them if they are missing.
 */
package com.zalralor.app_553;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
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
import com.zalralor.models.DiscographyModel;
import com.zalralor.models.MoroMenuItem;
import com.zalralor.userActions.OnCommentClickListener;
import com.zalralor.userActions.OnFavoriteClickListener;
import com.zalralor.userActions.OnLikeClickListener;
import com.zalralor.userActions.OnShareClickListener;
import com.zalralor.userActions.OnUserActionCommentPost;
import com.zalralor.userActions.OnUserActionLiked;
import com.zalralor.views.TabView;
import com.zalralor.views.ThreadedImageView;

public class DiscographyPreview extends AbstractFragmentTabActivity implements OnUserActionCommentPost, OnUserActionLiked, TabHost.OnTabChangeListener {

    @SuppressWarnings("unused")
    public final static String TAG = DiscographyPreview.class.getName();
    private LinearLayout header;
    private RelativeLayout progress;
    private ThreadedImageView imageView;
    private LinearLayout imageWrapper;
    private TextView titleTxt;
    private TextView recordLabelTxt;
    /**
     * Taken from the "guid" extra; it is the key for the detail URL, the model lookup, every menu
     * listener and both tab intents.
     */
    private String itemId;
    private DiscographyModel dataModel;
    private DataRow item;
    private String title;
    private String imageUrl;
    private String sevenDigitalUrl;
    private String description;
    private String fullsize;
    private String releaseYear;
    private String recordLabel;
    private OnShareClickListener shareClickListener;
    private OnCommentClickListener commentClickListener;
    /**
     * Set only in onCreate, to 0, and only passed on to the info tab.
     */
    private int itemType;
    private PreferenceManager prefMan;
    /**
     * Written by initAvatar's background thread before it posts imageReady, and read only inside
     * imageReady, so it is set whenever that runnable runs.
     */
    private Point imageSize;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.items_preview);
        configActionBar();
        ViewBuilder.windowBackground(findViewById(R.id.window_container));

        itemType = 0;
        
        itemId = extras.getString(IntentExtras.get("guid"));
        // onCreateOptionsMenu also creates this listener if it is null, so both paths share one
        // instance; albumReady later gives it the title and message body.
        if (shareClickListener == null) {
            shareClickListener = new OnShareClickListener(itemId, null);
        }
        // Runs before getAlbum starts the request whose success path ends in createTabs.
        super.initTabHost();

        progress = (RelativeLayout) findViewById(R.id.progress_component_large);
        header = (LinearLayout) findViewById(R.id.header_container);
        imageView = (ThreadedImageView) findViewById(R.id.thumb);
        imageWrapper = (LinearLayout) findViewById(R.id.image_wrapper);
        titleTxt = (TextView) findViewById(R.id.title);
        recordLabelTxt = (TextView) findViewById(R.id.subtitle); 
        // Must come after header is looked up just above, because it sets padding on that view.
        setHeaderPadding();
        getAlbum();
    }
    
    /**
     * Shows the large spinner, then requests the detail URL for itemId with this activity as the
     * callback; the spinner is hidden by createTabs on success or by error on failure.
     */
    private void getAlbum() {
        progress.setVisibility(View.VISIBLE);
        serviceUrl = confMan.getDiscographyDetailUrl(itemId);
        DataAccess.getInstance().getData(serviceUrl, false,
                AppSections.DISCOGRAPHY_PREVIEW, this);
    }
    
    /**
     * Posted only after initAvatar's thread has loaded a non-null bitmap and computed imageSize.
     * It resizes the view to the fitted size and sets the bitmap, which is fetched from
     * ImageAccess a second time here.
     */
    private Runnable imageReady = new Runnable() {
        public void run() {
            imageView.removeAllViews();
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.init(3, -1,
                    imageSize.x, imageSize.y);
            imageView.setImageBitmap(ImageAccess.getInstance().getImage(imageUrl, context));
        }
    };

    /**
     * Posted after a comment is posted; createTabs(true) rebuilds both tabs and selects the
     * comments tab so the new comment shows.
     */
    private Runnable reloadComments = new Runnable() {
        public void run() {
            createTabs(true);
        }
    };

    /**
     * Only hides the spinner; no message is shown, and the header stays as laid out in XML.
     */
    private Runnable error = new Runnable() {
        public void run() {
            progress.setVisibility(View.GONE);
        }
    };
    
    /**
     * Runs only when onDataReady found a row, so item is non-null here. Every field is re-read
     * from the row, so the later overwrite of releaseYear does not build on an earlier joined
     * value.
     */
    private Runnable albumReady = new Runnable() {
        public void run() {
            title = item.getValue("title");
            sevenDigitalUrl = item.getValue("7digital_url");
            imageUrl = item.getValue("cfimage");
            description = item.getValue("description");
            fullsize = item.getValue("fullsize");
            recordLabel = item.getValue("record_label");
            releaseYear = item.getValue("release_year"); 
            
            header.setBackgroundColor(confMan.getHeaderColor());
            initBackground();
            
            // A missing title collapses its TextView instead of leaving a blank line.
            if (!Utils.isEmpty(title)) {
                titleTxt.setText(title);
            } else {
                titleTxt.setVisibility(View.GONE);
            }
            
            // With an image URL the avatar loads in the background and a tap opens ImagePreview
            // with the fullsize URL and empty id and title; without one, the whole image wrapper
            // is hidden.
            if (!Utils.isEmpty(imageUrl)) {
                initAvatar();
                imageView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent intent = new Intent(context, ImagePreview.class);
                        intent.putExtra(IntentExtras.get("thumbnail"), fullsize);
                        intent.putExtra(IntentExtras.get("id"), "");
                        intent.putExtra(IntentExtras.get("title"), "");
                        startActivity(intent);
                    }
                });
                imageWrapper.setBackgroundResource(R.drawable.shadow_bottom);
                imageWrapper.setVisibility(View.VISIBLE);
            } else {
                imageWrapper.setVisibility(View.GONE);
            }

            // Joins year and label only when both are present, e.g. "1999" and "Label" give "1999
            // Label". If only the label is present it is not shown at all, because the subtitle
            // always shows releaseYear.
            if (!Utils.isEmpty(releaseYear) && !Utils.isEmpty(recordLabel)) {
                releaseYear = StringHelper.build(releaseYear, " ", recordLabel);
            } 
            recordLabelTxt.setText(releaseYear);
            recordLabelTxt.setTextColor(Color.GRAY);

            // Share data is filled in only once the album has loaded; a share before that runs
            // without a title.
            shareClickListener.setItemTitle(title);
            shareClickListener.setMessageBody(ShareActionHelper.makeShareEmailBody(title));
            
            // First build of the tabs: intents without flags, info tab selected, spinner hidden.
            createTabs(false);
        }
    };
    

    @Override
    public void onDataError(final Exception e) {
        handler.post(error);
    }
    
    @Override
    public void onDataReady(final Object data) {
        dataModel = (DiscographyModel) data;
        item = dataModel.getItem(itemId);
        if (item != null) {
            handler.post(albumReady);
        } else {
            handler.post(error);
        }
    }

    
    @Override
    protected String getBackgroundImageUrl() {
        return confMan.getMusicBackgroundUrl();
    }

    /**
     * Values go to View.setPadding, so they are pixels: 8/8/15/8 in landscape and 12/12/15/15 in
     * portrait (left, top, right, bottom).
     */
    private void setHeaderPadding() {
        if (Utils.isLandscapeMode(context)) {
            header.setPadding(8, 8, 15, 8);
        } else {
            header.setPadding(12, 12, 15, 15);
        }
    }
    
    /**
     * After a rotation, the padding and avatar size are reapplied, and initAvatar starts a new
     * image load thread.
     */
    @Override
    protected void handleConfigurationChange() {
        setHeaderPadding();
        initAvatar();
    }
    
    /**
     * Sets the avatar box to 65 in landscape or 90 in portrait, then loads the bitmap off the main
     * thread. If the bitmap comes back null, nothing is posted and the view keeps that box size.
     * imageSize is fitted from the bitmap's width and height into the same 65 or 90 square.
     */
    private void initAvatar() {
        if (Utils.isLandscapeMode(context)) {
            imageView.init(3, -1, 65, 65);    
        } else {
            imageView.init(3, -1, 90, 90);    
        }

        
        if (!Utils.isEmpty(imageUrl)) {
            Thread thread = ThreadFactory.newThread(new Runnable() {
                public void run() {
                    final Bitmap bm = ImageAccess.getInstance().getImage(imageUrl, context);
                    if (bm != null) {
                        int imgHeight = 90, imgWidth = 90;
                        if (Utils.isLandscapeMode(context)) {
                            imgHeight = 65;
                            imgWidth = 65;
                        }
                        imageSize = Utils.calculateSize(
                                new Point(bm.getWidth(), bm.getHeight()),
                                new Point(imgHeight, imgWidth)
                                );
                        handler.post(imageReady);
                    }
                }
            }, StringHelper.build(TAG, "->", "setImageUrl()"));
            // The loader thread runs at the highest Java thread priority; the thread name is built
            // from TAG for identification.
            thread.setPriority(Thread.MAX_PRIORITY);
            thread.start();
        }
    }

    /**
     * The tab rebuild is posted to handler while the share listener's "comment" action runs
     * immediately on the calling thread with the comment text.
     */
    @Override
    public void onCommentPostedSuccessfully(String comment) {
        handler.post(reloadComments);
        shareClickListener.execute("comment", comment);
    }

    @Override
    public void onLikedSuccess(String response) {
        shareClickListener.execute("like");
    }

    /**
     * Sets this activity as current in AppContext and creates the preference manager and comment
     * listener if they are missing. For 118 the picture URI comes from the result intent's data.
     * For 117 it comes from the URI the comment listener stored before capture. In both cases
     * execute() runs even when the result is not OK, so the comment flow continues without a
     * picture. 207 resumes commenting only if the user is now logged in. 203 shares to the account
     * type returned in the result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        AppContext.setCurrentActivity(this);
        if (prefMan == null) {
            prefMan = new PreferenceManager();
        }
        if (commentClickListener == null) {
            commentClickListener = new OnCommentClickListener(itemId, "0", "discography", this);
        }
        Uri capturedImageURI;
        switch (requestCode) {
            case 118:
                if (resultCode == Activity.RESULT_OK && intent != null && intent.getData() != null) {
                    String path = StringHelper.getRealPathFromURI(intent.getData(), this);
                    commentClickListener.setUploadPictureUri(path);
                }
                commentClickListener.execute();
                break;
            case 117:
                capturedImageURI = commentClickListener.getCapturedImageURI();
                if (resultCode == Activity.RESULT_OK && capturedImageURI != null) {
                    String path = StringHelper.getRealPathFromURI(capturedImageURI, this);
                    commentClickListener.setUploadPictureUri(path);
                }
                commentClickListener.execute();
                break;
            case 207:
                if (prefMan.isLoggedIn()) {
                    commentClickListener.execute();
                }
                break;
            case 203:
                // The share runs only when the user is logged in, the result carries an
                // accountType extra and that value is non-empty.
                if (prefMan.isLoggedIn() && intent != null 
                            && intent.hasExtra(IntentExtras.get("accountType"))) {
                    String accountType = intent.getStringExtra(
                            IntentExtras.get("accountType"));
                    if (!Utils.isEmpty(accountType)) {
                        shareClickListener.socialShare(accountType);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Rebuilds the whole menu each time it is called: clear() first, then comment, share, favorite
     * and like are added in that order. A new comment listener replaces any one made in
     * onActivityResult, while the share listener is reused.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu softMenu) {
        String fav;
        prefMan = new PreferenceManager();
        String parentId = "0";
        String controller = "DiscDetailViewController";
        
        itemId = extras.getString(IntentExtras.get("guid"));

        softMenu.clear();

        //Comment
        commentClickListener = new OnCommentClickListener(itemId, parentId, "discography", this);
        MoroMenuItem commentItem = new MoroMenuItem(
                getString(R.string.comment),
                R.drawable.ab_comment_icon,
                commentClickListener);
        menuHelper.addMenuOption(softMenu, commentItem);

        //Share
        if (shareClickListener == null) {
            shareClickListener = new OnShareClickListener(itemId, null);
        }
        MoroMenuItem shareItem = new MoroMenuItem(
                getString(R.string.share),
                R.drawable.ab_share_icon,
                shareClickListener);
        menuHelper.addMenuOption(softMenu, shareItem);
        
        //Favorites
        fav = StringHelper.build("favortie", "_", controller, "_", itemId);
        MoroMenuItem favItem; 
        if (prefMan.getBooleanPreference(fav)) {
            Drawable iconD = ThemeManager.getColoredBitmap(R.drawable.ab_favorite_icon, true);
            favItem = new MoroMenuItem(
                    getString(R.string.favorite),
                    iconD,
                    new OnFavoriteClickListener(itemId, controller, null));
        } else {
            favItem = new MoroMenuItem(
                    getString(R.string.favorite),
                    R.drawable.ab_favorite_icon,
                    new OnFavoriteClickListener(itemId, controller, null));
        }
        menuHelper.addMenuOption(softMenu, favItem);

        //Like
        OnLikeClickListener onLikeClickListener = new OnLikeClickListener(itemId, controller, this);
        MoroMenuItem likeItem = new MoroMenuItem(
                getString(R.string.like),
                R.drawable.ab_like_icon,
                onLikeClickListener);
        // The like item shows the view supplied by LikeActionHelper, which wraps the same listener
        // that the menu item uses.
        LikeActionHelper likeActionHelper = new LikeActionHelper(itemId, controller, onLikeClickListener);
        likeItem.setView(likeActionHelper.getView());
        menuHelper.addMenuOption(softMenu, likeItem);
        
        return super.onCreateOptionsMenu(softMenu);
    }
    
    /**
     * Removes all tabs and re-adds info (index 0) and comments (index 1). On reload both intents
     * get FLAG_ACTIVITY_CLEAR_TOP and the comments tab is selected; otherwise the info tab is
     * selected. It ends by marking this activity current and hiding the spinner.
     */
    private void createTabs(boolean reload) {
        mTabHost.setCurrentTab(0);
        mTabHost.clearAllTabs();

        Intent intent;
        TabView tabView;
        String caption;
        //Info
        intent = new Intent(context, ItemsInfo.class);
        if (reload) {
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        intent.putExtra(IntentExtras.get("hasBackground"), hasBackgroundImage());
        intent.putExtra(IntentExtras.get("itemId"), itemId);
        intent.putExtra(IntentExtras.get("description"), description);
        intent.putExtra(IntentExtras.get("itemType"), itemType);
        intent.putExtra(IntentExtras.get("sevenDigitalUrl"), sevenDigitalUrl);
        tabView = new TabView(this);
        caption = getString(R.string.info);
        tabView.init(caption, 0);
        mTabHost.addTab(mTabHost.newTabSpec(caption).setIndicator(tabView).setContent(intent));

        //Comments (sub activity)
        intent = new Intent(context, CommentsExtension.class);
        if (reload) {
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        intent.putExtra(IntentExtras.get("hasBackground"), hasBackgroundImage());
        intent.putExtra(IntentExtras.get("guid"), itemId);
        intent.putExtra(IntentExtras.get("comment_type"), "discography");
        // The receiver has no handler, so onReceiveResult runs on whatever thread the comments tab
        // uses to send. A share is triggered only for result code 120 with a non-empty
        // commentBody.
        intent.putExtra(IntentExtras.get("resultReceiver"), new ResultReceiver(null) {
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                String commentBody = resultData.getString(IntentExtras.get("commentBody"));
                if (!Utils.isEmpty(commentBody) &&  120 == resultCode) {
                    shareClickListener.execute("comment", commentBody);
                }
            }
        });
        tabView = new TabView(this);
        caption = getString(R.string.comments);
        tabView.init(caption, 1);
        mTabHost.addTab(mTabHost.newTabSpec(caption).setIndicator(tabView).setContent(intent));

        if (reload) {
            mTabHost.setCurrentTab(1);
        } else {
            mTabHost.setCurrentTab(0);
        }
        AppContext.setCurrentActivity(this);
        progress.setVisibility(View.GONE);
    }

    /**
     * Switching tabs makes this activity current in AppContext again, since the embedded tab
     * activities are separate activities.
     */
    @Override
    public void onTabChanged(String tabId) {
        AppContext.setCurrentActivity(this);
    }
}
