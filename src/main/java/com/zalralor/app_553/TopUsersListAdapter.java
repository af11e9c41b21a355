/*
 * Shows a ranked list of users. Each row has a 1-based rank, a rounded 50x50 thumbnail, the
 * nickname and a points total. The thumbnail is loaded through a BitmapManager taken from the
 * TopUsers screen. Rows are reused through a ViewHolder kept in each row view's tag. Tapping a row
 * opens UserProfile for that row's device_id, but only while the network is up; otherwise a short
 * toast is shown instead.
 */
package com.zalralor.app_553;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalralor.cache.BitmapManager;
import com.zalralor.constants.IntentExtras;
import com.zalralor.framework.AbstractListAdapter;
import com.zalralor.helpers.AppContext;
import com.zalralor.helpers.Logger;
import com.zalralor.helpers.StringHelper;
import com.zalralor.helpers.Utils;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.models.DataRow;
import com.zalralor.views.MoroToast;
import com.zalralor.views.ThreadedImageView;

import java.lang.ref.WeakReference;
import java.util.List;

public class TopUsersListAdapter extends AbstractListAdapter {
	public static final String TAG = TopUsersListAdapter.class.getName();
	
	/**
	 * Fetched lazily in getView from the TopUsers entry in TopUsers.GROUP. It stays null if that
	 * lookup fails, and then rows are built without loading thumbnails.
	 */
	private BitmapManager bitmapMgr;
	
	public TopUsersListAdapter(Context context) {
		super(context);
		
	}
	
	private static class ViewHolder {
		ThreadedImageView   thumb;
		ImageView   		rightArrow;
		TextView 			nickname, position, total;
	}
	
	@Override
	public View getView(int position, View convertView, final ViewGroup parent) {
		try {
			// If the group lookup yields null, the NullPointerException is logged and the row is
			// still built; only image loading is skipped.
			if (bitmapMgr == null) { bitmapMgr = ((TopUsers) TopUsers.GROUP.get(TopUsers.TAG)).getBitmapManager(); }
		}
		catch (NullPointerException e) {
			Logger.loge(TAG, e.toString());
		}
		
		ViewHolder holder;
		
		View rowView = convertView;
		
        if (rowView == null) {
            holder = new ViewHolder();
            rowView = makeView(parent, holder);
        } else {
        	// there is already a view so save memory by recycling
            holder = (ViewHolder) rowView.getTag();
            
            // A reused row may still show the previous user's picture, so the image is hidden and
            // the spinner shown until the new bitmap arrives.
            holder.thumb.setImageVisible(View.INVISIBLE);
			holder.thumb.setProgressVisibility(View.VISIBLE);
        }
		
		DataRow row = items.get(position);
		
		// The list position is 0-based but the displayed rank is 1-based, so position 0 shows "1".
		ViewBuilder.rowNumberText(holder.position,
				String.valueOf(position+1));
		
    	String val = row.getValue("profile_image");

    	// The thumbnail's inner ImageView is the load target; the settings below give a corner
    	// radius of 12 and a 50x50 size, matching the init call in makeView.
    	final BitmapManager.Parameters params = new BitmapManager.Parameters(val, holder.thumb.getImageView());

    	params.roundedCorner = 12.0f;
    	params.size = new Point(50, 50);
    	
    	if (bitmapMgr != null) {
    		
    		final ViewHolder imageHolder = holder;
    		
    		// Runs when the bitmap manager finishes this load.
    		params.imageFinished = new Runnable() {
				public void run() {
					// Only a weak reference goes into the inherited bitmaps list, so tracking a
					// loaded bitmap does not keep it alive; the spinner is hidden once the image
					// is in place.
					bitmaps.add(new WeakReference<>(imageHolder.thumb.getBitmap())); 
					imageHolder.thumb.setProgressVisibility(View.INVISIBLE);
				}
			};
			bitmapMgr.loadBitmap(params);
    	}

    	ViewBuilder.titleText(holder.nickname, row.getValue("nickname"));

		// The raw total is joined to the localized points word with a space, e.g. "120" becomes
		// "120 " plus that word.
		String text = StringHelper.build(row.getValue("total"), " ", context.getString(R.string.points));
		
		TextView totalTxt = holder.total;
		
		ViewBuilder.infoText(totalTxt, text, true);
		
		totalTxt.setTextSize(13.0f);
		
		// Receives the 0-based position unchanged, unlike TourGoingListAdapter, which passes
		// position+1.
		ViewBuilder.listViewRow(rowView, position, listHasBackground, holder.rightArrow);
		
		return rowView;
	}

	private View makeView(final ViewGroup parent, ViewHolder holder) {
		// Inflated without attaching to parent; the list view attaches the returned row itself.
		View rowView = mInflater.inflate(R.layout.top_users_item_row, parent, false);

        holder.nickname = (TextView) rowView.findViewById(R.id.nickname);
        holder.position = (TextView) rowView.findViewById(R.id.position);
        holder.total = (TextView) rowView.findViewById(R.id.total);
        holder.thumb = (ThreadedImageView) rowView.findViewById(R.id.thumb);
        holder.thumb.init(null, null, 50, 50);
        holder.thumb.setChildImage(R.drawable.icon_overlay);
        holder.rightArrow = (ImageView) rowView.findViewById(R.id.right_arrow);
        
        // The holder is stored in the tag so a reused row can skip the findViewById lookups.
        rowView.setTag(holder);
        return rowView;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (Utils.isNetworkUp()) {
			showProfile(position);
		} else { // offline
			MoroToast.makeText(R.string.not_available_offline, Toast.LENGTH_SHORT);
		}
	}
	
	private void showProfile(int position) {
		
		DataRow row = items.get(position);
		
		Intent intent = new Intent(context, UserProfile.class);
		
		// CLEAR_TOP brings an existing UserProfile in the task to the front instead of stacking
		// another copy.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		// The row's device_id is what identifies the user to the profile screen.
		intent.putExtra(IntentExtras.get("userId"),
				row.getValue("device_id"));
		
		// Started from the activity recorded in AppContext rather than from the adapter's own
		// context.
		AppContext.currentActivity().startActivity(intent);
	}

	@Override
	public void setItems(List<DataRow> items) {
		// Clears, then copies the given rows, so the adapter keeps its own list and redraws once.
		this.items.clear();
		this.items.addAll(items);
		notifyDataSetChanged();
	}

}
