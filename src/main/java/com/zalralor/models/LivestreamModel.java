/*
 * Downloads a binary plist and, from its "livestream" array, builds one map per dictionary entry
 * holding only the keys listed in KEYS. Entries that aren't dictionaries are skipped. A key is
 * copied only when its value is a string, so a map can be empty. Unlike the other models, it keeps
 * its own list of maps instead of DataRows.
 */
package com.zalralor.models;

import android.content.Context;

import com.zalralor.helpers.HttpClient;
import com.zalralor.plist.NSArray;
import com.zalralor.plist.NSDictionary;
import com.zalralor.plist.NSObject;
import com.zalralor.plist.NSString;
import com.zalralor.plist.PropertyListParser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
*
* @category Models
* @package com.zalralor.models
*/
public class LivestreamModel implements Serializable {
	private static final long serialVersionUID = 1L;
	public static final String TAG = LivestreamModel.class.getName();
	
	public static final String LIVESTREAM	= "livestream";
	public static final String CHANNEL_ID	= "channel_id";
	
	/**
	 * Adding a name here copies that string field from each channel dictionary as well.
	 */
	private final String[] KEYS	= { CHANNEL_ID };
	
	private ArrayList<HashMap<String, Object>> items;
	
	public LivestreamModel(String url, Context context) throws Exception {
		items = new ArrayList<HashMap<String, Object>>();
		
		HttpClient client = HttpClient.getInstance(context);
		byte[] binaryData = client.getBinaryBytes(url);
		
		NSDictionary rootDict = (NSDictionary) PropertyListParser.parse(binaryData);
        NSObject[] livestream = ((NSArray) rootDict.objectForKey(LIVESTREAM)).getArray();
        
        for (NSObject channel : livestream) {
        	// The exact class is compared, so only plain NSDictionary entries are read.
        	if (channel.getClass().equals(NSDictionary.class)) {
        		HashMap<String, Object> data = new HashMap<String, Object>();
        		
        		for(String key : KEYS) {
        			NSObject value = ((NSDictionary)channel).objectForKey(key);
        			if (value != null && value.getClass().equals(NSString.class)) {
        				data.put(key, ((NSString) value).toString());
        			}
        		}
        		// The map is added even when none of the keys had a string value.
        		items.add(data);
        	}
        }
	}
	
	/**
	 * Returns the model's own list, not a copy.
	 */
	public ArrayList<HashMap<String, Object>> getItems() {
		return items;
	}
}
