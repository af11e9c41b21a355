/*
 * Builds the rows of the links list. The first time a row is used, its view is inflated and an
 * ActionRowViewHolder is stored in its tag. Reused rows read that holder back. Each row is then
 * filled from the title value of the DataRow at its position. setItems replaces the whole content
 * and refreshes the list.
 */
package com.zalralor.app_553;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalralor.framework.AbstractListAdapter;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.models.DataRow;
import com.zalralor.viewHolders.ActionRowViewHolder;

import java.util.List;

/**
 * The Class LinksListAdapter.
 */
public class LinksListAdapter extends AbstractListAdapter {
	
	/** The Constant TAG. */
	public static final String TAG = LinksListAdapter.class.getName();
	
	/**
	 * Instantiates a new links list adapter.
	 *
	 * @param context the context
	 */
	public LinksListAdapter(Context context) {
		super(context);	
	}
	
	/**
	 * Gets the view.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ActionRowViewHolder holder;
		View rowView = convertView;
		
		if (rowView == null) {			
			rowView = mInflater.inflate(R.layout.action_row, parent, false);
			holder = new ActionRowViewHolder();
			holder.actionText = (TextView) rowView.findViewById(R.id.action_text);
			holder.actionText.setPadding(0, 3, 20, 3);
			holder.actionIcon = (ImageView) rowView.findViewById(R.id.action_icon);
			holder.rightArrow = (ImageView) rowView.findViewById(R.id.right_arrow);
			// The background flag is copied when the row is created, so a later change to it
			// affects only newly inflated rows.
			holder.parentHasBackground = listHasBackground;
			rowView.setTag(holder);		
		} else		
			holder = (ActionRowViewHolder) rowView.getTag();
		
		// The row is filled on every call, new or reused, so recycled views always show the title
		// of the current position.
		ViewBuilder.actionRow(rowView, items.get(position).getValue("title"), -1, position);
		
		return rowView;
	}
	
	/**
	 * Sets the items.
	 *
	 * @param items the new items
	 */
	@Override
	public void setItems(List<DataRow> items) {
		// The adapter keeps its own copy. Clearing first makes each call a full replace, not an
		// append.
		this.items.clear();
		this.items.addAll(items);
		notifyDataSetChanged();
	}
	
}
