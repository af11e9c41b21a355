/*
 * Draws the detail rows built by LocationsInfo and handles taps on them; each row is a HashMap
 * with keys such as text, iconId, type and isLink. getView styles every row alike and gives the
 * row of type "locations" a check-in listener only when check-in services are configured.
 * onItemClick turns each link row into a VIEW intent: the stored reservation URL, a maps query
 * built from the address text and coordinates, a tel: URI for the phone, or the text itself for
 * the website. checkin passes an account type to the listener most recently created in getView.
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

import com.zalralor.framework.AbstractListAdapterHashMap;
import com.zalralor.helpers.AppContext;
import com.zalralor.helpers.StringHelper;
import com.zalralor.helpers.ThemeManager;
import com.zalralor.helpers.Utils;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.userActions.OnCheckinClickListener;
import com.zalralor.viewHolders.ActionRowViewHolder;
import com.zalralor.views.MoroToast;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;

public class LocationsInfoListAdapter extends AbstractListAdapterHashMap {
	static final String TAG = LocationsInfoListAdapter.class.getName();
	/**
	 * Listener created in getView for the check-in row; null until that row has been drawn, and
	 * checkin does nothing while it is null.
	 */
	private OnCheckinClickListener checkinClickListener;
	
	public LocationsInfoListAdapter(Context context) {
		super(context);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
		// A new holder is made on each call but is filled and kept only when a row is inflated;
		// recycled rows replace it with their tagged holder.
		ActionRowViewHolder holder = new ActionRowViewHolder();
		
		if (rowView == null) {
			rowView = mInflater.inflate(R.layout.action_row, parent, false);
			
			holder.contentWrapper = (RelativeLayout) rowView.findViewById(R.id.action_row_wrapper);
			holder.actionIcon = (ImageView) rowView.findViewById(R.id.action_icon);
			holder.actionText = (TextView) rowView.findViewById(R.id.action_text);
			holder.rightArrow = (ImageView) rowView.findViewById(R.id.right_arrow);
			
			rowView.setTag(holder);
        }
        else {
            holder = (ActionRowViewHolder) rowView.getTag();
        }
        
        HashMap<String,Object> row = items.get(position);
        
        holder.contentWrapper.setBackgroundDrawable(ThemeManager.getMediaBoxBackground());
        holder.contentWrapper.setPadding(15, 15, 15, 15);
        holder.contentWrapper.setMinimumHeight(55);
        holder.parentHasBackground = listHasBackground;
        Boolean isLink;
        
		// Every row map must have isLink; a missing value unboxes null and throws on the next
		// line.
		isLink = (Boolean) row.get("isLink");
        
        if (!isLink) {
        	holder.rightArrow.setVisibility(View.GONE);
        }

		String text = (String) row.get("text");
		
		int iconId = 0;
		// A missing iconId falls back to 0.
		if (row.get("iconId") != null) {
			iconId = (Integer) row.get("iconId");
		}
		
		String type = (String)row.get("type");
		//Only the check-in row gets the checkin click listener
		if (("locations".equals(type)) && (confMan.getCheckinServices().size() > 0)) {
			checkinClickListener = new OnCheckinClickListener();
			rowView.setOnClickListener(checkinClickListener);
		} else {
			rowView.setOnClickListener(null);
			// setOnClickListener makes a view clickable even when given null, so clickable is
			// turned off again to let taps reach the list's onItemClick.
			rowView.setClickable(false);
		}
		
		ViewBuilder.actionRow(rowView, text, iconId, position);
        
        return rowView;
	}
	
	
	/**
	 * Copies the given rows into the adapter's own list rather than keeping the caller's list.
	 */
	public void setItems(ArrayList<HashMap<String, Object>> items) {
		this.items.clear();
		this.items.addAll(items);
		notifyDataSetChanged();
	}
	
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    	// With no network every tap only shows a toast, including taps on rows that are not links.
    	if(!Utils.isNetworkUp()) {
    		MoroToast.makeText(R.string.not_available_offline, Toast.LENGTH_SHORT);
    		return;
    	} 
    	
    	//Position 0 is the list header
    	if (position > 0) {
    		HashMap<String,Object> row = items.get(position - 1);
    		
    		if (row.get("isLink") != null) {
    			Boolean isLink = (Boolean) row.get("isLink");
    			if(isLink) {
    				//the type decides how the URI is built - "opentable" uses its own URL, an
    				// address needs a maps url built
					String type = (String) row.get("type");
					String uri;
					if (("opentable").equals(type)) {
						uri = (String) row.get("otURL");
					} else {
						uri = (String) row.get("text");
					}
					
					if ("address".equals(type)) {
						String sLat = (String) row.get("lat");
						String sLon = (String) row.get("lon");
						// Both coordinates must be numeric zero to count as unusable; "0.0" with
						// "0" shows the toast, but a missing or non-numeric value lets the maps
						// link through.
						if (isZero(sLat) && isZero(sLon)) {
							//no usable coordinates
							MoroToast.makeText(R.string.link_dead, Toast.LENGTH_SHORT);

							return;
						}

						// Spaces and newlines become "+", so "1 Main St\nAustin" becomes
						// "1+Main+St+Austin", followed by "@" and "lat,lon".
						String locBody = ((String) row.get("text")).replace(" ", "+").replace("\n", "+");
						uri = StringHelper.build("http://maps.google.com/maps?q=", locBody, "@", sLat, ",", sLon); 
					} else if ("phone".equals(type)) {
						// The phone text is used as it stands after "tel:", without any
						// reformatting.
						uri = "tel:" + uri;
					}
					
					Uri parsedUri = Uri.parse(uri);
					// The intent is started only when some activity can handle the URI; otherwise
					// the dead-link toast is shown.
					if(Utils.isIntentAvailable(context, Intent.ACTION_VIEW, parsedUri)) {
						Intent intent = new Intent(Intent.ACTION_VIEW, parsedUri);
						AppContext.currentActivity().startActivity(intent);
					} else {
						MoroToast.makeText(R.string.link_dead, Toast.LENGTH_SHORT);
					} 
				}
    		}   		
    	}
    }

    // true if the value is a number equal to zero
    private static boolean isZero(String value) {
    	if (value == null) {
    		return false;
    	}
    	try {
    		return new BigDecimal(value.trim()).compareTo(BigDecimal.ZERO) == 0;
    	} catch (NumberFormatException e) {
    		return false;
    	}
    }

	
    void checkin(final String serviceType) {
    	// Ignored when the check-in row was never drawn or the service type is empty.
    	if (checkinClickListener != null && !Utils.isEmpty(serviceType)) {
    		checkinClickListener.checkin(serviceType);	
    	}
    }
   
}
