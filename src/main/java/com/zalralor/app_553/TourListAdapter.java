/*
 * Adapts tour DataRows into calendar-style rows showing month, day, location, venue, and a long
 * date with the show time. Row views are recycled through a ViewHolder kept in the view tag;
 * makeView builds and themes one only when no convertView is given. setTours replaces the whole
 * item list and refreshes the list.
 */
package com.zalralor.app_553;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalralor.framework.AbstractListAdapter;
import com.zalralor.helpers.StringHelper;
import com.zalralor.helpers.ThemeManager;
import com.zalralor.helpers.Utils;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.models.DataRow;

import java.util.List;

public class TourListAdapter extends AbstractListAdapter {
	
	public static final String TAG = TourListAdapter.class.getName();
	
	public TourListAdapter(Context context) {
		super(context);
	}
	

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		ViewHolder holder;
		// A recycled view already carries its holder, so only fresh views are inflated and given
		// the calendar backgrounds.
		if (rowView == null) {
			holder = new ViewHolder();
			rowView = makeView(parent, holder);
		} else {
			holder = (ViewHolder) rowView.getTag();
		}
		
		final DataRow row = items.get(position);
		String when = row.getValue("when");
		if (!Utils.isEmpty(when)) {
			// The first two space-separated words become month and day, e.g. "Mar 14" shows "MAR"
			// above "14".
			String[] split = when.split(" ");
			if (split.length >= 1) {
				ViewBuilder.infoText(holder.month, split[0].toUpperCase());
			}
			if (split.length >= 2) {
				ViewBuilder.titleTextLarge(holder.day, split[1]);
			}
		}
		String loc = StringHelper.build(row.getValue("city"));
		final String state = row.getValue("state");
		if (!Utils.isEmpty(state)) {
			// A city with a state reads like "Springfield, IL"; without a state, only the city
			// shows.
			loc = StringHelper.build(loc, ", ", state);
		}
		ViewBuilder.titleText(holder.location, loc.toString());
		
		String venue = row.getValue("venue");
		if (!Utils.isEmpty(venue)) {
			ViewBuilder.infoText(holder.venue, venue);	
			// Visibility is set in both branches because a recycled row may have hidden the venue
			// for an earlier item.
			holder.venue.setVisibility(View.VISIBLE);
		} else {
			holder.venue.setVisibility(View.GONE);
		}
		// The long date and show time are joined by two spaces.
		ViewBuilder.infoText(holder.longDate, StringHelper.build(row.getValue("longdate"),	"  ", row.getValue("showtime")));
		ViewBuilder.listViewRow(rowView, position, listHasBackground, holder.arrow);

		return rowView;
	}        
	
	private View makeView(ViewGroup parent, ViewHolder holder) {
		View rowView = mInflater.inflate(R.layout.tour_item_row, parent, false);
		holder.calendarBgOverlay = (ImageView) rowView.findViewById(R.id.calendar_background);
		holder.calendarBgOverlay.setBackgroundDrawable(ThemeManager.getCalendarBoxBackground());
		holder.calendarBgColor = (ImageView) rowView.findViewById(R.id.calendar_background_color);
		holder.calendarBgColor.setBackgroundDrawable(ThemeManager.getCalendarBoxBackgroundColor());
		holder.arrow = (ImageView) rowView.findViewById(R.id.right_arrow);
		holder.month = (TextView) rowView.findViewById(R.id.event_month);
		holder.day = (TextView) rowView.findViewById(R.id.event_day);
		holder.location = (TextView) rowView.findViewById(R.id.location);
		holder.venue = (TextView) rowView.findViewById(R.id.venue);
		holder.longDate = (TextView) rowView.findViewById(R.id.long_date);
		rowView.setTag(holder);
		
		return rowView;
	}

	
	public void setTours(List<DataRow> items) {
		// The list is cleared before adding, so repeated calls replace the rows rather than append
		// to them.
		this.items.clear();
		this.items.addAll(items);
		notifyDataSetChanged();
	}
	
	
	private static class ViewHolder {
		ImageView calendarBgOverlay;
		ImageView calendarBgColor;
		ImageView arrow;
		TextView month;
		TextView day;
		TextView location;
		TextView venue;
		TextView longDate;
	}
}
