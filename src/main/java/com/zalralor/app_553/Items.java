/*
 * Shows the items of one category as a cover flow with a title that follows the selected entry.
 * onCreate wires the views and then calls getItems, which shows the progress view and asks
 * DataAccess for the items URL with this activity as the callback. The result comes back in
 * onDataReady, which stores the rows in items and posts itemsReady to the handler to fill the
 * adapter, restore the selection and hide the progress view. Tapping an entry opens ItemsPreview,
 * a long press opens ImagePreview for the selected image, and the options menu switches to
 * ItemsList.
 */
package com.zalralor.app_553;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.Menu;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalralor.cache.DataAccess;
import com.zalralor.constants.AppSections;
import com.zalralor.constants.IntentExtras;
import com.zalralor.coverflow.CoverFlow;
import com.zalralor.coverflow.SimpleCoverFlowAdapter;
import com.zalralor.events.OnItemSelectedAdapter;
import com.zalralor.framework.AbstractSimpleCoverflowActivity;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.models.DataRow;
import com.zalralor.models.ItemsModel;
import com.zalralor.models.MoroMenuItem;
import com.zalralor.userActions.MoroActionListener;

public class Items extends AbstractSimpleCoverflowActivity {
    public static final String TAG = Items.class.getName();
    private int itemType;
    /**
     * Runs through handler.post from onDataReady and from onResume. It pushes the current rows
     * into the adapter and re-selects lastPosition. Setting initialized tells onResume that a load
     * has finished, so a later resume can replay this without fetching again.
     */
    private Runnable itemsReady = new Runnable(){
        @Override
        public void run() {
            listAdapter.setItems(items);
            coverFlow.setSelection(lastPosition);
            initialized = true;
            progress.setVisibility(View.GONE);
        }
    };
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.simple_coverflow);
        // The type is fixed at 1 here, so the URL, the preview extras and the list toggle all
        // carry type 1.
        itemType = 1;
        configActionBar();
        progress = (RelativeLayout) findViewById(R.id.progress_component_large);
        listAdapter = new SimpleCoverFlowAdapter(context, getImageKey());
        coverFlow = (CoverFlow) findViewById(R.id.coverflow);
        ViewBuilder.coverFlow(coverFlow, listAdapter, new OnItemClick(), new OnItemSelected());
        // A long press on the cover flow now reaches onCreateContextMenu, which opens a preview
        // instead of building a menu.
        registerForContextMenu(coverFlow);
        coverflowTitle = (TextView) findViewById(R.id.title);
        ViewBuilder.coverFlowTitleText(coverflowTitle, "");
        
        // The fetch starts only after progress and listAdapter are assigned, because getItems and
        // the callback both use them.
        getItems();
    }
    
    private void getItems() {
        progress.setVisibility(View.VISIBLE);
        serviceUrl = confMan.getItemsUrl(itemType, categoryId);
        // The DataAccess call delivers its result to onDataReady on this activity.
        DataAccess.getInstance().getData(serviceUrl, false, AppSections.ITEMS, this, 60000L);
    }
    
    @Override
    protected String getImageKey() {
        return "img";
    }
    
    @Override
    protected void onResume(){
        super.onResume();
        // Before the first load completes, initialized is false and nothing is posted, since the
        // pending fetch will post itemsReady itself.
        if (initialized) {
            handler.post(itemsReady);
        }
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        Intent intent = new Intent(context, ImagePreview.class);
        // The selected item id is cast to int and used as an index into items.
        DataRow row = items.get((int) coverFlow.getSelectedItemId());
        intent.putExtra(IntentExtras.get("thumbnail"), row.getValue(getImageKey()));
        intent.putExtra(IntentExtras.get("id"), "");
        intent.putExtra(IntentExtras.get("title"), row.getValue("title"));
        startActivity(intent);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds the toggle that switches this cover flow to the list form.
        MoroMenuItem moroMenuItem = new MoroMenuItem(getString(R.string.list), R.drawable.ab_list_icon, new OnToggleClickListener());
        menuHelper.addMenuOption(menu, moroMenuItem);
        
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public void onDataReady(Object data) {
        // The data must be an ItemsModel, or the cast throws ClassCastException.
        ItemsModel dataModel = (ItemsModel) data;
        items = dataModel.getData();
        handler.post(itemsReady);
    }
    
    private void showDetail(int position) {
        Intent intent = new Intent(context, ItemsPreview.class);
        intent.putExtra(IntentExtras.get("guid"), items.get(position).getValue("id"));
        intent.putExtra(IntentExtras.get("title"), title);
        intent.putExtra(IntentExtras.get("itemType"), itemType);
        startActivity(intent);
    }
    
    private class OnToggleClickListener extends MoroActionListener {
        
        @Override
        public void execute() {
            Intent intent = new Intent(context, ItemsList.class);
            // CLEAR_TOP reuses an ItemsList already in the task instead of stacking a new one. The
            // controller name "ItemsViewController" lets the list's own toggle lead back to this
            // activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra(IntentExtras.get("section"), AppSections.ITEMS);
            intent.putExtra(IntentExtras.get("categoryId"), categoryId);
            intent.putExtra(IntentExtras.get("controller"), "ItemsViewController");
            intent.putExtra(IntentExtras.get("title"), title);
            intent.putExtra(IntentExtras.get("itemType"), itemType);
            startActivity(intent);
        }
        
    }
    
    private class OnItemClick implements AdapterView.OnItemClickListener {
        
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            showDetail(position);
        }
        
    }
    
    private class OnItemSelected extends OnItemSelectedAdapter {
        
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // The title text tracks the row at the selected position in items.
            coverflowTitle.setText(items.get(position).getValue("title"));
        }
        
    }
}
