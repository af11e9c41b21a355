/*
 * Shows the detail list for one item: an optional description row, followed by the extra rows
 * stored for that item's id. It also shows a buy row that opens a URL. onCreate reads the intent
 * extras, builds the buy row and the list, and calls getItems. getItems either fetches the
 * item-info data or calls onDataReady(null) directly. onDataReady appends the extras found for
 * itemId to items, then posts itemsReady if there is anything to show, or reports an error through
 * onDataError, which only hides the progress view.
 */
package com.zalralor.app_553;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalralor.cache.DataAccess;
import com.zalralor.constants.AppSections;
import com.zalralor.constants.IntentExtras;
import com.zalralor.framework.AbstractListActivity;
import com.zalralor.helpers.ThemeManager;
import com.zalralor.helpers.Utils;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.models.ItemsModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

public class ItemsInfo extends AbstractListActivity {
    public static final String TAG = ItemsInfo.class.getName();
    /**
     * Maps an item id to its list of extra rows, where each row is a map of field names to values.
     */
    private Hashtable<String, ArrayList<Hashtable<String, String>>> itemExtras;
    /**
     * Rows in display order; the description row, when there is one, is always first because
     * getItems adds it before any fetch.
     */
    private ArrayList<Hashtable<String, String>> items;
    private String itemId;
    private String description;
    private String sevenDigitalUrl;
    private int itemType;
    private RelativeLayout progress;
    private RelativeLayout buyRow;
    private ItemsInfoListAdapter listAdapter;
    private Runnable itemsReady = new Runnable(){
        @Override
        public void run() {
            listAdapter.setItems(items);
            progress.setVisibility(View.GONE);
            // The buy row is revealed only after data is ready and only when a buy URL was passed
            // in.
            if(!Utils.isEmpty(sevenDigitalUrl)){
                buyRow.setVisibility(View.VISIBLE);
            }
        }
    };
    private Runnable error = new Runnable(){
        @Override
        public void run() {
            progress.setVisibility(View.GONE);
        }
    };
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.items_info);
        itemExtras = new Hashtable<String, ArrayList<Hashtable<String, String>>>();
        items = new ArrayList<Hashtable<String, String>>();
        // extras is used here without a null check, so this activity must be started with an
        // intent that carries extras.
        itemId = extras.getString(IntentExtras.get("itemId"));
        description = extras.getString(IntentExtras.get("description"));
        // getInt returns 0 when the key is absent, and getItems treats 0 as "do not fetch".
        itemType = extras.getInt(IntentExtras.get("itemType"));
        sevenDigitalUrl = extras.getString(IntentExtras.get("sevenDigitalUrl"));
        buyRow = (RelativeLayout) findViewById(R.id.action_row_control);
        buyRow.setVisibility(View.GONE);
        
        progress = (RelativeLayout) findViewById(R.id.progress_component_large);

        ImageView buyIcon = (ImageView) findViewById(R.id.action_icon);
        buyIcon.setBackgroundDrawable(ThemeManager.getColoredBitmap(R.drawable.buy_icon, false));
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) buyIcon.getLayoutParams();
        // Sizes the buy icon to 25 high by 35 wide.
        params.height = 25;
        params.width = 35;
        
        TextView titleTxt = (TextView)findViewById(R.id.action_text);
        ViewBuilder.titleText(titleTxt, getString(R.string.BUY));
        ImageView rightArrow = (ImageView)findViewById(R.id.right_arrow);
        // A tap on the highlighted buy row runs BuyButtonRunnable.
        ViewBuilder.rowColorHighlight(buyRow, 0, hasBackgroundImage(), new BuyButtonRunnable(), rightArrow, Arrays.asList(new View[]{titleTxt}));
        
        listAdapter = new ItemsInfoListAdapter(context);
        listAdapter.setListHasBackground(hasBackgroundImage());
        ViewBuilder.listView(getListView(), listAdapter);
        
        getItems();
    }
    
    private void getItems(){
    	// For example, a description "abc" with no network gives one row {description=abc}, and
    	// onDataReady(null) then posts itemsReady with that row.
    	if(!Utils.isEmpty(description)){
            Hashtable<String, String> descr = new Hashtable<String, String>();
            descr.put("description", description);
            items.add(descr);
    	}
        // Without a type or a network, the fetch is skipped and the description alone, if any,
        // still gets shown.
        if(itemType != 0 && Utils.isNetworkUp()){
            serviceUrl = confMan.getItemInfoUrl(itemType);
            DataAccess.getInstance().getData(serviceUrl, false, AppSections.ITEMS, this);   
        } else {
            onDataReady(null);
        }
    }
    
    @Override
    protected String getBackgroundImageUrl() {
        return confMan.getMoreBackgroundUrl();
    }
    
    @Override
    protected void onDestroy() {
        // The adapter's WebViews are destroyed before the activity is torn down.
        listAdapter.destroyWebViews();
        super.onDestroy();
    }
    
    @Override
    public void onDataError(Exception e) {
        handler.post(error);        
    }

    @Override
    public void onDataReady(Object data) {
        if(data != null){
            ItemsModel dataModel = (ItemsModel) data;
            itemExtras = dataModel.getExtras();
            if(itemExtras != null && !itemExtras.isEmpty()){
                // the item may have no extras of its own
                ArrayList<Hashtable<String, String>> itemList = itemId != null ? itemExtras.get(itemId) : null;
                if(itemList != null){
                    for(Hashtable<String, String> item : itemList){
                        items.add(item);
                    }
                }
            }
        }
        // An empty list means there was neither a description nor any extras, so only the progress
        // view is hidden.
        if(items.isEmpty()){
            onDataError(null);
        } else {
            handler.post(itemsReady);   
        }
    }
    
    private class BuyButtonRunnable implements Runnable {
        @Override
        public void run() {
            // Hands the buy URL to whatever app handles ACTION_VIEW; the row is visible only when
            // the URL is non-empty.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(sevenDigitalUrl));
            startActivity(intent);
        }
    }
}
