/*
 * Supplies at most two rows for a single menu item: a description row built from the item's
 * caption and a price row built from its formatted price. setItem fills description and price and
 * refreshes the list. getCount decides whether the description row exists. getView maps a position
 * to one of two views; each is inflated once and kept in a field, and convertView is ignored.
 */
package com.zalralor.app_553;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalralor.framework.AbstractListAdapterHashMap;
import com.zalralor.helpers.StringHelper;
import com.zalralor.helpers.ThemeManager;
import com.zalralor.helpers.Utils;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.models.DataRow;
import com.zalralor.viewHolders.ActionRowViewHolder;
import com.zalralor.viewHolders.SingleTextViewHolder;

public class MenusItemInfoListAdapter extends AbstractListAdapterHashMap {
	public static final String TAG = MenusItemInfoListAdapter.class.getName();

	/**
	 * These are the position constants. When the description is empty, the price row takes
	 * position 0 instead of PRICE_ROW.
	 */
	public static final int DESCRIPTION_ROW = 0;
	public static final int PRICE_ROW = 1;
	
	private DataRow item;
	private String description;
	private String price;
	
	/**
	 * Each view is built on first request from the description or price value current at that
	 * moment. Later calls return the same view unchanged.
	 */
	private View descView;
	private View priceView;
	private int rowCnt;
	
	public MenusItemInfoListAdapter(Context context) {
		super(context);
	}
	
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	final View descView;
    	// Position 0 with a non-empty description gives the description row. Every other case
    	// gives the price row, including position 0 when there is no description.
    	if (position == DESCRIPTION_ROW && !Utils.isEmpty(description)) {
    		if (this.descView == null)
    			this.descView = getDescriptionRowView(parent);
    		
    		descView = this.descView;
    	}
    	else {
    		if (priceView == null)
    			priceView = getPriceRowView(parent);
    		descView = priceView;
    	}
        
       	return descView;
    }
    
    @Override
    public int getCount() {
    	// Before setItem both strings are null, so the list is empty. Otherwise the price row
    	// always counts, plus one for a non-empty caption: a caption gives 2 rows, an empty
    	// caption gives 1.
    	if (description == null && price == null)
    		return 0;
    	
    	rowCnt = 1;
    	if (!Utils.isEmpty(description))
    		++rowCnt;
    	return rowCnt;
	}
    
    private View getDescriptionRowView(ViewGroup parent) {
    	View rowView = mInflater.inflate(R.layout.simple_text_row, parent, false);
		SingleTextViewHolder holder = new SingleTextViewHolder();
		rowView.setPadding(12, 15, 6, 10);
		
		holder.description = (TextView) rowView.findViewById(R.id.text);
		
		ViewBuilder.bodyText(holder.description, description);

		ViewBuilder.listViewRow(rowView, 1, listHasBackground, null, false);
		
		return rowView;
    }
    
    private View getPriceRowView(ViewGroup parent) {
    	View rowView = mInflater.inflate(R.layout.action_row, parent, false);
		ActionRowViewHolder holder = new ActionRowViewHolder();
		rowView.setTag(holder);
		rowView.setPadding(10, 7, 10, 15);
		rowView.findViewById(R.id.action_icon).setVisibility(View.GONE);
		rowView.findViewById(R.id.right_arrow).setVisibility(View.GONE);
		
		holder.actionText = (TextView) rowView.findViewById(R.id.action_text);
		holder.contentWrapper = (RelativeLayout) rowView.findViewById(R.id.action_row_wrapper);
		holder.parentHasBackground = listHasBackground;
		
		ViewBuilder.actionRow(rowView, price, -1, 1);
		
		holder.contentWrapper.setBackgroundDrawable(ThemeManager.getMediaBoxBackground());
		holder.contentWrapper.setPadding(5, 15, 5, 15);
		holder.contentWrapper.setMinimumHeight(55);
		
		return rowView;
    }
	
	public void setItem(DataRow item) {
		this.item = item;
		description = this.item.getValue("caption");
		// The raw price is first turned into a currency string and then placed into the
		// R.string.price format. This leaves price non-null after this method.
		price = Utils.getCurrencyDisplay(this.item.getValue("price"));
		price = String.format(context.getString(R.string.price), price);
		price = StringHelper.replaceValues(price, " ", "  ");
		
		notifyDataSetChanged();
	}
}
