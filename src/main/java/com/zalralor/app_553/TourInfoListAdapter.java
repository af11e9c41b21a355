/*
 * Builds the action rows under a tour's details: buy tickets, view map and check in. The
 * constructor decides once which rows exist, from the owning TourInfo's link and coordinates and
 * the configured check-in services. It stores row ids in rowItems, so a list position maps to a
 * row id. getView draws each row from that id, and onItemClick dispatches on the same id to open
 * the ticket link or a map query in another app, or to start a check-in. The check-in listener is
 * created when the check-in row is drawn, and checkin later passes it the account type returned to
 * TourInfo.
 */
package com.zalralor.app_553;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalralor.framework.AbstractListAdapter;
import com.zalralor.helpers.AppContext;
import com.zalralor.helpers.StringHelper;
import com.zalralor.helpers.Utils;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.userActions.OnCheckinClickListener;
import com.zalralor.viewHolders.ActionRowViewHolder;
import com.zalralor.views.MoroToast;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class TourInfoListAdapter extends AbstractListAdapter {
	
	public static final String TAG = TourInfoListAdapter.class.getName();
	/**
	 * These are row ids, not positions; a row missing from rowItems shifts the ones after it up.
	 */
	private static final int BUY_BUTTON_ROW = 0;
	private static final int VIEW_MAP_ROW = 1;
	private static final int CHECKIN_ROW = 2;
	private static final int MAX_ROW_COUNT = 3;
	
	/**
	 * Holds only the row ids present, in the fixed order buy, map, check-in. For example, an empty
	 * link with both coordinates and at least one check-in service gives [1, 2], so position 0 is
	 * the map row.
	 */
	private List<Integer> rowItems;
	private TourInfo tourInfo;
	private OnCheckinClickListener checkinClickListener;
	
	public TourInfoListAdapter(Context context, TourInfo activity) {
		super(context);
		
		tourInfo = activity;
		initItems();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Each call inflates a fresh row and ignores convertView, so nothing from an earlier row
		// needs resetting.
		View rowView = mInflater.inflate(R.layout.action_row, parent, false);
        ActionRowViewHolder holder = new ActionRowViewHolder();
		int rowId = rowItems.get(position);
		rowView.setTag(holder);
		holder.actionIcon = (ImageView) rowView.findViewById(R.id.action_icon);
		holder.actionText = (TextView) rowView.findViewById(R.id.action_text);
		holder.rightArrow = (ImageView) rowView.findViewById(R.id.right_arrow);
		holder.parentHasBackground = listHasBackground;
		
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.actionIcon.getLayoutParams();
		// Icon height is 25 for the buy and map rows; the check-in case overrides it to 32 and
		// sets its own width and margins.
		params.height = 25;
		switch (rowId) {
			case BUY_BUTTON_ROW: {
				ViewBuilder.actionRow(rowView, context.getString(R.string.buy_tickets), R.drawable.buy_icon, position);
				params.width = 35;
			}
			break;
			case VIEW_MAP_ROW: {
				ViewBuilder.actionRow(rowView, context.getString(R.string.VIEW_MAP), R.drawable.directions_icon, position);
				params.width = 38;
			}
			break;
			case CHECKIN_ROW: {
				ViewBuilder.actionRow(rowView, context.getString(R.string.check_in), R.drawable.checkin_icon, position);
				params.width = 19;
				params.height = 32;
				params.leftMargin = 7;
				params.rightMargin = 10;
				checkinClickListener = new OnCheckinClickListener();
			}
			break;
		}
		holder.actionIcon.setLayoutParams(params);
		return rowView;
	}
	
	
	private void initItems() {
		rowItems = new ArrayList<Integer>(MAX_ROW_COUNT);
		if (!Utils.isEmpty(tourInfo.getLink()))
			rowItems.add(BUY_BUTTON_ROW);
		if (!Utils.isEmpty(tourInfo.getLatitude()) && !Utils.isEmpty(tourInfo.getLongitude()))
			rowItems.add(VIEW_MAP_ROW);	
		if (!confMan.getCheckinServices().isEmpty())
			rowItems.add(CHECKIN_ROW);
	}

	@Override
	public int getCount() {
		return rowItems.size();
	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// When offline, every row shows the same toast and does nothing else.
		if (!Utils.isNetworkUp()) {
			MoroToast.makeText(R.string.not_available_offline, Toast.LENGTH_SHORT);
			return;
		}
		else {
			int rowId = rowItems.get(position);		
			switch (rowId) {
				case BUY_BUTTON_ROW: {
					buy();
				}
				break;
				case VIEW_MAP_ROW: {
					viewMap();
				}
				break;
				case CHECKIN_ROW: {
					checkinClickListener.execute();		
				}
				break;
			}
		}
	}
	
	
	private void buy() {
		Uri tourUri = Uri.parse(tourInfo.getLink());
		Intent intent = new Intent(Intent.ACTION_VIEW,tourUri);
		// If no app can handle the link, the user gets the dead-link toast instead of an attempt
		// to start the intent.
		if (Utils.isIntentAvailable(context, Intent.ACTION_VIEW, tourUri)) {
			// The intent is started from the current activity held by AppContext rather than from
			// the adapter's context.
			AppContext.currentActivity().startActivity(intent);
		} else {
			MoroToast.makeText(R.string.link_dead, Toast.LENGTH_SHORT);
		}
	}
	
	
	private void viewMap() {
		final String sLat = tourInfo.getLatitude();
		final String sLon = tourInfo.getLongitude();
	    // Both coordinates parsing to zero, such as "0" and "0.000", count as no location; a
	    // single zero coordinate still opens the map.
	    if (isZero(sLat) && isZero(sLon)) {
			MoroToast.makeText(R.string.link_dead, Toast.LENGTH_SHORT);
	    }
	    else {
			final String sUri = StringHelper.build("http://maps.google.com/maps?q=", tourInfo.getMapCaption(), "@", sLat, ",", sLon);
			Uri uri = Uri.parse(sUri);
			if (Utils.isIntentAvailable(context, Intent.ACTION_VIEW, uri)) {
				final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				AppContext.currentActivity().startActivity(intent);
			} else {
				MoroToast.makeText(R.string.link_dead, Toast.LENGTH_SHORT);
			}
		}
	}
	
	// A coordinate that is not a number counts as non-zero.
	private static boolean isZero(String value) {
		try {
			// signum compares by value regardless of scale, so "0.00", "-0.0" and " 0 " after trim
			// all count as zero.
			return new BigDecimal(value.trim()).signum() == 0;
		} catch (NumberFormatException e) {
			return false;
		}
	}
	
	
	public void checkin(String serviceType) {
		// A null or empty type is dropped without reaching the listener.
		if (!Utils.isEmpty(serviceType)) {
			checkinClickListener.checkin(serviceType);
		}
	}
}
