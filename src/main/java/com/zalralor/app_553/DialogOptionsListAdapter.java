/*
 * A list adapter that shows option rows, each a caption with an optional icon, in Android's
 * built-in select_dialog_item layout. Callers replace the whole list with setItems or empty it
 * with clearItems, and both notify observers so the list redraws. getView reuses recycled rows
 * through an ActionRowViewHolder kept in each row's tag.
 */
package com.zalralor.app_553;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalralor.viewHolders.ActionRowViewHolder;

import java.util.ArrayList;
import java.util.List;

public class DialogOptionsListAdapter extends BaseAdapter {
	public static final String TAG = DialogOptionsListAdapter.class.getName();
	
	private List<OptionItem> items = new ArrayList<OptionItem>();
	private Context context;
	private LayoutInflater mInflater;
	
	public DialogOptionsListAdapter(Context c) {
		super();
		context = c;
		
		mInflater = LayoutInflater.from(context);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View rowView = convertView;
		ActionRowViewHolder holder;
		
		// A new row is inflated only when no recycled view is offered; otherwise the holder stored
		// in its tag gives the TextView without a fresh lookup.
		if (rowView == null) {	
			
			rowView = mInflater.inflate(android.R.layout.select_dialog_item, parent, false);
			holder = new ActionRowViewHolder();
			holder.actionText = (TextView) rowView.findViewById(android.R.id.text1);
			rowView.setTag(holder);
			
		} else {
			holder = (ActionRowViewHolder) rowView.getTag();
		}
		
		final OptionItem subMenuItem = items.get(position);
		holder.actionText.setText(subMenuItem.caption);
		
		if(subMenuItem.icon != null){
			holder.actionText.setCompoundDrawablesWithIntrinsicBounds(subMenuItem.icon, 0, 0, 0);
		}
		// Converts 5 dp to pixels with rounding: at density 2.0, 5 × 2.0 + 0.5 = 10.5, which the
		// cast truncates to 10 px.
		int dip = 5;
		float scale = context.getResources().getDisplayMetrics().density;
		int dps = (int) (dip * scale + 0.5f);
		holder.actionText.setCompoundDrawablePadding(dps);
		
		return rowView;
	}
	
	public void clearItems(){
		items.clear();
		notifyDataSetChanged();
	}
	
	public void setItems(List<OptionItem> subMenuItems){
		// The entries are copied into the adapter's own list, so later changes to the caller's
		// list are not seen until setItems is called again.
		items.clear();
		items.addAll(subMenuItems);
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public Object getItem(int position) {
		return items == null ? null : items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Non-static inner class, so instances are created through an adapter instance, as in
	 * adapter.new OptionItem(caption, icon).
	 */
	public class OptionItem{
		public String caption;
		public Integer icon;
		
		public OptionItem(String caption, Integer icon){
			this.caption = caption;
			this.icon = icon;
		}
	}
}
