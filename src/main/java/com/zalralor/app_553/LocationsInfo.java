/*
 * Shows the details of one location that arrives in the intent extras as a serialized DataRow.
 * onCreate reads its fields and composes a multi-line address. It then builds a list of row maps
 * with keys iconId, text, type, isLink and per-type extras, and LocationsInfoListAdapter draws
 * these rows and acts on taps. A row is added only when its source field is non-empty. A header
 * above the list holds the optional description, rendered in a WebView, and an information label.
 * The activity runs inside a LocationsPreview parent, takes the background setting from it, and
 * forwards an account type returned for request code 208 to the adapter's checkin.
 */
package com.zalralor.app_553;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;

import com.zalralor.constants.IntentExtras;
import com.zalralor.framework.AbstractListActivity;
import com.zalralor.helpers.AppContext;
import com.zalralor.helpers.Utils;
import com.zalralor.helpers.Versions;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.helpers.WebHelper;
import com.zalralor.models.DataRow;
import com.zalralor.views.HeaderTextView;
import com.zalralor.views.MoroWebViewClient;

import java.util.ArrayList;
import java.util.HashMap;

public class LocationsInfo extends AbstractListActivity {
	
	public static final String TAG = LocationsInfo.class.getName(); 
    private LocationsInfoListAdapter listAdapter;
    private ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
    /**
     * Address text built in onCreate; when it is empty, neither the check-in row nor the address
     * row is added.
     */
    private StringBuffer locationBody;
    private DataRow location;
    private WebView webView;
	@Override	
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_simple);
		// extras comes from the base class; the DataRow is dereferenced on the next line, so the
		// intent must carry it.
		location = (DataRow) extras.getSerializable(IntentExtras.get("object"));
        
        String name = location.getValue("name");
        String address = location.getValue("address");
        String city = location.getValue("city");
        String state = location.getValue("state");
        String country = location.getValue("country");
        String postal_code = location.getValue("postal_code");
        String opentable = location.getValue("opentable");
        String website = location.getValue("url");
        String phone = location.getValue("phone");
        String hours = location.getValue("store_hours");
        String description = location.getValue("description");
        String lat = location.getValue("lat");
        String lon = location.getValue("lon");
        
        
		//Create a location body for the Map feature
		//1234 Some Street
		//Some City, ST 12345
		//United States
		locationBody = new StringBuffer();
		// Example trace: address "1 Main St", city "Austin", state "TX", postal code "78701",
		// country "US" give "1 Main St\nAustin, TX, 78701  \nUS". An empty city with a state
		// present starts that line with ", TX".
		if (!Utils.isEmpty(address)) {
			locationBody.append(address).append("\n");
		}
		if (!Utils.isEmpty(city)) {
			locationBody.append(city);
		}
		if (!Utils.isEmpty(state)) {
			locationBody.append(", ").append(state);
		}
		if (!Utils.isEmpty(postal_code)) {
			locationBody.append(", ").append(postal_code).append("  ");
		}
		
		if (!Utils.isEmpty(country)) {
			locationBody.append("\n").append(country);
		}
 
        
        //Build the list item data properties off which data is set in the list adapter
        HashMap<String,Object> hTable;
        // The order of these blocks fixes the row order (reservation, check-in, address, phone,
        // hours, website), which the adapter relies on when it maps a tapped position to an index.
        if (!Utils.isEmpty(opentable)) {
        	hTable = new HashMap<String,Object>();
			hTable.put("iconId", R.drawable.info_icon_small);
			//This section is conditional. If no "opentable" URL then the section won't show up
			hTable.put("text", getString(R.string.reserve_a_table));
			hTable.put("type", "opentable");
			hTable.put("otURL", opentable);
			hTable.put("isLink", true);
			items.add(hTable);
        }
        // The check-in row and the address row are added together; the check-in row carries only
        // its label, and the adapter gives it the check-in listener by its "locations" type.
        if (!Utils.isEmpty(locationBody.toString())) {
        	hTable = new HashMap<String,Object>();
        	//The first location has the header, which is "Check In"
			hTable.put("iconId", R.drawable.checkin_icon);
			hTable.put("text", getString(R.string.check_in));
			hTable.put("type", "locations");
			hTable.put("isLink", true);
			items.add(hTable);
        	
        	hTable = new HashMap<String,Object>();
			hTable.put("iconId", R.drawable.checkin_icon);
			hTable.put("text", locationBody.toString());
			hTable.put("type", "address");
			// Coordinates are kept as raw strings; the adapter treats a row whose coordinates are
			// both numeric zero as having no usable location.
			hTable.put("lat", lat);
			hTable.put("lon", lon);
			hTable.put("name", name);
			hTable.put("isLink", true);
			items.add(hTable);
        }
        
        if (!Utils.isEmpty(phone)) {
        	hTable = new HashMap<String,Object>();
			hTable.put("iconId", R.drawable.phone_icon);
			hTable.put("text", phone);
			hTable.put("type", "phone");
			hTable.put("isLink", true);
			items.add(hTable);
        }
        
        if (!Utils.isEmpty(hours)) {
        	hTable = new HashMap<String,Object>();
			//Store Hours is conditional
        	hTable.put("iconId", 0);
			hTable.put("text", hours);
			hTable.put("type", "store_hours");
			hTable.put("isLink", false);
			items.add(hTable);
        }
        
        if (!Utils.isEmpty(website)) {
        	hTable = new HashMap<String,Object>();
			hTable.put("iconId", R.drawable.url_icon);
			hTable.put("text", website);
			hTable.put("type", "url");
			hTable.put("isLink", true);
			items.add(hTable);
        }
        
		LinearLayout descLayout = new LinearLayout(context);
		descLayout.setOrientation(LinearLayout.VERTICAL);
		
		HeaderTextView descriptionLabel;
		final HeaderTextView informationLabel = new HeaderTextView(context, getString(R.string.information));
	
		if (Utils.isEmpty(description)) {
			//we only want this displayed if the object has a description defined
		} else {
			descriptionLabel = new HeaderTextView(context, getString(R.string.description));
			descLayout.addView(descriptionLabel);
			descLayout.addView(createDescriptionView(description));
		}
		// The information label is always added last, so it sits directly above the first row.
		descLayout.addView(informationLabel);
		
        listAdapter = new LocationsInfoListAdapter(context);
        listAdapter.setListHasBackground(hasBackgroundImage());
        // descLayout becomes the list header at position 0, which is why the adapter's onItemClick
        // subtracts one from the position.
        ListView lv = ViewBuilder.listViewWithHeader(getListView(), listAdapter, descLayout, false);
    	lv.setDividerHeight(0);
        // The adapter copies the maps into its own list.
        listAdapter.setItems(items);

    }
    
	/**
	 * Wraps the description WebView in a ScrollView and keeps the WebView in a field so onDestroy
	 * can destroy it.
	 */
	private View createDescriptionView(String description) {
		final ScrollView sv = new ScrollView(this);
		sv.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		//add background image
		ViewBuilder.rowColorNoHighlight(sv, 0, hasBackgroundImage());
		webView = new WebView(context);
	    
		webView.setWebViewClient(new MoroWebViewClient()); // see MoroWebViewClient class
		webView.setBackgroundColor(Color.TRANSPARENT);//set WebView background color to transparent
		
		if (Versions.minHoneycomb()) { // Honeycomb and above
			// setLayerType exists only from API 11 (Honeycomb), hence the version check.
			webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null); // disable
			// hardware
			// acceleration
		}

		String formattedContent = WebHelper.constructWebDetail(context, description, confMan);
		
		// When the formatted content is empty, nothing is loaded, but the empty WebView is still
		// added.
		if(!Utils.isEmpty(formattedContent)) {
			WebHelper.loadWebPage(webView, formattedContent);
		}

		sv.addView(webView);
		
		return sv;
	}
    
    
    @Override
    public boolean hasBackgroundImage() {
    	// Assumes this activity is hosted by LocationsPreview; any other parent fails the cast,
    	// and no parent throws NullPointerException.
    	LocationsPreview parent = (LocationsPreview)getParent();
    	return parent.hasBackgroundImage();
    }
    
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    	//Reset the currentActivity when you return to the preview.
		AppContext.setCurrentActivity(this);
		
		switch(requestCode) {
		// Only request code 208 is handled, and only when the result carries the accountType
		// extra; all other codes do nothing.
		case 208:
			//check in with the selected account type
			if ((data != null) && (data.hasExtra(IntentExtras.get("accountType")))) {
				String type = data.getStringExtra(IntentExtras.get("accountType"));
				listAdapter.checkin(type);
			}
		}
    }
    
    @Override
    protected void onDestroy() {
		if (webView != null) {
			webView.destroy();
			// Nulling the field makes a second destroy call a no-op.
			webView = null;
		}
		
		super.onDestroy();
	}
}
