/*
 * Shows the items of a category and type as a list, with an ad area and a media player. Each
 * instance registers itself in the static GROUP under TAG when constructed, so ItemsListAdapter
 * can reach its BitmapManager. onCreate reads optional controller, itemType and categoryId extras
 * and then fetches. onDataReady stores the rows and posts dataReady, which fills the adapter and
 * requests an ad. Bitmaps are recycled on pause and low memory. onDestroy stops the player,
 * destroys the bitmap manager and clears GROUP. The toggle menu opens the cover-flow activity that
 * matches controller.
 */
package com.zalralor.app_553;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;

import com.zalralor.cache.BitmapManager;
import com.zalralor.cache.DataAccess;
import com.zalralor.constants.AppSections;
import com.zalralor.constants.IntentExtras;
import com.zalralor.framework.AbstractAdmobFragmentListActivity;
import com.zalralor.helpers.Logger;
import com.zalralor.helpers.MoroActivityGroup;
import com.zalralor.helpers.StringHelper;
import com.zalralor.helpers.Utils;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.models.DataRow;
import com.zalralor.models.ItemsModel;
import com.zalralor.models.MoroMenuItem;
import com.zalralor.userActions.MoroActionListener;
import com.zalralor.views.MediaPlayerLayout;

import java.util.List;

public class ItemsList extends AbstractAdmobFragmentListActivity {
    public static final String TAG = ItemsList.class.getName();
    /**
     * Static, so it is shared by every instance. The constructor adds to it and onDestroy clears
     * all of it, not just this instance's entry.
     */
    public static MoroActivityGroup GROUP = new MoroActivityGroup();
    private List<DataRow> items;
    private ItemsListAdapter listAdapter;
    private RelativeLayout progress;
    /**
     * Used as-is when the intent carries no non-empty controller extra.
     */
    private String controller = "ItemsViewController";
    /**
     * Kept at 1 unless the intent has an itemType key.
     */
    private int itemType = 1;
    private MediaPlayerLayout mediaPlayer;
    /**
     * Runs via the handler from onDataReady and from onResume. The ad is requested only once rows
     * are in the list. Setting initialized lets onResume replay this.
     */
    private Runnable dataReady = new Runnable() {
        @Override
        public void run() {
            listAdapter.setItems(items);
            progress.setVisibility(View.GONE);
            requestAd.run();
            initialized = true;
        }
    };
    private Runnable error = new Runnable(){
        @Override
        public void run() {
            progress.setVisibility(View.GONE);
        }
    };
    private BitmapManager bitmapMgr = new BitmapManager();
    
    public ItemsList() {
    	// Registered at construction, before onCreate builds the list, so the adapter can find
    	// this activity when the first row is drawn.
    	GROUP.add(TAG, this);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.list_admob_media_player);
        configActionBar();
        ViewBuilder.windowBackground(findViewById(R.id.window_container));
        super.initBackground();
        
        progress = (RelativeLayout) findViewById(R.id.progress_component_large);
        listAdapter = new ItemsListAdapter(context);
        listAdapter.setListHasBackground(hasBackgroundImage());
        ViewBuilder.listView(getListView(), listAdapter, new OnItemClick());
        mediaPlayer = (MediaPlayerLayout) findViewById(R.id.media_player);
        
        if(extras != null){
            // An empty controller string keeps the default; itemType and categoryId are taken
            // whenever their keys exist.
            if(!Utils.isEmpty(extras.getString(IntentExtras.get("controller")))){
                controller = extras.getString(IntentExtras.get("controller"));
            }
            if(extras.containsKey(IntentExtras.get("itemType"))){
                itemType = extras.getInt(IntentExtras.get("itemType"));
            }
            if(extras.containsKey(IntentExtras.get("categoryId"))){
                categoryId = extras.getString(IntentExtras.get("categoryId"));
            }
        }
        // Admob is set up before the fetch, because dataReady calls requestAd.
        super.initAdmob();
        getItems();
    }
    
    private void getItems(){
        progress.setVisibility(View.VISIBLE);
        serviceUrl = confMan.getItemsUrl(itemType, categoryId);
        DataAccess.getInstance().getData(serviceUrl, false, AppSections.ITEMS, this, 60000L);
    }
    
    @Override
    protected String getBackgroundImageUrl() {
        return confMan.getMusicBackgroundUrl();
    }
    
    public BitmapManager getBitmapManager(){
    	return bitmapMgr;
    }
    
    @Override
    protected void onPause(){
        super.onPause();   
    	// Bitmaps are recycled on pause. After a load has finished, onResume reposts dataReady,
    	// and the refresh rebuilds rows so their images load again.
    	listAdapter.recycleBitmaps();
    }
    
    @Override
    protected void onResume(){
        super.onResume();
        if(mediaPlayer != null){
            // Reattaches the media player that was found in onCreate.
            mediaPlayer.reattach();
        }
        if (initialized) {
            handler.post(dataReady);
        }
    }
    
    @Override
    public void onLowMemory() {
        Logger.logi(TAG, StringHelper.build("onLowMemory() callback for -> ", getClass().getSimpleName()));
        super.onLowMemory();
        listAdapter.recycleBitmaps();        
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(mediaPlayer != null){
            mediaPlayer.cleanup();
        }
        bitmapMgr.destroy();
        // Removes every entry from the shared group. Until another ItemsList is constructed, any
        // lookup by the adapter finds nothing.
        GROUP.clear();
    }

    @Override
    public void onDataError(Exception e) {
        handler.post(error);
    }
    
    @Override
    public void onDataReady(Object data) {
        // The data must be an ItemsModel, or the cast throws ClassCastException.
        ItemsModel dataModel = (ItemsModel) data;
        items = dataModel.getData();
        handler.post(dataReady);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MoroMenuItem moroMenuItem = new MoroMenuItem(getString(R.string.flow), R.drawable.ab_cover_icon, new OnToggleClickListener());
        menuHelper.addMenuOption(menu, moroMenuItem);        
        return super.onCreateOptionsMenu(menu);
    }
    
    private class OnToggleClickListener extends MoroActionListener {
        
        @Override
        public void execute() {
            Intent intent = null;
    		// For example, "SpeakersViewController" opens Speakers. An unknown name leaves intent
    		// null, so the toggle does nothing.
    		if("ItemsViewController".equals(controller)){
                intent = new Intent(context, Items.class);
            } else if("SpeakersViewController".equals(controller)){
                intent = new Intent(context, Speakers.class);
            } else if("DirectoryViewController".equals(controller)){
                intent = new Intent(context, Directory.class);
            }
    		if(intent != null){
        		// The same category, controller, type and title go to the cover-flow view so it
        		// shows the same set.
        		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra(IntentExtras.get("categoryId"), categoryId);
                intent.putExtra(IntentExtras.get("controller"), controller);
                intent.putExtra(IntentExtras.get("itemType"), itemType);
                intent.putExtra(IntentExtras.get("title"), title);
                startActivity(intent);
    		}
        }
        
    }
    
    private class OnItemClick implements AdapterView.OnItemClickListener {
        
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Passes the tapped row's id as guid, along with the type and title, to ItemsPreview.
            Intent intent = new Intent(context, ItemsPreview.class);
            intent.putExtra(IntentExtras.get("guid"), items.get(position).getValue("id"));
            intent.putExtra(IntentExtras.get("itemType"), itemType);
            intent.putExtra(IntentExtras.get("title"), title);
            startActivity(intent);
        }
        
    }
}
