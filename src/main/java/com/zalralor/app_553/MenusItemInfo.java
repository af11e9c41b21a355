/*
 * Shows the details of one menu item as a list. It takes the DataRow that MenusItemPreview puts in
 * the intent extras and places the row's name in a header above the list. It then hands the row to
 * a MenusItemInfoListAdapter, which draws the description and price rows.
 */
package com.zalralor.app_553;

import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.zalralor.constants.IntentExtras;
import com.zalralor.framework.AbstractListActivity;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.models.DataRow;
import com.zalralor.views.HeaderTextView;

public class MenusItemInfo extends AbstractListActivity {
	public static final String TAG = MenusItemInfo.class.getName();
	
	private DataRow item;
	private MenusItemInfoListAdapter listAdapter;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_simple);
        super.initBackground();
        ViewBuilder.windowBackground(findViewById(R.id.window_container));
       
        
		// The row must be present under the dataRowObjects key, because the header below reads its
		// name at once.
		item = (DataRow) extras.getSerializable(IntentExtras.get("dataRowObjects"));
        
        HeaderTextView titleHeader = new HeaderTextView(context, item.getValue("name"));
        LinearLayout lvHeaderLayout = new LinearLayout(context);
        lvHeaderLayout.setOrientation(LinearLayout.VERTICAL);
        lvHeaderLayout.addView(titleHeader);
        
        listAdapter = new MenusItemInfoListAdapter(context);
        listAdapter.setListHasBackground(hasBackgroundImage());
        
        ListView lv = ViewBuilder.listViewWithHeader(getListView(), listAdapter, lvHeaderLayout, false);
        lv.setDividerHeight(0);
        
        // The item is set last, after the adapter is attached to the list view. Until then
        // getCount returns 0; setItem calls notifyDataSetChanged so the rows get drawn.
        listAdapter.setItem(item);
    }

	@Override
	protected String getBackgroundImageUrl() {
		return confMan.getMenusBackgroundUrl();
	}
}
