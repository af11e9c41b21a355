/*
 * Shows a paged list of comments for one item. Each page comes from DataAccess using a URL built
 * from the lowercased comment type, the item id and currPage. The onDataReady and onDataError
 * callbacks post Runnables to the handler, which refresh the adapter, the progress view, the post
 * button and the "More" footer. A refresh resets to page 1 and replaces the list; "More" moves to
 * the next page and appends it. After a successful post the list reloads page 1 and, if the
 * launcher supplied a ResultReceiver, it is sent code 120 with the comment body. Long press flags
 * a comment and a tap opens its replies.
 */
package com.zalralor.app_553;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.zalralor.cache.DataAccess;
import com.zalralor.constants.AppSections;
import com.zalralor.constants.IntentExtras;
import com.zalralor.framework.AbstractActivity;
import com.zalralor.framework.AbstractListActivity;
import com.zalralor.framework.AbstractTabActivity;
import com.zalralor.helpers.MenuHelper;
import com.zalralor.helpers.ThemeManager;
import com.zalralor.helpers.Utils;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.models.CommentsModel;
import com.zalralor.models.DataRow;
import com.zalralor.userActions.OnCommentClickListener;
import com.zalralor.userActions.OnFlagCommentClickListener;
import com.zalralor.userActions.OnUserActionCommentPost;
import com.zalralor.views.MoroToast;

import java.util.ArrayList;
import java.util.List;

public class CommentsList extends AbstractListActivity implements OnUserActionCommentPost {

    public static final String TAG = CommentsList.class.getName();

    private CommentsListAdapter listAdapter;

    private RelativeLayout footerView;
    private RelativeLayout progress;

    private String commentType;
    private String itemId;
    
    private Button postCommentButton;
    
    private OnFlagCommentClickListener flagClickListener;
    private OnCommentClickListener commentClickListener;
    
    /**
     * Read from the extras; when true, posting starts automatically one second after creation.
     */
    private boolean autoStartCommentPosting;

    /**
     * rowsCount is the server total, pageCount is derived from it in onDataReady, and currPage is
     * 1-based.
     */
    private int rowsCount = 0;
    private int pageCount = 0;
    private int currPage = 1;


    /**
     * Accumulates every loaded page; context-menu and click positions index straight into it, so
     * it must stay in the same order as the adapter's items.
     */
    private ArrayList<DataRow> comments = new ArrayList<DataRow>();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.comments);
        commentType = extras.getString(IntentExtras.get("comment_type"));
        // Lowercased only when non-empty, so a null type stays null.
        if(!Utils.isEmpty(commentType)){
            commentType = commentType.toLowerCase();
        }

        itemId = extras.getString(IntentExtras.get("guid"));

        progress = (RelativeLayout) findViewById(R.id.progress_component_large);

        autoStartCommentPosting = extras.getBoolean(IntentExtras.get("autostartComment"));
        
        footerView = (RelativeLayout) getLayoutInflater().inflate(R.layout.list_footer_morebutton, null);
        footerView.setBackgroundDrawable(ThemeManager.getListColorStates(
                0,
                170,
                true));
        Button button = (Button) footerView.findViewById(R.id.footer_button);
        button = ViewBuilder.button(button, getString(R.string.more));
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Stops at the last page, e.g. with pageCount 3 a click on page 3 does nothing.
                if (currPage != pageCount) {
                    currPage++;
                    getComments(false);
                }
            }
        });

        flagClickListener = new OnFlagCommentClickListener("0");
        commentClickListener = new OnCommentClickListener(itemId, "0", commentType, this);
        
        if (autoStartCommentPosting){
            // Delays the automatic start by 1000 ms after onCreate.
            handler.postDelayed(new Runnable() {
                
                @Override
                public void run() {
                    commentClickListener.execute();
                }
            }, 1000);
        }
        
        postCommentButton = (Button) findViewById(R.id.post_comment);
        // The button runs the postComment Runnable, which checks the network first.
        postCommentButton = ViewBuilder.button(postCommentButton, getString(R.string.post_comment), postComment);

        listAdapter = new CommentsListAdapter(context);
        listAdapter.setListHasBackground(hasBackgroundImage());

        ListView lv = ViewBuilder.listViewWithFooter(getListView(), listAdapter, footerView, true, this);
        lv.setOnScrollListener(this);
        // Long press on a row opens the flag context menu.
        registerForContextMenu(lv);

        lv.setFooterDividersEnabled(false);
        // The footer stays hidden until the first page has loaded and commentsReady decides.
        footerView.setVisibility(View.GONE);

        getComments(true);
    }

    /**
     * Hides with INVISIBLE plus a height of 1 instead of GONE, collapsing the footer while it
     * remains attached to the list; if it has no layout params yet, only visibility changes.
     */
    private void showMoreButton (boolean show) {
        ViewGroup.LayoutParams lp = footerView.getLayoutParams();
        if (show) {
            footerView.setVisibility(View.VISIBLE);
            if (lp != null) {
                lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
        } else {
            footerView.setVisibility(View.INVISIBLE);
            if (lp != null) {
                lp.height = 1;
            }
        }
        getListView().setFooterDividersEnabled(show);
    }
    
    /**
     * Reloads from page 1 after a post so the new comment appears.
     */
    private Runnable commentPosted  = new Runnable() {

        @Override
        public void run() {
            getComments(true);
        }
    };

    private Runnable commentsReady = new Runnable() {

        @Override
        public void run() {
            listAdapter.setItems(comments, commentType);
            progress.setVisibility(View.GONE);
            checkForComments();

            // Example: total 75 gives pageCount 3, so More shows on pages 1 and 2 and hides on
            // page 3; it also hides for a single page or once 1000 rows are listed.
            boolean hideMore = pageCount <= 1 || currPage == pageCount || listAdapter.getCount() >= 1000;
            showMoreButton(!hideMore);

            initialized = true;
        }

    };

    /**
     * On failure the rows loaded so far stay visible and More is hidden, so no further page is
     * requested.
     */
    private Runnable error = new Runnable() {

        @Override
        public void run() {
            listAdapter.setItems(comments, commentType);
            progress.setVisibility(View.GONE);
            checkForComments();
            showMoreButton(false);
        }
    };


    private void getComments(boolean isRefresh) {
        // Hidden while loading; checkForComments shows it again only when the list is empty.
        postCommentButton.setVisibility(View.GONE);

        progress.setVisibility(View.VISIBLE);

        if (isRefresh) {
            currPage = 1;
        }
        
        // Rebuilt for each request from the current page.
        serviceUrl = confMan.getCommentsUrl(commentType, itemId, "0", currPage);

        // The refresh flag is passed through to DataAccess, and this activity receives the
        // onDataReady or onDataError callback.
        DataAccess.getInstance().getData(serviceUrl, isRefresh, AppSections.COMMENTS, this);
    }

    /**
     * Used when the cache throws an exception
     */
    @Override
    public void onDataError(Exception e) {
        // The UI work runs later through the handler, not inside this callback.
        handler.post(error);
    }


    /**
     * Called when the DataAccess has information ready
     *
     */
    @Override
    public void onDataReady(Object data) {
        CommentsModel commentsModel = (CommentsModel)data;
        List<DataRow> mComments = commentsModel.getData();

        rowsCount = commentsModel.getTotal();
        // Ceiling division by a page size of 30: 75 rows gives (75+29)/30 = 3, 30 rows gives 1, 0
        // rows gives 0.
        pageCount = (rowsCount + 29) / 30;
        if (pageCount == 0 && rowsCount != 0) //fewer rows than a full page still make one page
            pageCount = 1;

        // Page 1 replaces the list, and later pages are appended to it.
        if (currPage == 1) {
            comments.clear();
        }
        comments.addAll(mComments);

        handler.post(commentsReady);
    }

    
    @Override
    protected String getBackgroundImageUrl() {
        return confMan.getCommentsBackgroundUrl();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the adapter's avatar loader together with the activity.
        listAdapter.destroyCommentsBitmapMgr();
    }


    @Override
    public boolean hasBackgroundImage() {
        // Unless bgFromParent is true, the background decision is this activity's own.
        boolean localBackground = (extras.getBoolean(IntentExtras.get("bgFromParent"), false) == false);
        boolean hasBackgroundImage;
        if (localBackground) {
            hasBackgroundImage = super.hasBackgroundImage();
        } else {
            // When the background comes from the parent, the parent is asked if it is one of the
            // three framework base types; otherwise this activity falls back to its own answer.
            Activity parent = this.getParent();
            if (parent instanceof AbstractActivity) {
                hasBackgroundImage = ((AbstractActivity)parent).hasBackgroundImage();
            } else if (parent instanceof AbstractListActivity) {
                hasBackgroundImage = ((AbstractListActivity)parent).hasBackgroundImage();
            } else if (parent instanceof AbstractTabActivity) {
                hasBackgroundImage = ((AbstractTabActivity)parent).hasBackgroundImage();
            } else {
                hasBackgroundImage = super.hasBackgroundImage();
            }
        }
        return hasBackgroundImage;
    }


    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent reloads from page 1.
        getComments(true);
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        showComments(position);
    }


    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Flagging is the only context action.
        menu.add(0, MenuHelper.MENU_FLAG, MenuHelper.MENU_FLAG, getString(R.string.flag_button_text));
    }


    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // info.position indexes comments, which matches the adapter's rows.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        DataRow row;
        switch (item.getItemId()) {
            case MenuHelper.MENU_FLAG:
                row = comments.get(info.position);
                // Flags the comment by its id.
                flagClickListener.execute(row.getValue("id"));
                break;
        }
        // Returns false whichever item was chosen.
        return false;
    }


    private void showComments(int position) {
        // Opens the replies screen with the comment type and the row's comment id and item id.
        Intent intent = new Intent(context, CommentsReplies.class);
        DataRow row = comments.get(position);
        intent.putExtra(IntentExtras.get("comment_type"), commentType);
        intent.putExtra(IntentExtras.get("commentId"), row.getValue("id"));
        intent.putExtra(IntentExtras.get("itemId"), row.getValue("item_id"));
        startActivity(intent);
    }


    private void checkForComments(){
        if (comments.isEmpty()){
            postCommentButton.setVisibility(View.VISIBLE);
        }
        else{
            postCommentButton.setVisibility(View.GONE);
        }

        // Also marks the screen initialised on the error path, which never runs commentsReady.
        initialized = true;
    }

    private Runnable postComment = new Runnable() {
        
        @Override
        public void run() {
            // Offline, a toast is shown instead of starting the post.
            if (Utils.isNetworkUp()) {
                commentClickListener.execute();
            } else {
                MoroToast.makeText(R.string.not_available_offline, 0, 215132);
            }
        }
    };

	@Override
	public void onCommentPostedSuccessfully(String commentBody) { 
		// Reloads page 1 after a 1000 ms delay.
		handler.postDelayed(commentPosted, 1000);
		
		// The receiver is present only when the launcher put one in the extras, as Comments does;
		// code 120 is the value Comments checks for.
		if(extras.containsKey(IntentExtras.get("resultReceiver"))){
			ResultReceiver receiver = (ResultReceiver)extras.getParcelable(IntentExtras.get("resultReceiver"));
			Bundle b = new Bundle();
			b.putString(IntentExtras.get("commentBody"), commentBody);
			receiver.send(120, b); // tells the parent that a comment was posted
		}		
	}


}
