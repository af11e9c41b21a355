/*
 * Drives a paged list of fan wall comments inside a parent FanWallActivity, and subclasses supply
 * the adapter and list setup through createList. onCreate builds the "more" footer, calls
 * createList and then getComments(true). getComments asks DataAccess for a page with this activity
 * as the callback. onDataReady merges the rows into the shared comments list and posts either
 * commentsReady or error to the handler. commentsReady pushes the list to the adapter and decides
 * whether the footer stays visible, while currPage, pageCount and loading keep footer clicks to
 * one request at a time and stop them at the last page.
 */
package com.zalralor.app_553;

import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.zalralor.cache.DataAccess;
import com.zalralor.constants.AppSections;
import com.zalralor.constants.IntentExtras;
import com.zalralor.framework.AbstractListActivity;
import com.zalralor.helpers.Logger;
import com.zalralor.helpers.StringHelper;
import com.zalralor.helpers.ThemeManager;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.models.CommentsModel;
import com.zalralor.models.DataRow;
import com.zalralor.views.EmptyView;

import java.util.ArrayList;
import java.util.List;

public abstract class FanWallListAbstract extends AbstractListActivity {

    public static final String TAG_ABSTRACT = FanWallListAbstract.class.getName();

    public static final int DIALOG_IMAGE_PREVIEW = 101;

    /**
     * Sorting codes are read from the intent. Location sorting turns paging off, and its value -1
     * is also sent as the page number.
     */
    public static final int SORTING_BY_DATE = 1;
    public static final int SORTING_BY_LOCATION = -1;
    protected RelativeLayout footerView;

    private RelativeLayout progress;

    private int sortingType = SORTING_BY_DATE;

    /**
     * currPage is the last page requested. pageCount stays 0 until the first non-empty response
     * sets it. loading is set when a request is sent and cleared in commentsReady.
     */
    private int currPage = 1;
    private int pageCount = 0;
    private boolean loading = false;

    /**
     * Rows gathered across pages, shared between onDataReady and commentsReady. The adapter copies
     * them rather than holding this list.
     */
    private ArrayList<DataRow> comments = new ArrayList<DataRow>();

    /**
     * Becomes true after the first successful load. From then on progressVisibility leaves the
     * full-screen progress view alone.
     */
    protected boolean initialized;
    private EmptyView emptyView;
    protected FanWallListAdapterAbstract listAdapter;

    private FanWall fanWall;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.list);

        sortingType = extras.getInt(IntentExtras.get("sortingType"));
        progress = (RelativeLayout) findViewById(R.id.progress_component_large);

        // The footer must exist before createList runs, because subclasses attach it to the list
        // there.
        footerView = (RelativeLayout) getLayoutInflater().inflate(R.layout.list_footer_morebutton, null);
        footerView.setBackgroundDrawable(ThemeManager.getListColorStates(0, 170, true));

        fanWall = (FanWall) FanWall.GROUP.get(FanWall.TAG);

        Button button = (Button) footerView.findViewById(R.id.footer_button);
        button = ViewBuilder.button(button, getString(R.string.more));
        button.setOnClickListener( new View.OnClickListener() {

            public void onClick (View v) {
                // Clicks on the last page or while a request is in flight are ignored, so a quick
                // double tap cannot skip a page.
                if (currPage != pageCount && !loading) {
                    fanWall.updateActionBarProgress(true);
                    currPage++;
                    getComments(false);
                }
            }
        });

        // listAdapter is only created inside createList, so the background flag can be set only
        // after this call.
        createList();
        listAdapter.setListHasBackground( hasBackgroundImage() );
        getListView().setFooterDividersEnabled(false);

        getComments(true);
    }

    
    /**
     * Shows progress, resets paging on a fresh load, builds the comments URL for currPage and
     * requests it. The result arrives through onDataReady or onDataError.
     */
    public void getComments (final boolean isFresh) {
        
        progressVisibility(View.VISIBLE);

        if ( isFresh ) {
            currPage = 1;
            pageCount = 0;
            
            getListView().setSelection(0);
            // Sends a cancel event so any touch still being tracked on the list is dropped before
            // the list is refilled.
            getListView().dispatchTouchEvent( MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_CANCEL, 0, 0, 0) );
        }
        //No paging for location BASED
        if (sortingType == SORTING_BY_LOCATION) currPage = sortingType;
        
        // With location sorting, currPage was just set to -1, so -1 is the page written into the
        // URL.
        serviceUrl = confMan.getCommentsUrl("fanwall", confMan.getBandId(), "0", currPage);

        loading = true;
        DataAccess.getInstance().getData(serviceUrl, isFresh, AppSections.FAN_WALL, this, 60000L);
    }

    
    /**
     * Builds the empty view once and adds it over the content; later calls only make it visible
     * again. Its post button runs the comment action of the grandparent FanWall.
     */
    private void showEmptyView() {

        if (emptyView == null) {
            emptyView = new EmptyView ( this );
            emptyView.setTitle ( getString(R.string.empty_fanwall_title) );
            emptyView.setBody  ( getString(R.string.empty_fanwall_body)  );
            emptyView.setIcon( R.drawable.activity_icon );
            emptyView.setPostButton( true );
            emptyView.init();
            
            emptyView.setPostButtonText( context.getString(R.string.post_comment) );
            emptyView.setPostButtonListener( new View.OnClickListener() {
                public void onClick(View v) {
                    getCoreActivity().getOnCommentClickListener().execute();
                }
            });
            
            emptyView.init();
            addContentView( emptyView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        }

        emptyView.setVisibility(View.VISIBLE);
    }

    
    /**
     * Before the first successful load, both the large progress view and the action bar indicator
     * follow visibility. Afterwards only the action bar indicator does.
     */
    private void progressVisibility (int visibility) {

        if ( !initialized ) { progress.setVisibility(visibility); }
        if ( fanWall != null ) { fanWall.updateActionBarProgress( visibility == View.VISIBLE ); }
    }

    
    @Override
    public boolean hasBackgroundImage () {

        FanWallActivity parent = (FanWallActivity) getParent();
        return parent.hasBackgroundImage();
    }


    @Override
    public boolean onSearchRequested () {

        FanWallActivity parent = (FanWallActivity) getParent();
        return parent.onSearchRequested();
    }


    @Override
    protected void onDestroy () {

        comments.clear();
        comments = null;

        listAdapter.clearItems();

        fanWall = null;

        super.onDestroy();
    }

    
    @Override
    public void onLowMemory () {

        Logger.logi(TAG_ABSTRACT, StringHelper.build("onLowMemory() callback for -> ", getClass().getSimpleName()));
        super.onLowMemory();
        listAdapter.recycleBitmaps();
    }

    
    /**
     * Walks two levels up: this list sits in a FanWallActivity, which sits in a FanWall.
     */
    private FanWall getCoreActivity () {

        FanWallActivity parent = (FanWallActivity) getParent();

        return (FanWall) parent.getParent();
    }

    

    @Override
    public void onDataError (Exception e) {
        // A failed request ends the same way as an empty result, by showing the empty view.
        handler.post(error);
    }


    @Override
    public void onDataReady (Object data) {
        
        CommentsModel dataModel = (CommentsModel) data;
        List<DataRow> mComments = dataModel.getData();

        // Page count is worked out once from the first page, rounding up. Example: total 45 with
        // 20 rows gives 44/20+1 = 3, and an exact multiple, such as 40 with 20 rows, gives 2.
        if ( pageCount == 0 && !mComments.isEmpty() ) {
            pageCount = (dataModel.getTotal() - 1) / dataModel.getData().size() + 1;
        }
        // Page 1 and every location result replace the list; later pages append to it.
        if (currPage == 1 || sortingType == SORTING_BY_LOCATION) {
            comments.clear();
        }

        comments.addAll(mComments);

        // error is also posted when no rows have arrived at all, which shows the empty view.
        if (comments.isEmpty()) handler.post(error);
        else handler.post(commentsReady);
    }

    
    private Runnable commentsReady = new Runnable() {

        public void run () {
            
            // the adapter uses its own sorting codes: -2 by location, -3 by date
            if (sortingType == SORTING_BY_LOCATION) listAdapter.setSortingType(-2);
            else listAdapter.setSortingType(-3);
            listAdapter.setComments ( comments );
            progressVisibility(View.GONE);
            if (emptyView != null) { emptyView.setVisibility(View.GONE); }
            
            loading = false;
            
            if (fanWall!=null) {
                fanWall.updateActionBarProgress(false);
            }
            
            // Example: total 45 with 20 rows per page gives pageCount 3. After page 2, currPage 2
            // differs from 3, so the button stays; after page 3 it hides. With location sorting, a
            // single page, or 200 or more rows, it never shows.
            boolean showMore = sortingType != SORTING_BY_LOCATION &&
                               pageCount != 1 &&
                               currPage != pageCount &&
                               listAdapter.getCount() < 200;
            
            showMoreButton(showMore);
            
            initialized = true;
            
        }
    };

    
    private Runnable error = new Runnable() {

        public void run () {

            progressVisibility(View.GONE);
            showEmptyView();
        }
    };


    /**
     * INVISIBLE still keeps the footer's space, so its height is shrunk to 1 pixel when hidden and
     * restored to wrap content when shown. lp is null if the footer has no layout params yet.
     */
    private void showMoreButton (boolean show) {

        ViewGroup.LayoutParams lp = footerView.getLayoutParams();

        if ( show ) {
            footerView.setVisibility(View.VISIBLE);
            if ( lp != null ) { lp.height = ViewGroup.LayoutParams.WRAP_CONTENT; }
        }
        else {
            footerView.setVisibility(View.INVISIBLE);
            if ( lp != null ) { lp.height = 1; }
        }

        getListView().setFooterDividersEnabled(show);
    }


    /**
     * Subclasses must create listAdapter here and add footerView to the list. onCreate calls this
     * once, after the footer exists.
     */
    protected abstract void createList ();

}
