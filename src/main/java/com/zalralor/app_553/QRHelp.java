/*
 * Shows the QR scanning instructions as a numbered list with five rows. The rows are built on the
 * device, so the screen hides its progress component. Each help string is wrapped in a DataRow
 * under QRHelpListAdapter.KEY_HELP_TEXT and passed to that adapter, which numbers the rows by
 * position. The background flag must be set on the adapter before its rows are drawn so that they
 * are styled to match.
 */
package com.zalralor.app_553;

import android.os.Bundle;
import android.view.View;

import com.zalralor.framework.AbstractFragmentListActivity;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.models.DataRow;

import java.util.ArrayList;

public class QRHelp extends AbstractFragmentListActivity {

	public static final String TAG = QRHelp.class.getName();
	
	private QRHelpListAdapter listAdapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list);
		configActionBar(getString(R.string.qr_scan_title_instructions));
		ViewBuilder.windowBackground(findViewById(R.id.window_container));
		super.initBackground();

		// Items are built locally, so the progress component is not needed
		findViewById(R.id.progress_component_large).setVisibility(View.GONE);

		listAdapter = new QRHelpListAdapter(context);
		// This is set before the items are supplied so that the first layout pass already styles
		// rows for the window background.
		listAdapter.setListHasBackground(hasBackgroundImage());
		ViewBuilder.listView(getListView(), listAdapter);

		// Setting the items triggers notifyDataSetChanged in the adapter, which draws the list.
		listAdapter.setItems(buildHelpItems());
	}
	
	@Override
	protected String getBackgroundImageUrl() {
		// This uses the same configured background as the QR scan and recent activity screens.
		return confMan.getMoreBackgroundUrl();
	}
	
	/**
	 * Each DataRow holds parallel keys and values arrays with one entry each, and the adapter
	 * reads it back through getValue(KEY_HELP_TEXT). The order of the adds sets the shown
	 * numbering: line1 becomes row 1 and line5 becomes row 5.
	 */
	private ArrayList<DataRow> buildHelpItems(){
		ArrayList<DataRow> items = new ArrayList<DataRow>();
		DataRow row = new DataRow();
		row.keys = new String[]{QRHelpListAdapter.KEY_HELP_TEXT};
		row.values = new String[]{getString(R.string.qr_help_line1)};
		items.add(row);
		
		DataRow row2 = new DataRow();
		row2.keys = new String[]{QRHelpListAdapter.KEY_HELP_TEXT};
		row2.values = new String[]{getString(R.string.qr_help_line2)};
		items.add(row2);
		
		DataRow row3 = new DataRow();
		row3.keys = new String[]{QRHelpListAdapter.KEY_HELP_TEXT};
		row3.values = new String[]{getString(R.string.qr_help_line3)};
		items.add(row3);
		
		DataRow row4 = new DataRow();
		row4.keys = new String[]{QRHelpListAdapter.KEY_HELP_TEXT};
		row4.values = new String[]{getString(R.string.qr_help_line4)};
		items.add(row4);
		
		DataRow row5 = new DataRow();
		row5.keys = new String[]{QRHelpListAdapter.KEY_HELP_TEXT};
		row5.values = new String[]{getString(R.string.qr_help_line5)};
		items.add(row5);
		
		return items;
	}
}
