/*
 * Draws each hashtable item as an action row that shows its "caption" value with a fixed photo
 * icon. TourPhotos fills it through setItems, which replaces the whole list and redraws the list
 * view.
 */
package com.zalralor.app_553;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalralor.framework.AbstractListAdapterHashtable;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.viewHolders.ActionRowViewHolder;

import java.util.ArrayList;
import java.util.Hashtable;

public class TourPhotosListAdapter extends AbstractListAdapterHashtable {
	
    public static final String TAG = TourPhotosListAdapter.class.getName();

    public TourPhotosListAdapter(Context context) {
        super(context);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
    	
    	View rowView;
    	// A new row is inflated on every call and convertView is ignored, so no row view is
    	// reused.
    	rowView = mInflater.inflate(R.layout.action_row, parent, false);
        ActionRowViewHolder viewHolder = new ActionRowViewHolder();
        rowView.setTag(viewHolder);
        viewHolder.actionIcon	= (ImageView)rowView.findViewById(R.id.action_icon);
        viewHolder.actionText	= (TextView)rowView.findViewById(R.id.action_text);
        viewHolder.rightArrow	= (ImageView)rowView.findViewById(R.id.right_arrow);
        // Takes the flag that TourPhotos set through setListHasBackground before attaching the
        // adapter.
        viewHolder.parentHasBackground = listHasBackground;
    	//End findView section    	
    	
    	Hashtable<String, String> item = items.get(position);  
    	
    	ViewBuilder.actionRow(
    			rowView, item.get("caption"), R.drawable.photo_icon_white, 
    			1);
    	
    	// The icon size is set after actionRow so that this fixed 30 by 28 size, in raw pixels,
    	// wins over any size set earlier.
    	RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) viewHolder.actionIcon.getLayoutParams();
    	layout.height = 28;
    	layout.width = 30;
    	viewHolder.actionIcon.setLayoutParams(layout);
    	
        return rowView;
    }

	public void setItems(ArrayList<Hashtable<String, String>> newItems) {
		// Refills the inherited list in place, then notifies the list view so it redraws from the
		// new items.
		items.clear();
		items.addAll(newItems);
		notifyDataSetChanged();
	}
	
}
