/*
 * Shows a paged list of Twitter-type news rows inside a parent Twitter activity. The first page is
 * taken from the parent's model; later pages, and fresh or refresh loads, are requested through
 * DataAccess, which calls back onDataReady or onDataError. Both callbacks post a Runnable to
 * handler, which updates the adapter, recomputes the page count, sets the "more" footer and resets
 * the loading state. The fields currPage, pageCount and isResuming are shared between the footer
 * click, getNews and those Runnables, and isResuming keeps loads from overlapping.
 */
package com.zalralor.app_553;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.zalralor.cache.DataAccess;
import com.zalralor.constants.AppSections;
import com.zalralor.constants.IntentExtras;
import com.zalralor.framework.AbstractAdmobListActivity;
import com.zalralor.helpers.Logger;
import com.zalralor.helpers.StringHelper;
import com.zalralor.helpers.ThemeManager;
import com.zalralor.helpers.Utils;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.models.DataRow;
import com.zalralor.models.NewsModel;

import java.util.ArrayList;
import java.util.List;

/**
 * TwitterList - paged list of the twitter entries of the News data
 */
public class TwitterList extends AbstractAdmobListActivity {

    public static final String TAG = TwitterList.class.getName();

    private TwitterListAdapter listAdapter;
    
    /**
     * Holds only the rows of the most recently loaded page; the adapter accumulates pages itself.
     */
    private NewsModel newsModel;
    private List<DataRow> news;

    /**
     * Gates both the "more" click and whether progressVisibility may touch the large spinner.
     */
    private boolean isResuming;  // true while loading
    private boolean initialized; // true after the first data has been shown
    
    private String newsType;
    private String newsSubType;

    private RelativeLayout progress;
    private RelativeLayout footerView;

    /**
     * currPage is 1-based; pageCount and rowsCount are only set in newsReady.
     */
    private int rowsCount = 0;
    private int pageCount = 0;
    private int currPage = 1;

    private Twitter parent;

    public TwitterList() {
        super();
        // Created up front so news is never null before the first load arrives.
        news = new ArrayList<DataRow>();
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.list_admob);

        // The hosting activity must be a Twitter; any other parent makes this cast throw
        // ClassCastException.
        parent = (Twitter) getParent();

        newsType = extras.getString(IntentExtras.get("newsType"));
        // newsSubType may be empty, in which case onDataReady selects rows by newsType alone.
        newsSubType = extras.getString(IntentExtras.get("newsSubType"));

        // Registers this activity in News.GROUP under the subtype as its key.
        News.GROUP.add(newsSubType, this);

        progress = (RelativeLayout) findViewById(R.id.progress_component_large);

        super.initAdmob();
        createList();
        // initialized is still false here, so the large spinner is shown until the first page is
        // ready.
        progressVisibility(true);
        getNews(false, false);
    }

    /**
     * Just once, create the list. This does not put any items in the list
     */
    private void createList() {

        // This is for the "Show More"
        footerView = (RelativeLayout) getLayoutInflater()
                .inflate(R.layout.list_footer_morebutton, null);
        // Hidden until newsReady decides whether another page exists.
        footerView.setVisibility(View.GONE);
        footerView.setBackgroundDrawable(ThemeManager.getListColorStates(Color.TRANSPARENT, 170,
                true));
        Button button = (Button) footerView.findViewById(R.id.footer_button);
        button = ViewBuilder.button(button, getString(R.string.more));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores taps on the last page or while a load is running. For example, with
                // currPage 2 and pageCount 3, one tap loads page 3. isResuming is set before the
                // increment, so a quick double tap cannot skip a page.
                if (currPage != pageCount && !isResuming) {
                    isResuming = true;
                    parent.updateActionBarProgress(true);
                    currPage++;
                    // With currPage now above 1, this takes the DataAccess branch of getNews.
                    getNews(false, false);
                }
            }
        });

        listAdapter = new TwitterListAdapter(context);
        listAdapter.setListHasBackground(hasBackgroundImage());

        ListView lv = ViewBuilder.listViewWithFooter(getListView(), listAdapter, footerView, true);
        lv.setFooterDividersEnabled(false);
        lv.setOnScrollListener(this);
    }

    /**
     * Loads the news for the current page, either from the parent's model
     * (first page) or through DataAccess.
     * 
     * @param isFresh
     * @param isRefresh
     */
    public void getNews(boolean isFresh, boolean isRefresh) {
        final String url;

        // A refresh resets to page 1 and always fetches, so setItems later clears the adapter
        // instead of appending.
        if (isRefresh) {
            currPage = 1;
            url = confMan.getNewsUrl(currPage, categoryId);
            isResuming = true;
            DataAccess.getInstance().getData(url, isFresh, AppSections.NEWS, this, 60000L);

        } else if (currPage > 1 || isFresh) {
            url = confMan.getNewsUrl(currPage, categoryId);
            isResuming = true;
            DataAccess.getInstance().getData(url, isFresh, AppSections.NEWS, this, 60000L);

        } else if (currPage == 1) {
            newsModel = parent.getNewsDataModel();
            isResuming = true;
            onDataReady(newsModel);
        }

    }

    @Override
    public boolean hasBackgroundImage() {
        return parent.hasBackgroundImage();
    }
    
    @Override
    public boolean onSearchRequested(){
        return getTwitterTab().onSearchRequested(); // search-dialog
    }
    
    @Override
    public void onLowMemory() {
        Logger.logi(TAG, StringHelper.build("onLowMemory() callback for -> ", getClass().getSimpleName()));
        super.onLowMemory();
        listAdapter.recycleBitmaps();
    }

    private Twitter getTwitterTab() {
        return ((Twitter) getParent());
    }

    /**
     * Toggle the progress spinner
     * 
     * @param visibility
     */
    private void progressVisibility(boolean visibility) {
        parent.updateActionBarProgress(visibility);
        // Once the list is initialized and idle, only the action-bar progress changes and the
        // large spinner is left alone.
        if (!initialized || isResuming) { // only while initial or loading
            if (visibility) {
                progress.setVisibility(View.VISIBLE);
            } else {
                progress.setVisibility(View.GONE);
            }
        }
    }

    public boolean isResuming() {
        return isResuming;
    }

    /**
     * Hide/show the "more" footer
     * 
     * @param visible
     */
    private void showMoreButton(boolean visible) {
        ViewGroup.LayoutParams lp = footerView.getLayoutParams();

        // Hiding uses INVISIBLE plus a height of 1 rather than GONE; the layout params may be null
        // before the footer is laid out.
        if (visible) {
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
        getListView().setFooterDividersEnabled(visible);
    }
    
    @Override
    public void onDataError(Exception ex) {
        // Posted so that the rollback in error runs through handler, like newsReady.
        handler.post(error);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onDataReady(Object data) {
        // data must be a NewsModel, or this cast throws.
        newsModel = (NewsModel) data;        
        // With a subtype, the rows come from the Twitter subtype list; otherwise they come from
        // getNewsTypeFromData for newsType.
        if (!Utils.isEmpty(newsSubType)) {
            newsModel.getNewsTypeFromData(newsType, newsModel.getNewsType("twitter"));            
            news = newsModel.getTwitterNewsSubtype(newsSubType);
        } else {
            news = newsModel.getNewsTypeFromData(newsType, newsModel.getNewsType("twitter"));
        }
        handler.post(newsReady);

    }

    private Runnable newsReady = new Runnable() {
        @Override
        public void run() {

            // Page 1 replaces the adapter's rows; later pages are appended.
            listAdapter.setItems(news, currPage);

            rowsCount = newsModel.getTwitterCount();
            // Assumes 25 rows per page, rounded up, e.g. 50 rows gives 2 pages and 10 rows (or 0)
            // gives 1.
            pageCount = ((rowsCount - 1) / 25) + 1;

            // Called while isResuming is still true, so the large spinner is really hidden.
            progressVisibility(false);

            // For example, 60 rows give pageCount 3: on page 1 the button shows, and on page 3 it
            // hides. It also hides once the adapter holds 1000 or more rows.
            boolean canShowMore = pageCount != 1 && currPage != pageCount
                    && listAdapter.getCount() < 1000;
            showMoreButton(canShowMore);

            requestAd.run();

            initialized = true;
            // Cleared last, which re-enables the "more" button only after the UI is updated.
            isResuming = false;
        }
    };

    private Runnable error = new Runnable() {
        @Override
        public void run() {
            progressVisibility(false);
            // Undoes the footer's increment so that the next tap retries the same page; page 1 is
            // never decremented.
            if (currPage > 1) {
                currPage--;
            }
            isResuming = false;
        }
    };
}
