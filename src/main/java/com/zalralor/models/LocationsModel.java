/*
 * Downloads a binary plist, turns every dictionary in its "locations" array into a DataRow, and
 * adds keyword search over those rows. filterLocations builds a separate list, which getData then
 * returns instead of the full list. Callers of getData therefore see the current filter, and an
 * empty keyword removes it. getLocation always searches the full list, whatever filter is set.
 */
package com.zalralor.models;

import android.content.Context;

import com.zalralor.framework.AbstractDataRowModel;
import com.zalralor.helpers.HttpClient;
import com.zalralor.helpers.NSUtils;
import com.zalralor.helpers.StringHelper;
import com.zalralor.helpers.Utils;
import com.zalralor.plist.NSArray;
import com.zalralor.plist.NSDictionary;
import com.zalralor.plist.NSObject;
import com.zalralor.plist.PropertyListParser;

import java.util.ArrayList;
import java.util.List;

/**
*
* @category Models
* @package com.zalralor.models
*/
public class LocationsModel extends AbstractDataRowModel {

	private static final long serialVersionUID = 1L;
	public static final String TAG = LocationsModel.class.getName();
	
	public static final String LOCATIONS	= "locations";
	
	public static final String ID			= "id";
	public static final String ENTITY_ID	= "entity_id";
	public static final String NAME			= "name";
	public static final String DESCRIPTION	= "description";
	public static final String IMGURL		= "imgurl";
	public static final String URL			= "url";
	public static final String CREATED		= "created";
	public static final String ADDRESS		= "address";
	public static final String CITY			= "city";
	public static final String STATE		= "state";
	public static final String POSTAL_CODE	= "postal_code";
	public static final String COUNTRY		= "country";
	public static final String PHONE		= "phone";	
	public static final String STORE_HOURS	= "store_hours";
	public static final String LAT			= "lat";
	public static final String LON			= "lon";
	public static final String CATEGORY_ID	= "category_id";
	public static final String ICON_IMGURL	= "icon_imgurl";
	public static final String OPENTABLE	= "opentable";
	
	public static final String KEY_TYPE		= "type";
	public static final String KEY_ISLINK	= "isLink"; 
	public static final String KEY_TEXT		= "text";
	public static final String KEY_OT_URL	= "otURL";
	public static final String KEY_ICON_ID	= "iconId";
	
	/**
	 * Null means no filter is active, and getData falls back to dataRows.
	 */
	private List<DataRow> filteredRows;
	
	public LocationsModel(String url, Context context) throws Exception {
		HttpClient client = HttpClient.getInstance(context);  
    	byte[] bytes = client.getBinaryBytes(url);

        NSDictionary rootDict = (NSDictionary) PropertyListParser.parse(bytes);
        // A missing locations array, or an entry that isn't a dictionary, makes the constructor
        // throw.
        NSObject[]   locations = ((NSArray)rootDict.objectForKey(LOCATIONS)).getArray();
         
        for (NSObject fav : locations) {
            NSDictionary dict = (NSDictionary) fav;
            dataRows.add(NSUtils.parseDict(dict));
        }

        NSUtils.nullArray(locations);
        rootDict.recycle();
		System.gc();
	}

	/**
	 * Matches the id field in the full list, ignoring any filter, and returns the first match or
	 * null.
	 */
	public DataRow getLocation(String id) {
		for (DataRow item : dataRows) {
			if (item.getValue(LocationsModel.ID).equals(id))
				return item;
		}
		
		return null;
	}
	
	@Override
	public List<DataRow> getData() {
		// A filter that matched nothing gives an empty list here, not the full list.
		return filteredRows != null ? filteredRows : dataRows;
	}
	
	public void filterLocations(String keyword) {
		// Cleared first, so an empty keyword returns with the full list restored.
		filteredRows = null;
		
		if (Utils.isEmpty(keyword))
			return;
		
		filteredRows = new ArrayList<DataRow>();
		filteredRows.clear();
		for (DataRow item: dataRows) {
			// Name, description, address, city, state, country, postal code and phone are built
			// into one lowercased string for a case-insensitive substring test.
			String strComb = StringHelper.build(item.getValue(LocationsModel.NAME), 
					item.getValue(LocationsModel.DESCRIPTION), 
					item.getValue(LocationsModel.ADDRESS), 
					item.getValue(LocationsModel.CITY), 
					item.getValue(LocationsModel.STATE),
					item.getValue(LocationsModel.COUNTRY),
					item.getValue(LocationsModel.POSTAL_CODE), 
					item.getValue(LocationsModel.PHONE)).toLowerCase();
			
			// The keyword is trimmed and lowercased before the test. " Main " matches a row whose
			// address is "12 Main St".
			if (strComb.indexOf(keyword.trim().toLowerCase()) > -1)
				filteredRows.add(item);
		}
	}
	
}
