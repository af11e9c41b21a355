/*
 * Shows the comments screen as one tab with a hidden indicator, whose content is the CommentsList
 * activity. The comment type and item id are read from this activity's extras and forwarded to
 * that child. A ResultReceiver passed to the child turns a posted comment into a share through the
 * share listener. The options menu adds a comment action backed by an OnCommentClickListener, and
 * onActivityResult resumes that same listener after a camera, gallery or login round trip.
 */
package com.zalralor.app_553;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v4.view.Menu;
import android.view.View;

import com.zalralor.constants.IntentExtras;
import com.zalralor.framework.AbstractFragmentTabActivity;
import com.zalralor.helpers.AppContext;
import com.zalralor.helpers.PreferenceManager;
import com.zalralor.helpers.StringHelper;
import com.zalralor.helpers.Utils;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.models.MoroMenuItem;
import com.zalralor.userActions.OnCommentClickListener;
import com.zalralor.userActions.OnShareClickListener;
import com.zalralor.userActions.OnUserActionCommentPost;
import com.zalralor.views.TabView;

public class Comments extends AbstractFragmentTabActivity implements OnUserActionCommentPost {

    public static final String TAG = Comments.class.getName();

    /**
     * Created in onCreateOptionsMenu, or lazily in onActivityResult if a result arrives first;
     * both paths use the same guid and comment_type extras.
     */
    private OnCommentClickListener commentClickListener;

    private String commentType;
    private String itemId;

    private OnShareClickListener shareClickListener;

    private PreferenceManager prefMan;


    // Called when the activity is first created.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.tab_layout_simple);

        configActionBar(getString(R.string.comments));

        ViewBuilder.windowBackground(findViewById(android.R.id.tabhost));

        super.initBackground();

        // These must be read before createTabs, which copies them into the child intent; the share
        // listener below also needs itemId.
        commentType = extras.getString(IntentExtras.get("comment_type"));
        itemId = extras.getString(IntentExtras.get("guid"));
        shareClickListener = new OnShareClickListener(itemId, null);

        // The tab host has to be initialised before createTabs touches mTabHost.
        super.initTabHost();

        createTabs();
    }


    private void createTabs() {
        // Moves to the first tab, then removes every tab, so a second call (after a posted
        // comment) leaves a single fresh list tab rather than adding a duplicate.
        mTabHost.setCurrentTab(0);
        mTabHost.clearAllTabs();

        Intent intent = new Intent(context, CommentsList.class);

        intent.putExtra(IntentExtras.get("comment_type"), commentType);
        intent.putExtra(IntentExtras.get("guid"), itemId);
        // A null handler makes onReceiveResult run on whichever thread calls send; here that is
        // CommentsList.onCommentPostedSuccessfully.
        intent.putExtra(IntentExtras.get("resultReceiver"), new ResultReceiver(null){

            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                // An empty or missing body is ignored, so nothing is shared for it.
                String commentBody = resultData.getString(IntentExtras.get("commentBody"));
                if(Utils.isEmpty(commentBody) == false){
                    // Only code 120 is acted on; any other result code is dropped.
                    switch(resultCode){
                        case 120: // sent by CommentsList after a comment was posted
                            shareClickListener.execute("comment", commentBody);
                            break;
                    }
                }
            }
        });

        // The indicator is built and then set to GONE, so only the list content is visible and no
        // tab strip shows.
        TabView tabView = new TabView(this);
        String caption = getString(R.string.comments);
        tabView.init(caption, 0);
        mTabHost.addTab(mTabHost.newTabSpec(caption)
                .setIndicator(tabView)
                .setContent(intent));
        tabView.setVisibility(View.GONE);
    }


    @Override
    protected String getBackgroundImageUrl() {
        return confMan.getCommentsBackgroundUrl();
    }


    @Override
    public void onCommentPostedSuccessfully(String commentBody) {
        // Shares first, then rebuilds the tab, which recreates the list activity so it reloads
        // with the new comment.
        shareClickListener.execute("comment", commentBody);
        createTabs();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Extras are re-read each time the menu is built, so the menu listener always uses the
        // current intent's values.
        prefMan = new PreferenceManager();
        itemId = extras.getString(IntentExtras.get("guid"));
        commentType = extras.getString(IntentExtras.get("comment_type"));
        menu.clear();
        // This listener is the one onActivityResult resumes. Results arriving before the options
        // menu exists create one of their own.
        commentClickListener = new OnCommentClickListener(itemId, "0", commentType, this);
        MoroMenuItem moroMenuItem = new MoroMenuItem(getString(R.string.comment), R.drawable.ab_comment_icon, commentClickListener);
        menuHelper.addMenuOption(menu, moroMenuItem);

        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Registers this activity as current before resuming the listener, which may start further
        // UI.
        AppContext.setCurrentActivity(this);
        if (prefMan == null) {
            prefMan = new PreferenceManager();
        }
        if (commentClickListener == null) {
            commentClickListener = new OnCommentClickListener(extras.getString(IntentExtras.get("guid")),
                    "0", extras.getString(IntentExtras.get("comment_type")), this);
        }

        switch (requestCode) {
            // Camera result: the picture path is attached only on RESULT_OK with a known capture
            // URI; posting continues either way, without a picture if cancelled.
            case 117: // photo taken with the camera
                Uri capturedImageURI = commentClickListener.getCapturedImageURI();
                if (resultCode == RESULT_OK && capturedImageURI != null) {
                    commentClickListener.setUploadPictureUri(StringHelper.getRealPathFromURI(
                            capturedImageURI, this));
                }
                commentClickListener.execute();
                break;
            // Gallery result: the picked content URI is resolved to a path only when the result is
            // OK and carries data; otherwise posting continues without a picture.
            case 118: // photo picked from the gallery
                if (resultCode == RESULT_OK && data != null && data.getData() != null) {
                    commentClickListener.setUploadPictureUri(StringHelper.getRealPathFromURI(
                            data.getData(), this));
                }
                commentClickListener.execute();
                break;
            // Login round trip: posting resumes only if the user is now logged in; otherwise the
            // result is dropped.
            case 207: {
                // continue posting once the user is logged in
                if (prefMan.isLoggedIn()) {
                    commentClickListener.execute();
                }
                break;
            }
        }
    }

}
