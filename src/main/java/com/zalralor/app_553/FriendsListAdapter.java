/*
 * Binds FriendsModel rows to friends_list_row views with an avatar, a nickname and, when the row
 * has a device_id, a right arrow; tapping such a row opens UserProfile with the row's keys and
 * values. In edit mode each row also shows a checkbox that mirrors the deletes list, which
 * FriendsList reads to build its delete request and which setSelectAllMode fills with every item
 * or empties. Every inflated view is kept in views so recycle can release all avatar images before
 * a redraw.
 */
package com.zalralor.app_553;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalralor.constants.IntentExtras;
import com.zalralor.framework.AbstractListAdapter;
import com.zalralor.helpers.AppContext;
import com.zalralor.helpers.Utils;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.models.DataRow;
import com.zalralor.models.FriendsModel;
import com.zalralor.viewHolders.SimpleAvatarRowViewHolder;
import com.zalralor.views.ThreadedImageView;

import java.util.ArrayList;
import java.util.List;

public class FriendsListAdapter extends AbstractListAdapter {

	public final static String TAG = FriendsListAdapter.class.getName();	
	
	private static class ViewHolder extends SimpleAvatarRowViewHolder {
		CheckBox select;
	}
	
	private boolean editMode = false;
	private boolean selectAllMode = false;
	/**
	 * Holds the selected DataRow objects; getDeletes hands out this same list, and FriendsList
	 * clears it directly.
	 */
	private List<DataRow> deletes = new ArrayList<DataRow>();
	/**
	 * Views are only ever added here, one per inflation, so recycle reaches every row created so
	 * far.
	 */
	private List<View> views = new ArrayList<View>();
	
	public FriendsListAdapter(Context context) {
		super(context);		
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		ViewHolder holder;	
		
		// A recycled view already carries its holder as its tag, so it is reused without another
		// inflate or findViewById.
		if (convertView == null) {
			holder = new ViewHolder();
			view = makeView(parent, holder);
		} else {
			view = convertView;
			holder = (ViewHolder)view.getTag();
		}

		final DataRow row = items.get(position);
		
		if (editMode) {
			// detach the listener of a recycled row before restoring the checked state
			holder.select.setOnCheckedChangeListener(null);
			// The box mirrors deletes, which select-all mode fills with every row.
			holder.select.setChecked(deletes.contains(row));
			holder.select.setVisibility(View.VISIBLE);	
			holder.select.setEnabled(true);
			// The guards keep each row in deletes at most once, even if the box fires twice with
			// the same state.
			holder.select.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {				
					if (isChecked && !deletes.contains(row)) {
						deletes.add(row);
					} else if (!isChecked && deletes.contains(row)) {
						deletes.remove(row);
					}
				}
			});
		} else {
			holder.select.setVisibility(View.GONE);
		}

		// Rows without a profile_image hide the avatar instead of showing the previous row's
		// image.
		String val = row.getValue("profile_image");
		if (!Utils.isEmpty(val)) {			
			holder.avatar.setVisibility(View.VISIBLE);
			holder.avatar.setImageUrl(val);
		} else {
			holder.avatar.setVisibility(View.GONE);			
		}
		ViewBuilder.titleText(holder.title, row.getValue("nickname"));

		// The arrow shows only for rows with a device_id, the same rows showPreview will open.
		val = row.getValue("device_id");
		if (!Utils.isEmpty(val)) {
			holder.rightArrow.setVisibility(View.VISIBLE);			
		} else {
			holder.rightArrow.setVisibility(View.GONE);
		}
		ViewBuilder.listViewRow(view, position, listHasBackground, holder.rightArrow);
		return view;
	}	
	
	private View makeView(ViewGroup parent, ViewHolder holder) {		
		View view = mInflater.inflate(R.layout.friends_list_row, parent, false);
		holder.select = (CheckBox)view.findViewById(R.id.friend_checkbox);
		holder.avatar = (ThreadedImageView)view.findViewById(R.id.avatar);
		holder.avatar.init(null, null, 50, 50);
		holder.avatar.setRoundedCorner(7f);
		holder.avatar.setChildImage(R.drawable.icon_overlay);
		holder.title = (TextView)view.findViewById(R.id.title);
		holder.rightArrow = (ImageView)view.findViewById(R.id.right_arrow);

		view.setTag(holder);
		// Registering the view here is what lets recycle reach its avatar later.
		views.add(view);
		return view;
	}
	
	public void recycle() {
		for (View v : views) {
			ViewHolder vh = (ViewHolder)v.getTag();
			vh.avatar.recycle(true);
		}
		
	}
	
	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position, long itemId) {
		showPreview(position);	
	}
	
	public boolean isEditMode() {
		return editMode;
	}
	
	public void setEditMode(boolean editMode) {
		this.editMode = editMode;
	}
	
	public boolean isSelectAllMode() {
		return selectAllMode;
	}
	
	public void setSelectAllMode(boolean selectAllMode) {
		this.selectAllMode = selectAllMode;
		// Select-all copies every current item into deletes; toggling a box afterwards edits that
		// list through the row listener.
		if (selectAllMode) {
			deletes.clear();
			deletes.addAll(items);			
		} else {
			deletes.clear();
		}		
	}
	
	/**
	 * Replaces the rows but leaves deletes as it is.
	 */
	public void setItems(FriendsModel data) {
		items.clear();
		items.addAll(data.getData());
		notifyDataSetChanged();
	}
	
	public List<DataRow> getDeletes() {
		return deletes;
	}
	
	/**
	 * Rows without a device_id do nothing; the others start UserProfile from the current activity
	 * with FLAG_ACTIVITY_CLEAR_TOP set.
	 */
	private void showPreview(int position) {
		DataRow row = items.get(position);		
		String val = row.getValue("device_id");
		
		if (!Utils.isEmpty(val)) {		
			Intent intent = new Intent(context, UserProfile.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			ArrayList<String> keys = row.getArrayListKeys();
			ArrayList<String> vals = row.getArrayListValues();
			intent.putExtra(IntentExtras.get("keys"), keys);
			intent.putExtra(IntentExtras.get("values"), vals);
			intent.putExtra(IntentExtras.get("userId"), val);
			AppContext.currentActivity().startActivity(intent);
		}		 
	}
}
