/*
 * Builds the child rows for grouped search results in an expandable list. getChildView reuses a
 * recycled row when one is passed in and makes a new one otherwise. It then fills the row from the
 * DataRow found by group name and position in the inherited groups and items. A holder kept in
 * each view's tag caches the row's sub-views, so recycled rows skip the findViewById lookups.
 */
package com.zalralor.app_553;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalralor.framework.AbstractExpandableListAdapter;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.models.DataRow;
import com.zalralor.views.ThreadedImageView;

public class SearchResultsListAdapter extends AbstractExpandableListAdapter {
	
	public static final String TAG = SearchResultsListAdapter.class.getName();
	
	public SearchResultsListAdapter(Context context) {
		super(context);		
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

		ChildViewHolder viewHolder;
		
		View view = convertView;
		
		if (view == null) {
			viewHolder = new ChildViewHolder();
			view = makeView(parent, viewHolder);
		}
		else {
			// A recycled row has its image hidden and its progress indicator shown before the new
			// URL is set. Newly made rows skip this step.
			viewHolder = (ChildViewHolder) view.getTag();			
			viewHolder.image.setImageVisible(View.INVISIBLE);
			viewHolder.image.setProgressVisibility(View.VISIBLE);
		}

		DataRow row = items.get(groups.get(groupPosition)).get(childPosition);
		
		//Load image
		viewHolder.image.setImageUrl(row.getValue("imgurl"));
								
		ViewBuilder.titleText(viewHolder.body, row.getValue("body"));
		
		//Set the type image
		String type = row.getValue("type");
		// The fanwall icon is the default for any type not listed below. type.equals needs the
		// row's "type" value to be non-null.
		int typeImg = R.drawable.u_fanwall;
		if(type.equals("music")) {
			typeImg = R.drawable.u_music;			
		}
		else if(type.equals("news")) {
			typeImg = R.drawable.u_news;
			
		}
		else if(type.equals("photos")) {
			typeImg = R.drawable.u_photos;
			
		}
		else if(type.equals("showphotos")) {
			typeImg = R.drawable.u_showphotos;
			
		}
		else if(type.equals("shows")) {
			typeImg = R.drawable.u_shows;
			
		}
		else if(type.equals("videos")) {
			typeImg = R.drawable.u_videos;
		}
		viewHolder.typeIcon.setImageResource(typeImg);
		
		// Row styling depends on childPosition and on whether the list has a background image.
		ViewBuilder.listViewRow(view, childPosition, this.listHasBackground, null);
		
		return view;
	}
	
	/**
	 * Inflates a row without attaching it to parent, caches its three sub-views in the holder, and
	 * stores the holder as the view's tag so getChildView can get it back on reuse.
	 */
	private View makeView(ViewGroup parent, ChildViewHolder viewHolder) {
		
		View view = mInflater.inflate(R.layout.search_results_item_row, parent, false);
		
    	viewHolder.body = (TextView) view.findViewById(R.id.body);
    	viewHolder.image = (ThreadedImageView) view.findViewById(R.id.image);
    	viewHolder.image.init(null, null, 72, 72);
    	viewHolder.image.setRoundedCorner(7f);
    	viewHolder.typeIcon = (ImageView) view.findViewById(R.id.type);
    	
    	view.setTag(viewHolder);
    	return view;
	}
	

	
	private static class ChildViewHolder {
		TextView body;		
		ThreadedImageView image;
		ImageView typeIcon;
	}
}
