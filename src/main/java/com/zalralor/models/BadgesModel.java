package com.zalralor.models;

import android.content.Context;

import com.zalralor.exceptions.EmptyPlistException;
import com.zalralor.xml.AbstractReader;
import com.zalralor.xml.PlistFactory;
import com.zalralor.xml.PlistProperties;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * Each badge is kept as a map of key to either a String or, for image containers, a nested map of
 * width, height and urls.
 */
public class BadgesModel implements Serializable {
	
	public static final String TAG = BadgesModel.class.getName();
	private static final long serialVersionUID = 1L;
	
	public static final String TWO_X = "@2x";
	public static final String ONE_X = "@1x";
	
	// top level keys
	public static final String USER = "user";
	public static final String BADGES = "badges";
	public static final String ID = "id";
	public static final String TITLE = "title";
	public static final String DESCRIPTION = "description";
	public static final String THRESHOLD = "threshold";
	public static final String IMG_URL = "imgurl";
	public static final String RULE = "rule";
	public static final String GROUPING = "grouping";
	public static final String URL = "url";
	public static final String CREATED = "created";
	public static final String APP_ID = "app_id";
	public static final String DEVICE_ID = "device_id";
	public static final String BADGE_ID = "badge_id";
	public static final String UNLOCKED = "unlocked";
	public static final String RESTRICTED = "restricted";
	public static final String PRIVATE = "private";
	public static final String ALL = "all";
	public static final String PERMISSION = "permission";
	public static final String EARNED = "earned";
	public static final String THUMBNAIL = "thumbnail_img";
	public static final String LARGE_IMG = "large_img";
	
	// image object keys
	public static final String WIDTH = "width";
	public static final String HEIGHT = "height";
	public static final String URLS = "urls";
	public static final String IMAGES = "images";

	// top level keys can be simple String values or image containers
	private static final String[] top_level_keys = { ID, TITLE, DESCRIPTION, THRESHOLD, IMG_URL, RULE, GROUPING, URL, CREATED, APP_ID, BADGE_ID, UNLOCKED, PERMISSION, EARNED, THUMBNAIL, LARGE_IMG };
	/**
	 * Keys read inside an image container; only "urls" is expected to hold a further container.
	 */
	private static final String[] icon_keys = { WIDTH, HEIGHT, URLS };
	/**
	 * Resolution variants read inside "urls"; any other resolution key is ignored.
	 */
	private static final String[] url_keys = { ONE_X, TWO_X };

	private ArrayList<HashMap<String, Object>> badges = new ArrayList<HashMap<String, Object>>();
	private PlistProperties props = new PlistProperties();
	

	public BadgesModel(PlistProperties props) throws Exception {
		this.props = props;
		setProperties();
	}

	public BadgesModel(String url, Context ctx) throws Exception {
		AbstractReader reader = PlistFactory.createReader();
		this.props = reader.parse(url, ctx);
		setProperties();
	}

	/**
	 * The caller must supply a "user" dictionary holding a "badges" array; an empty array is
	 * reported as EmptyPlistException.
	 */
	@SuppressWarnings("unchecked")
	private void setProperties() throws Exception {
		// get the "user" property
		PlistProperties user = (PlistProperties) props.getProperty(USER);
		// get the array of "badges" from that user
		Vector<PlistProperties> list = (Vector<PlistProperties>) user.getPropertyRecursive(BADGES);
		if (list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
            	
            	// create a map to hold this item's values
            	HashMap<String, Object> badge = new HashMap<String, Object>();
            	Object obj;

            	// A key that is absent yields "", which is still a String, so every listed key
            	// appears in the map, possibly with an empty value.
            	for (String key : top_level_keys) {

            		// get the top level key obj
            		obj = list.get(i).getProperty(key, "");

            		// Values that are neither String nor container are skipped and leave the key
            		// out of the map.
            		if (obj instanceof String) {
                        // simple value, put it in the map
						badge.put(key, obj);

                    } else if (obj instanceof PlistProperties) {

                        // a container value, cast the property
                    	PlistProperties container = (PlistProperties) obj;

                    	// create a map for the image data
                    	HashMap<String, Object> imageMap = new HashMap<String, Object>();

                    	for (String ikey : icon_keys) {
                    		// get the key's value
                    		obj = container.getProperty(ikey, "");

                    		if (obj instanceof String) {
                    			imageMap.put(ikey, obj);
                    		} else if (obj instanceof PlistProperties) {
                    			// The variable is reassigned to the inner "urls" container, so
                    			// icon keys after "urls" would read from it; keep URLS last in
                    			// icon_keys.
                    			container = (PlistProperties) obj;
                    			// create a map for the image urls
                        		HashMap<String, String> urlMap = new HashMap<String, String>();
                        		for (String ukey : url_keys) {
                        			obj = container.getProperty(ukey, "");
                        			if (obj instanceof String) {
                        				urlMap.put(ukey, obj.toString());
                        			}

                        		}
                        		// Always stored under URLS regardless of ikey, so the result reads
                        		// as imageMap.get(URLS).get("@2x").
                        		imageMap.put(URLS, urlMap);
                    		}
                    	}

                    	badge.put(key, (Object) imageMap);
                    }
            	}

            	badges.add(badge);

            }
		} else {
			// Thrown only when the list is empty; a missing "user" or "badges" fails earlier with
			// a different exception.
			throw new EmptyPlistException();
		}

	}
	
	/**
	 * Returns the internal list, so callers' changes affect this model.
	 */
	public ArrayList<HashMap<String, Object>> getAllBadges() {
		return badges;
	}
	
	/**
	 * Get the total number of badges in the set.
	 * 
	 * @return int the number of badges
	 */
	public int getCount() {
		return badges.size();
	}
	
	/**
	 * Get the badges matching the "permission" filter from the requested set.<br>
	 * Filters can be "restricted", "private", "all" or "unlocked". This method 
	 * can return any of the permission types.
	 * 
	 * @param List<String> filter the list of filters to be applied
	 * @return ArrayList<HashMap<String, Object>> with matching values
	 */
	public ArrayList<HashMap<String, Object>> getFilteredBadges(List<String> filter) {
		
		// Matching uses List.contains, so a badge without a permission value (null) is included
		// only if filter contains null.
		ArrayList<HashMap<String, Object>> returnables = new ArrayList<HashMap<String, Object>>();
		for (HashMap<String, Object> map : badges) {
			String permission = (String) map.get(PERMISSION);
			if (filter.contains(permission)) {
				returnables.add(map);
			}
		}
		
		return returnables;
	}

}
