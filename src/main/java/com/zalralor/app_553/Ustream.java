/*
 * Shows a screen of video streams grouped into expandable sections and opens a chosen one in an
 * external player app. onCreate builds the list and calls getVideos, which shows a spinner and
 * asks DataAccess for the configured URL with this activity as listener. onDataReady fills the
 * inherited groups and items fields and posts videosReady, while onDataError posts error, and both
 * paths hide the spinner. Tapping a child checks whether the player package is installed, then
 * either launches it with a ustream URI or shows a dialog offering its store page.
 */
package com.zalralor.app_553;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalralor.app_553.home.AbstractHome;
import com.zalralor.cache.DataAccess;
import com.zalralor.constants.AppSections;
import com.zalralor.framework.AbstractFragmentExpandableListActivity;
import com.zalralor.helpers.StringHelper;
import com.zalralor.helpers.ThemeManager;
import com.zalralor.helpers.Utils;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.models.DataRow;
import com.zalralor.models.UstreamModel;

public class Ustream extends AbstractFragmentExpandableListActivity 
        implements ExpandableListView.OnChildClickListener {

    public static final String TAG = Ustream.class.getName();
    
    private UstreamListAdapter ustreamListAdapter;

    private RelativeLayout emptyView;
    private RelativeLayout progress;
    
    /**
     * Dialog id passed to showDialog when the player package is missing; onCreateDialog answers it
     * with the install prompt.
     */
    public static final int PROMPT_USTREAM_DOWNLOAD = 0;  
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.expandable_list_empty_view);
        configActionBar();
        this.progress = (RelativeLayout) findViewById(R.id.progress_component_large);
        
        ViewBuilder.windowBackground(findViewById(R.id.content));
        //Background image, if exists...
        super.initBackground();
        //If there is a background image, 'blend' in the list items...
        if(hasBackgroundImage()) {
            // With a background image the list gets a semi-transparent odd-row colour so the image
            // shows through behind the rows.
            findViewById(android.R.id.list).setBackgroundDrawable(ThemeManager.getSemiTransparentDrawable(confMan.getListColorOdd()));
        }
        
        this.ustreamListAdapter = new UstreamListAdapter(this.context);
        
        // Passes the same background flag to the adapter, which forwards it to each row's styling.
        ustreamListAdapter.setListHasBackground(hasBackgroundImage());
        ViewBuilder.expandableListView(getExpandableListView(), ustreamListAdapter, this);

        // Loading starts only after the adapter exists, because the callbacks hand their data to
        // it.
        getVideos();
    }
    
    private void getVideos() {
        
        progress.setVisibility(View.VISIBLE);
        
        this.serviceUrl = confMan.getUstreamUrl();
        // This activity is the listener, so the result arrives in onDataReady or onDataError.
        DataAccess.getInstance().getData(serviceUrl, false, AppSections.USTREAM, this);
    }
    
    @Override
    protected String getBackgroundImageUrl() {
        return confMan.getVideosBackgroundUrl();
    }
    
    /**
     * Runs after onDataReady: gives the adapter the freshly loaded groups and items, expands every
     * group so all videos show without tapping headers, then hides the spinner.
     */
    private Runnable videosReady = new Runnable() {
        @Override
        public void run() {
            ustreamListAdapter.setItems(Ustream.this.groups, Ustream.this.items);
            
            ExpandableListView lv = getExpandableListView();
            for(int i=0; i<Ustream.this.groups.size(); i++) {
                lv.expandGroup(i);
            }
            
            progress.setVisibility(View.GONE);
        }
    };
    
    /**
     * Failure path: hides the spinner and shows the no-videos message in place of an empty list.
     */
    private Runnable error = new Runnable() {
        @Override
        public void run() {
            progress.setVisibility(View.GONE);
            showEmptyView();
        }
    };
    
    /**
     * Looks up and fills the empty-state views only on the first call, caching the container in
     * emptyView; later calls just make it visible again.
     */
    private void showEmptyView() {
        if(emptyView == null) {
            emptyView = (RelativeLayout) findViewById(R.id.container);
            emptyView.setVisibility(View.GONE);
            emptyView.setBackgroundDrawable(ThemeManager.getTransparentDrawable());
            
            final TextView emptyTitle = (TextView) findViewById(R.id.title);
            emptyTitle.setTextColor(ThemeManager.getListTextColorInfo());
            emptyTitle.setText(getString(R.string.no_videos));
            
            final TextView emptyBody = (TextView) findViewById(R.id.body);
            emptyBody.setTextColor(ThemeManager.getListTextColorInfo());
            emptyBody.setText(getString(R.string.no_videos_body));
            
            final ImageView ustreamLogo = (ImageView) findViewById(R.id.icon);
            ustreamLogo.setImageResource(R.drawable.ustream);
        }
        emptyView.setVisibility(View.VISIBLE);
    }
    
    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

        // Checked on every tap, so installing the player while this screen is open takes effect on
        // the next tap.
        boolean ustreamInstalled = Utils.isPackageInstalled(context, "tv.ustream.player");
        if(!ustreamInstalled) {
            showDialog(PROMPT_USTREAM_DOWNLOAD);
        } else {
            // Rows are looked up by group name: items maps each entry of groups to its list of
            // rows.
            DataRow row = items.get(groups.get(groupPosition)).get(childPosition);
            
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri uri = Uri.parse(StringHelper.build("ustream://tv.ustream.player", "/", groups.get(groupPosition).equals("Archive") ? "recorded" : "live", "/", row.getValue("ustream_id")));
            intent.setData(uri);
            startActivity(intent);
            
            // Pauses the shared media streamer, if one is bound, so it stops while the external
            // player runs.
            if(AbstractHome.isMediaStreamerBound()) {
                AbstractHome.getMediaStreamer().pause();
            }
        }
        // Returns true in both branches, marking the click as handled.
        return true;
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {

        // Builds the same install prompt whatever id is passed; this class only requests it with
        // PROMPT_USTREAM_DOWNLOAD.
        return new AlertDialog.Builder(this)
                .setIcon(R.drawable.icon)
                .setTitle(R.string.ustream)
                .setMessage(getString(R.string.missing_ustream_app))
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // Opens the store details page for the player package through a market
                        // URI.
                        StringBuffer sb = new StringBuffer("market://details?id=").append("tv.ustream.player");
                        Uri uri = Uri.parse( sb.toString() );
                        intent.setData(uri);
                        startActivity(intent);
                    }
                })
                .setNegativeButton(R.string.no_thanks, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dismissDialog(PROMPT_USTREAM_DOWNLOAD);
                    }
                })
                .create();
    }    
    
    @Override
    public void onDataError(Exception e) {
        // Posts error through the handler instead of changing views inside this callback.
        handler.post(error);
    }

    @Override
    public void onDataReady(Object data) {
        // Expects the data layer to deliver a UstreamModel for the USTREAM section; any other type
        // throws ClassCastException here.
        UstreamModel dataModel = (UstreamModel)data;
        groups = dataModel.getGroups();
        // Items are grouped by the group list just read, so both fields agree before videosReady
        // hands them to the adapter.
        items = dataModel.getGroupedItems(groups);
        
        // Views are changed only in the posted Runnable, not in this callback.
        handler.post(videosReady);
    }
}
