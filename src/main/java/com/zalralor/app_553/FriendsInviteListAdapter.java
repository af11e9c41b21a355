/*
 * Adapter for the invite list that draws each friend row with a checkbox, avatar and nickname and
 * keeps the chosen rows in adds. Checkbox listeners add or remove their own row, and
 * setSelectAllMode fills or empties adds in one step, so adds holds the selection the activity
 * reads through getAdds when inviting.
 */
package com.zalralor.app_553;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalralor.framework.AbstractListAdapter;
import com.zalralor.helpers.Utils;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.models.DataRow;
import com.zalralor.viewHolders.SimpleAvatarRowViewHolder;
import com.zalralor.views.ThreadedImageView;

import java.util.ArrayList;
import java.util.List;

public class FriendsInviteListAdapter extends AbstractListAdapter {

	/**
	 * While true every row is drawn checked; any checkbox change turns it off, leaving adds as the
	 * only record.
	 */
	private 		boolean 	selectAllMode 	= false;
	/**
	 * Selected rows in the order they were ticked; the contains checks keep a row from being added
	 * twice.
	 */
	private 		List<DataRow> adds 			= new ArrayList<DataRow>();
	
	public static final String 	TAG 			= FriendsInviteListAdapter.class.getName();

	public FriendsInviteListAdapter(Context context) {
		super(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;

		final DataRow row = items.get(position);
		ViewHolder holder;

		if (rowView == null) {
			holder = new ViewHolder();
			rowView = makeView(parent, holder);
		} else {
			holder = (ViewHolder) rowView.getTag();
			// Detach the recycled row's listener so it doesn't change the previous row's selection
			holder.select.setOnCheckedChangeListener(null);
			holder.select.setChecked(selectAllMode || adds.contains(row));
			holder.select.setEnabled(true);
		}
		
		// Checked state comes from the row's data, not from the recycled view, so scrolling keeps
		// each row's choice.
		holder.select.setChecked(selectAllMode || adds.contains(row));
		holder.select.setVisibility(View.VISIBLE);
		holder.select.setEnabled(true);
		
		// A new listener per bind captures this position's row; setChecked above runs before it is
		// attached, so binding itself does not change adds.
		holder.select.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				selectAllMode = false;
				if(isChecked && !adds.contains(row)) {
					adds.add(row);
				} else if(!isChecked && adds.contains(row)) {
					adds.remove(row);
				}
			}
		});
		
		// Rows without a picture hide the avatar, so a recycled view does not show the previous
		// row's image.
		String val = row.getValue("pic");
		if(!Utils.isEmpty(val)) {
			holder.avatar.setVisibility(View.VISIBLE);
			holder.avatar.setImageUrl(val);
		} else {
			holder.avatar.setVisibility(View.GONE);
		}
		
		ViewBuilder.titleText(holder.title, row.getValue("nickname"));
		ViewBuilder.listViewRow(rowView, position, listHasBackground, holder.rightArrow);
	
		return rowView;
	}


	/**
	 * Inflates a row and caches its child views in the holder, stored as the view tag so getView
	 * can reuse them.
	 */
	private View makeView(ViewGroup parent, ViewHolder holder) {
		final View rowView = mInflater.inflate(R.layout.friends_list_row, parent, false);

		holder.select = (CheckBox) rowView.findViewById(R.id.friend_checkbox);
		holder.avatar = (ThreadedImageView) rowView.findViewById(R.id.avatar);
		holder.avatar.init(null, null, 50, 50);
		holder.avatar.setRoundedCorner(7f);
		holder.avatar.setChildImage(R.drawable.icon_overlay);
		holder.title = (TextView)rowView.findViewById(R.id.title);
		holder.rightArrow = (ImageView) rowView.findViewById(R.id.right_arrow);

		rowView.setTag(holder);

		return rowView;
	}


	/**
	 * Selecting all copies every current item into adds, and deselecting empties it; the caller
	 * must refresh the list to redraw the boxes.
	 */
	public void setSelectAllMode(boolean selectAllMode) {
		this.selectAllMode = selectAllMode;
		if(selectAllMode) {
			adds.clear();
			adds.addAll(items);
		} else
			adds.clear();

	}

	/**
	 * Returns the adapter's own list, so callers see later selection changes.
	 */
	public List<DataRow> getAdds() {
		return adds;
	}

	/**
	 * Replaces the items and redraws; adds is left unchanged.
	 */
	@Override
	public void setItems(List<DataRow> items) {
		this.items.clear();
		this.items.addAll(items);
		notifyDataSetChanged();
	}

	private static class ViewHolder extends SimpleAvatarRowViewHolder {
		CheckBox select;
	}
}
