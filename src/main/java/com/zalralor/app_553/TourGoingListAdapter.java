/*
 * Shows the going-users list. Each row has a rounded avatar loaded from its URL and a nickname,
 * and holders are reused through the row tag. Every newly inflated row is remembered in views, so
 * recycle can release all avatar bitmaps at once; TourGoing calls it from onPause. Both a row tap
 * and an avatar tap go to the OnAvatarClickListener built for that row's id.
 */
package com.zalralor.app_553;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalralor.framework.AbstractListAdapter;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.models.DataRow;
import com.zalralor.viewHolders.SimpleAvatarRowViewHolder;
import com.zalralor.views.ThreadedImageView;

import java.util.ArrayList;
import java.util.List;

public class TourGoingListAdapter extends AbstractListAdapter {
	
	public static final String TAG = TourGoingListAdapter.class.getName();
	
	/**
	 * Holds every row view this adapter has inflated; the list only grows, in makeView.
	 */
	private List<View> views = new ArrayList<View>();
	
	public TourGoingListAdapter(Context context) {
		super(context);
	}
	
	private static class ViewHolder extends SimpleAvatarRowViewHolder {
		/**
		 * Replaced on every bind, so it always targets the user the row is currently showing.
		 */
		OnAvatarClickListener profileListener;
	}

	@Override
	public View getView(int position, View convertView, final ViewGroup parent) {
		
		ViewHolder holder;
		
		View rowView = convertView;
		
        if (rowView == null) {
            holder = new ViewHolder();
            rowView = makeView(parent, holder);
        } else {
        	// there is already a view so save memory by recycling
            holder = (ViewHolder) rowView.getTag();
            
            // Hides the previous user's avatar and shows the spinner while the new URL loads.
            holder.avatar.setImageVisible(View.INVISIBLE);
			holder.avatar.setProgressVisibility(View.VISIBLE);
        }

		DataRow row = items.get(position);
		
		holder.avatar.setImageUrl(row.getValue("profile_image"));
		
		ViewBuilder.titleText(holder.title, row.getValue("nickname"));

		// The row's id is turned into a string for the listener; the same listener serves avatar
		// taps and row taps.
		holder.profileListener = new OnAvatarClickListener(String.valueOf(row.getValue("id")));
		
		holder.avatar.setOnClickListener(holder.profileListener);
		
		// Passes a 1-based index, unlike TopUsersListAdapter, which passes the position unchanged.
		ViewBuilder.listViewRow(rowView, position+1, listHasBackground, holder.rightArrow);
		
		return rowView;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Reads the bound row's holder from its tag, so a row tap behaves the same as an avatar
		// tap.
		ViewHolder lHolder = (ViewHolder) view.getTag();
		lHolder.profileListener.onItemClick(parent, view, position, id);
	}
	
	private View makeView(final ViewGroup parent, ViewHolder holder) {
		View rowView = mInflater.inflate(R.layout.simple_avatar_row, parent, false);

        holder.title = (TextView) rowView.findViewById(R.id.title);
        holder.avatar = (ThreadedImageView) rowView.findViewById(R.id.avatar);
        holder.avatar.init(null, null, 50, 50);
        holder.avatar.setRoundedCorner(7.0f);
        holder.avatar.setChildImage(R.drawable.icon_overlay);
        holder.rightArrow = (ImageView) rowView.findViewById(R.id.right_arrow);
        rowView.setTag(holder);

        // Kept so recycle can reach this row's avatar later, even when the row is off screen.
        views.add(rowView);
        
        return rowView;
	}
	
	public void recycle() {
		
		ViewHolder vh;
		
		// Walks every inflated row, not only visible ones, releasing each avatar.
		for (View view : views) {
			vh = (ViewHolder) view.getTag();
			vh.avatar.recycle(true);
		}
	}

	@Override
	public void setItems(List<DataRow> items) {
		// Clears, then copies the given rows, so the adapter owns its list and redraws once.
		this.items.clear();
		this.items.addAll(items);
		notifyDataSetChanged();
	}
}
