/*
 * Draws the numbered help rows that QRHelp supplies. Each row shows its position plus one beside
 * the text stored under KEY_HELP_TEXT. Rows use a holder kept in the view's tag so that recycled
 * views skip the findViewById lookups. setItems copies the given rows into the list inherited from
 * AbstractListAdapter and redraws.
 */
package com.zalralor.app_553;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalralor.framework.AbstractListAdapter;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.models.DataRow;

import java.util.ArrayList;

public class QRHelpListAdapter extends AbstractListAdapter {
	
	public static final String TAG = QRHelpListAdapter.class.getName();
	/**
	 * This key is shared with QRHelp, which stores each help string under it.
	 */
	public static final String KEY_HELP_TEXT = "key_help_text";

	public QRHelpListAdapter(Context c) {
		super(c);
	}

	/**
	 * View holder pattern to increase list performance
	 */
	private static class ViewHolder {
		TextView lineNum;
		TextView helpText;
	}

	@Override
	public View getView(int i, View view, ViewGroup parent) {
		ViewHolder viewHolder;
		
		if (view == null) {
			view = mInflater.inflate(R.layout.help_list_generic_row, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.lineNum = (TextView) view.findViewById(R.id.help_line_number);
			viewHolder.helpText = (TextView) view.findViewById(R.id.help_line_text);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}
		// items is the list inherited from AbstractListAdapter, filled by setItems.
		DataRow row = items.get(i);
		
		// Positions start at 0, so the first row shows "1" and the fifth shows "5".
		ViewBuilder.rowNumberText(viewHolder.lineNum, String.valueOf(i + 1));
		String helpText = row.getValue(KEY_HELP_TEXT);
		ViewBuilder.bodyTextLarge(viewHolder.helpText, helpText);
		ViewBuilder.listViewRow(view, i, listHasBackground, null, false);
		
		return view;
	}

	/**
	 * This clears the inherited list and then copies the caller's contents into it, so later
	 * changes to the caller's list are not seen.
	 */
	public void setItems(ArrayList<DataRow> list){
		items.clear();
		items.addAll(list);
		notifyDataSetChanged();
	}
	
}
