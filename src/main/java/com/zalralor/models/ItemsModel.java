/*
 * Reads a plist through the XML reader and, for each dictionary in its "items" vector, builds a
 * DataRow with one slot per entry in keys, in that fixed order. A nested dictionary is reduced to
 * its width and height joined by "-". A vector under "extras" does not go into the row: it is
 * stored in the extras table, keyed by the item's id. The lookup methods search the rows by guid
 * and work out group names and positions from the grouping value, in order of first appearance.
 */
package com.zalralor.models;

import android.content.Context;

import com.zalralor.exceptions.EmptyPlistException;
import com.zalralor.framework.AbstractDataRowModel;
import com.zalralor.helpers.StringHelper;
import com.zalralor.helpers.Utils;
import com.zalralor.xml.AbstractReader;
import com.zalralor.xml.PlistFactory;
import com.zalralor.xml.PlistProperties;
import com.zalralor.xml.PlistReaderException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
*
* @package com.zalralor.models
*/
public class ItemsModel extends  AbstractDataRowModel {

	private static final long serialVersionUID = 1L;
	public static final String TAG = ItemsModel.class.getName();
	
	public static final String ITEMS			= "items";
	public static final String ID				= "id";
	public static final String ENTITY_ID		= "entity_id";
	public static final String TYPE_ID			= "type_id";
	public static final String TITLE			= "title";
	public static final String DESCRIPTION		= "description";
	public static final String IMG				= "img";
	public static final String CREATED			= "created";
	public static final String MODIFIED			= "modified";
	public static final String SUBTEXT			= "subtext";
	public static final String URL				= "url";
	public static final String SORTORDER		= "sortorder";
	public static final String GUID				= "guid";
	public static final String LIKES			= "likes";
	public static final String EXTRAS			= "extras";
	public static final String EXTR_ID			= "id";
	public static final String EXTR_TITLE		= "title";
	public static final String WIDTH			= "width";
	public static final String HEIGHT			= "height";
	public static final String GROUPING			= "grouping";
	public static final String THUMBNAIL_IMG	= "thumbnail_img";
	
	/**
	 * The position in this array is the slot index in every row. The EXTRAS slot keeps a null key
	 * and value, because extras go to the extras table instead.
	 */
	private static final String[] keys = { ID, ENTITY_ID, TYPE_ID, TITLE, DESCRIPTION, IMG, CREATED, MODIFIED, SUBTEXT, URL, SORTORDER, GUID, LIKES, EXTRAS, GROUPING, THUMBNAIL_IMG };
	private static final String[] extraKeys = { EXTR_ID, EXTR_TITLE }; 
	
	/**
	 * Maps an item id to a list of {id, title} maps. A later item with the same id replaces the
	 * earlier list.
	 */
	private Hashtable<String, ArrayList<Hashtable<String, String>>> extras = new Hashtable<String, ArrayList<Hashtable<String, String>>>();
	
	public ItemsModel(String url, Context context) throws PlistReaderException, IOException, EmptyPlistException {
		AbstractReader reader = PlistFactory.createReader();
		PlistProperties props = reader.parse(url, context);
		  
		Vector<PlistProperties> dicts = (Vector<PlistProperties>)props.getProperty(ITEMS);

		// A plist with an empty items vector throws instead of producing a model with no rows.
		if (dicts.isEmpty())
			throw new EmptyPlistException();
		
		for(int i = 0; i < dicts.size(); i++){
			DataRow data  = new DataRow();			

		 	data.values = new String[keys.length]; 
		 	data.keys = new String[keys.length];
			
		 	// Each key falls into one of three cases by value type: a vector, a nested dictionary,
		 	// or anything else, which is cast to String.
		 	for (int k = 0; k < keys.length; k++) {
		 		try {
		 			// Only a vector under EXTRAS is read. A vector under any other key leaves that
		 			// slot's key and value null.
		 			if (dicts.get(i).getProperty(keys[k]) instanceof Vector) {
			 			if (keys[k].equals(EXTRAS)) {
			 				Vector<PlistProperties> extr = (Vector<PlistProperties>)dicts.get(i).getProperty(keys[k]);
			 				// Hashtable rejects null keys and values. A missing id or a missing
			 				// extra field therefore throws, and the empty catch below skips that
			 				// item's extras.
			 				String id = (String)dicts.get(i).getProperty(ID);
			 				
			 				ArrayList<Hashtable<String, String>> litems = new ArrayList<Hashtable<String,String>>(); 
			 				
			 				for (int n = 0; n < extr.size(); n++) {
			 					Hashtable<String, String> h = new Hashtable<String, String>();
			 					for (String key : extraKeys) {
			 						PlistProperties pp = extr.get(n); 
			 						h.put(key, (String)pp.getProperty(key));
			 					}
			 					litems.add(h);
			 				}
			 				extras.put(id, litems);
			 			}		 				
		 			} else if (dicts.get(i).getProperty(keys[k]) instanceof PlistProperties) {
			 			// For example, width "100" and height "50" are built into "100-50" and
			 			// stored in the row.
			 			PlistProperties thumb = (PlistProperties)dicts.get(i).getProperty(keys[k]);
		 				String w = (String)thumb.getProperty(WIDTH);
		 				String h = (String)thumb.getProperty(HEIGHT);

						data.keys[k] = keys[k];
						data.values[k] = StringHelper.build(w, "-", h);		 					
		 			} else {		
						data.values[k] =(String)dicts.get(i).getProperty(keys[k]);				
						data.keys[k] = keys[k];
		 			}
		 		} catch (Exception e) {
		 		}
			}		 	
			dataRows.add(data);
		}
	}

	/**
	 * Matches on the guid field, not id. It scans in row order and returns the first match, or
	 * null when there is none.
	 */
	public DataRow getItem(String id) {
		for (DataRow item : dataRows) {
			if (item.getValue(GUID).equals(id))
				return item;
		}
		
		return null;
	}	
	
	/**
	 * Collects the distinct non-empty grouping values in order of first appearance. Rows grouped
	 * A, B, A and empty give [A, B].
	 */
	public List<String> getGroups() {
		List<String> result = new ArrayList<String>();
		
		for (DataRow row : dataRows) {
			String val = row.getValue(GROUPING);
			if (!Utils.isEmpty(val) && !result.contains(val))
				result.add(val);
		}
		
		return result;
	}
	
	/**
	 * Returns the row index of the first item in the group. A group that isn't found also returns
	 * 0, the same as a match at row 0.
	 */
	public int getFirstItemPositionForGroup(String group) {
		int counter = 0;
		for (DataRow row : dataRows) {
			String val = row.getValue(GROUPING);
			if (!Utils.isEmpty(val) && val.equals(group))
				return counter;
			counter++;
		}
		
		return 0;
	}
	
	/**
	 * Returns the index of the item's group within getGroups. Rows grouped A, B, A give 0 for item
	 * 2. An item without a grouping also gives 0, and an out-of-range position throws from
	 * List.get.
	 */
	public int getGroupPositionForItem(int itemPosition){
		String group = dataRows.get(itemPosition).getValue(GROUPING);
		List<String> groups = getGroups();
		int counter = 0;
		
		for (String groupName : groups) {
			if (groupName.equals(group))
				return counter;
			counter++;
		}
		
		return 0;
		
	}

	/**
	 * Returns the model's own table, so callers' changes affect it.
	 */
	public Hashtable<String, ArrayList<Hashtable<String, String>>> getExtras() {
		return extras;
	}
}
