/*
 * List adapter that draws each DataRow as an action row showing its "title" and "description".
 * Views are recycled, and their child views are cached in an ActionRowViewHolder stored in the
 * view's tag.
 */
package com.zalralor.app_553.cyberen;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalralor.app_553.R;
import com.zalralor.framework.AbstractListAdapter;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.models.DataRow;
import com.zalralor.viewHolders.ActionRowViewHolder;

import java.util.List;

public class CybeRenAdapter	extends AbstractListAdapter {
	
	public static final String TAG = CybeRenAdapter.class.getName();
		
	public CybeRenAdapter(Context c) {
		super(c);
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View v = convertView;
		// A holder is built only for a newly inflated view. listHasBackground is captured at that
		// moment.
		if (v == null) {
			v = mInflater.inflate(R.layout.action_row, parent, false);
			ActionRowViewHolder holder = new ActionRowViewHolder();
			holder.actionText = (TextView) v.findViewById(R.id.action_text);
			holder.actionDesc = (TextView) v.findViewById(R.id.action_desc);
			holder.actionIcon = (ImageView) v.findViewById(R.id.action_icon);
			holder.rightArrow = (ImageView) v.findViewById(R.id.right_arrow);
			holder.parentHasBackground = listHasBackground;
			v.setTag(holder);
		} else {
			ActionRowViewHolder holder = (ActionRowViewHolder) v.getTag();
			// the previous item's description; actionRow shows it again when this item has one
			holder.actionDesc.setVisibility(View.GONE);
		}
		
		DataRow item = items.get(position);
		String title = item.getValue("title");
		String desc = item.getValue("description");
		return ViewBuilder.actionRow(v, title, desc, -1, position);
	}
	
	/**
	 * Copies the caller's rows, so later changes to that list by the activity's threads are not
	 * seen until setItems runs again.
	 */
	public void setItems(List<DataRow> items) {
		this.items.clear();
		this.items.addAll(items);
		notifyDataSetChanged();
	}
	
}
