/*
 * Builds the child rows of an expandable sessions list. Each row shows a record's "showtime" value
 * as centred 12sp title text and its "city" value as 14sp subtitle text. A row view is inflated
 * once with a ViewHolder kept in its tag, and is then reused, so getChildView only rebinds text
 * and row styling on recycled views.
 */
package com.zalralor.app_553;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalralor.framework.AbstractExpandableListAdapter;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.models.DataRow;

public class SessionsListAdapter extends AbstractExpandableListAdapter {
	public static final String TAG = SessionsListAdapter.class.getName();
	
	public SessionsListAdapter(Context context) {
		super(context);
		
	}	
	
	@Override
	public View getChildView(
		int groupPosition, int childPosition, 
		boolean isLastChild, View convertView, ViewGroup parent
	) {
		
		ViewHolder holder;

		View view = convertView;
		if (view == null) {
			holder = new ViewHolder();
			// A new view gets a fresh holder that makeView fills and attaches. A recycled
			// convertView already carries its holder in its tag, so no findViewById lookups
			// repeat.
			view = makeView(parent, holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		// Looks up the group key for groupPosition, then takes the child at childPosition from the
		// list stored under that key. An out-of-range position throws rather than returning an
		// empty row.
		final DataRow row = items.get(groups.get(groupPosition)).get(childPosition);
		ViewBuilder.titleText(holder.time, row.getValue("showtime"));
		holder.time.setGravity(Gravity.CENTER);
		holder.time.setTextSize(12.0f); 

		ViewBuilder.subTitleText(holder.body, row.getValue("city"));
		holder.body.setTextSize(14.0f);

		// Receives childPosition so that row styling can depend on the row's index, for example
		// alternating backgrounds.
		ViewBuilder.listViewRow(view, childPosition, listHasBackground, holder.rightArrow);
		
		return view;
	}

	private View makeView(ViewGroup parent, ViewHolder holder) {
		View view;
		view = mInflater.inflate(R.layout.sessions_item_row, parent, false);
		holder.body = (TextView) view.findViewById(R.id.body);
		holder.time = (TextView) view.findViewById(R.id.time);
		holder.rightArrow = (ImageView) view.findViewById(R.id.right_arrow);
		// The tag is the only link between a recycled view and its holder. The cast in
		// getChildView depends on every view having been built here.
		view.setTag(holder);
		return view;
	}
	
	
	private static class ViewHolder {
		TextView time;
		TextView body;
		ImageView rightArrow;

	}
}
