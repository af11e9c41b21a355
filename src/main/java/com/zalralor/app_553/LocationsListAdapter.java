/*
 * Adapter for the locations list tab. Each DataRow is drawn as an avatar row with the name as
 * title and a two-line address as body. A tap opens LocationsPreview with the row's id. getView
 * reuses a recycled row through the holder in its tag and configures it for the new item; makeView
 * inflates and sets up a new row only when there is none to reuse.
 */
package com.zalralor.app_553;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalralor.constants.IntentExtras;
import com.zalralor.framework.AbstractListAdapter;
import com.zalralor.helpers.AppContext;
import com.zalralor.helpers.Utils;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.models.DataRow;
import com.zalralor.viewHolders.FullAvatarRowViewHolder;
import com.zalralor.views.ThreadedImageView;

public class LocationsListAdapter extends AbstractListAdapter {
	public static final String TAG = LocationsListAdapter.class.getName(); 
	
	public LocationsListAdapter(Context context) {
		super(context); 
	}

	public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        FullAvatarRowViewHolder holder;
        
		if (rowView == null) {
			holder = new FullAvatarRowViewHolder();
			rowView = makeView(parent, holder);
        } else {
            holder = (FullAvatarRowViewHolder) rowView.getTag();
            // On a recycled row the old image is hidden and the progress indicator shown, so the
            // previous item's picture does not appear while the new one loads.
            holder.avatar.setImageVisible(View.INVISIBLE);
            holder.avatar.setProgressVisibility(View.VISIBLE);
        }
        DataRow row = items.get(position);
        
        String val = row.<String>getValue("icon_imgurl");
		// Both branches set the avatar visibility and both paddings, so a recycled row never keeps
		// the layout of the item it showed before.
		if (!Utils.isEmpty(val)) {
        	holder.avatar.setImageUrl(val);
        	holder.textWrapper.setPadding(10, 0, 0, 0);
        	holder.title.setPadding(10, 0, 0, 0);
        	holder.avatar.setVisibility(View.VISIBLE);
		} else {
			holder.avatar.setVisibility(View.GONE);
			holder.textWrapper.setPadding(0, 0, 0, 0);
        	holder.title.setPadding(0, 0, 0, 0);
		}

		ViewBuilder.titleText(holder.title, row.getValue("name"));
 
		// The address must be non-null here, because the StringBuffer constructor throws
		// NullPointerException for a null string.
		StringBuffer locationBody = new StringBuffer(row.getValue("address")).append("\n");
		locationBody.append(row.getValue("city"));
		//Handle the case where the state is empty. Just don't append anything.
		String state = row.getValue("state");
		if (!Utils.isEmpty(state)) {
			// With a state this gives "Austin, TX  78701". Without one it gives "Austin  78701".
			locationBody.append(", ").append(state);
		}

		locationBody.append("  ").append(row.getValue("postal_code"));
		
		ViewBuilder.infoText(holder.body, locationBody.toString());
    	
		ViewBuilder.listViewRow(rowView, position, listHasBackground, holder.rightArrow);
		
        return rowView;
	}
	
	private View makeView(ViewGroup parent, FullAvatarRowViewHolder holder) {
        View rowView = mInflater.inflate(R.layout.full_avatar_row, parent, false);
        holder.title = (TextView) rowView.findViewById(R.id.title);
        holder.body = (TextView) rowView.findViewById(R.id.body);
        
        //Add extra padding to account for smallish body font
        holder.body.setPadding(0, 1, 0, 0);
        
        holder.avatar = (ThreadedImageView) rowView.findViewById(R.id.avatar);
        holder.avatar.setRoundedCorner(7f); 
        holder.avatar.init(null, null, 55, 55);
        holder.textWrapper = (LinearLayout) rowView.findViewById(R.id.text_wrapper);
        holder.timeago = (TextView) rowView.findViewById(R.id.timeago);
        // Location rows do not use the time and comment-bubble views, so both are hidden once when
        // the row is made.
        holder.timeago.setVisibility(View.GONE);
        holder.rightArrow = (ImageView) rowView.findViewById(R.id.right_arrow);
        holder.rightArrow.setVisibility(View.VISIBLE);
        rowView.findViewById(R.id.comment_bubble_control).setVisibility(View.GONE);
        
        rowView.setTag(holder);
        
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.title.getLayoutParams();
        // The title and the text block end left of the arrow, so long names and addresses wrap
        // instead of running under it.
        lp.addRule(RelativeLayout.LEFT_OF, R.id.right_arrow);     
        RelativeLayout.LayoutParams textLp = (RelativeLayout.LayoutParams) holder.textWrapper.getLayoutParams();
        textLp.addRule(RelativeLayout.LEFT_OF, R.id.right_arrow);     

        return rowView;
    }
	
    public void onItemClick(AdapterView<?> adapter, View view, int position, long itemId) {
    	// The position is used directly as the item index, unlike the detail adapter, which
    	// subtracts one for its header.
    	showPreview(position);
    }

    public void showPreview(final int position) {
    	DataRow row = items.get(position);
    	Intent intent = new Intent(context, LocationsPreview.class);
    	// Only the row's id travels in the intent under the "guid" key; everything else is left to
    	// the preview screen.
    	intent.putExtra(IntentExtras.get("guid"), row.<String>getValue("id"));        
    	AppContext.currentActivity().startActivity(intent);
    }

}
