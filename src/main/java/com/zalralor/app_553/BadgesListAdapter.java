/*
 * Turns badge maps into list rows. Each row has an optional thumbnail, a title, a description and
 * an earned date. A right arrow appears only when the badge is earned and its permission is "all".
 * Row views are recycled through a ViewHolder kept in the view tag. Tapping a row or its thumbnail
 * calls showPreview. showPreview repeats the earned-and-permission test and starts BadgesPreview
 * with the badge's id and title. If anything in that lookup or launch throws, it shows a toast
 * instead.
 */
package com.zalralor.app_553;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalralor.constants.IntentExtras;
import com.zalralor.framework.AbstractListAdapterHashMap;
import com.zalralor.helpers.AppContext;
import com.zalralor.helpers.DateUtil;
import com.zalralor.helpers.ThemeManager;
import com.zalralor.helpers.Utils;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.views.MoroToast;
import com.zalralor.views.ThreadedImageView;

import java.util.ArrayList;
import java.util.HashMap;

public class BadgesListAdapter extends AbstractListAdapterHashMap	{
	
	public static final String TAG = BadgesListAdapter.class.getName();
	/**
	 * Fetched once in the constructor and set as the background of every visible thumbnail
	 * wrapper.
	 */
	private LayerDrawable mediaBox;
	
	public BadgesListAdapter(Context context) {
		super(context);
		initDrawables();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		View rowView = convertView;

		// A new row gets a fresh holder; a recycled row reuses the holder in its tag. Because
		// views are reused, every branch below sets visibility explicitly so no state leaks from
		// the previous row.
		if (rowView == null) {
			holder = new ViewHolder();
			rowView = makeView(parent, holder);
		} 
		else {
			holder = (ViewHolder) rowView.getTag();
		}
		
		HashMap<String, Object> row  = items.get(position);
		// The thumbnail shows only when thumbnail_img is a map whose urls map has a non-empty
		// String under "@1x". Any other value type leaves val empty, which hides both the image
		// and its wrapper.
		if (row.get("thumbnail_img")!= null && row.get("thumbnail_img") instanceof HashMap){
			HashMap<String, Object> thumbnail = (HashMap<String, Object>)row.get("thumbnail_img");			
			HashMap<String, Object> url = (HashMap<String, Object>)thumbnail.get("urls");
			String val = "";
			if (url.get("@1x") instanceof String){
				val = (String) url.get("@1x");
			}	
			if (!Utils.isEmpty(val)){
				holder.avatar.setImageUrl(val);
				holder.avatar.setVisibility(View.VISIBLE);
				// A new listener is made on each bind so that a recycled avatar opens the row it
				// shows now, not the one it showed before.
				holder.avatar.setOnClickListener(new OnBadgesClickListener(position));		
				holder.imageWrapper.setVisibility(View.VISIBLE);
				holder.imageWrapper.setBackgroundDrawable(mediaBox);
			}else{
				holder.avatar.setVisibility(View.GONE);
				holder.imageWrapper.setVisibility(View.GONE);
			}
		}else{
			holder.avatar.setVisibility(View.GONE);
			holder.imageWrapper.setVisibility(View.GONE);
		}
	
		ViewBuilder.titleText(holder.badgeTitle, (String) row.get("title"));
		ViewBuilder.bodyText(holder.badgeBodyTxt, (String) row.get("description"));
		
		String earnedVal = (String) row.get("earned");
		// Example: earned null or "" gives false, which hides the date line and disables linking
		// below.
		boolean earned = !Utils.isEmpty(earnedVal);
		if (earned){
			// The formatted date fills the placeholder in R.string.earned.
			String text = String.format(context.getString(R.string.earned), DateUtil.getDateTimeFormatted(earnedVal, 2, 3));
			holder.earned.setVisibility(View.VISIBLE);
			ViewBuilder.infoText(holder.earned, text,true);
		}else{
			holder.earned.setVisibility(View.GONE);
		}			
		
		String permission = (String) row.get("permission");
		// This is the same test showPreview applies, so the arrow shows exactly when a tap opens
		// the preview. Because && short-circuits, permission is read only for earned badges.
		boolean canLink = (earned && permission.equals("all"));
		if (canLink)
			holder.rightArrow.setVisibility(View.VISIBLE);
		else
			holder.rightArrow.setVisibility(View.GONE);
		
		ViewBuilder.listViewRow(rowView, position, listHasBackground, holder.rightArrow, canLink);		

		return rowView;
	}
	
	private View makeView(ViewGroup parent, ViewHolder holder) {
		// attachToRoot is false because the ListView adds the row itself; parent only supplies
		// layout params.
		View rowView = mInflater.inflate(R.layout.badges_item_row, parent, false);
		
		holder.imageWrapper = (RelativeLayout)rowView.findViewById(R.id.image_wrapper);
		holder.avatar = (ThreadedImageView)rowView.findViewById(R.id.avatar);		
		holder.avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
		holder.avatar.init(null, null, 65, 65);

		holder.badgeBodyTxt = (TextView) rowView.findViewById(R.id.badge_body);
		holder.badgeTitle = (TextView) rowView.findViewById(R.id.badge_title);
		holder.earned = (TextView) rowView.findViewById(R.id.earned);
		holder.rightArrow = (ImageView) rowView.findViewById(R.id.right_arrow);
		
		// Lets getView get the holder back from a recycled convertView.
		rowView.setTag(holder);

		return rowView;
	}
	
	private void initDrawables() {		
		mediaBox = ThemeManager.getMediaBoxBackground();
	}
	
	/**
	 * Copies into the inherited items list instead of keeping the caller's list. A null argument
	 * throws after the list has already been cleared.
	 */
	public void setItems(ArrayList<HashMap<String, Object>> items){
		this.items.clear();
		this.items.addAll(items);
		notifyDataSetChanged();
	}
	
	@Override
	public void onItemClick(AdapterView<?> arg0, View view, int position,
			long arg3) {
		
		// Row taps and thumbnail taps both go through showPreview's check, so tapping a badge that
		// can't be linked does nothing.
		showPreview(position);		
	}
	
    private static class ViewHolder {
    	RelativeLayout imageWrapper;
    	ThreadedImageView avatar;
		TextView badgeTitle, earned, badgeBodyTxt;
		ImageView rightArrow;
	}
    
    /**
     * Holds the position captured at bind time for its thumbnail.
     */
    private class OnBadgesClickListener implements View.OnClickListener {
    	
    	private int position;
    	
    	public OnBadgesClickListener (int position){
    		this.position = position;
    	}

		@Override
		public void onClick(View v) {
			showPreview(position);
			
		}
    	
    }
    
    private void showPreview(int position){
    	// The try covers the cast, the lookup and the launch, so any exception leads to the toast
    	// instead of a crash.
    	try {
    		HashMap<String, Object> row  = items.get(position);
			String permission = (String) row.get("permission");
			String earned = (String) row.get("earned");
			if (!Utils.isEmpty(earned) && permission.equals("all")){	
		
				Intent intent = new Intent(context, BadgesPreview.class );
				// badge_id goes under the guid key, which BadgesPreview reads as its badge id.
				intent.putExtra(IntentExtras.get("guid"), (String) row.get("badge_id"));
				intent.putExtra(IntentExtras.get("title"), (String) row.get("title"));
				// Launched from AppContext.currentActivity rather than from the adapter's context.
				AppContext.currentActivity().startActivity(intent);
			}
		} catch (Exception e) {
			MoroToast.makeText(R.string.no_preview_available, 0);
		}
    	
    }

}
