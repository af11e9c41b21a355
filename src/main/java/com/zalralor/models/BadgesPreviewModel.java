package com.zalralor.models;

import android.content.Context;

import com.zalralor.xml.AbstractReader;
import com.zalralor.xml.PlistFactory;
import com.zalralor.xml.PlistProperties;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * Parse the content of the badge preview feed.
 * This feed contains the badge object and an array of all the people that have earned it.
 */
public class BadgesPreviewModel implements Serializable {
	
	/**
	 * Holds one badge map with two entries: "description", the badge metadata, and "friends", the
	 * list of people who earned it.
	 */
	private static final long serialVersionUID = 1L;
	public static final String TAG = BadgesPreviewModel.class.getName();
	
	// top level keys
	public static final String BADGE = "badge";
	public static final String BADGE_ID = "badge_id";
	public static final String TWO_X = "@2x";
	public static final String ONE_X = "@1x";
	public static final String CREATED = "created";
	public static final String APP_ID = "app_id";
	public static final String DEVICE_ID = "device_id";
	public static final String UNLOCKED = "unlocked";
	public static final String EARNED = "earned";
	public static final String THUMBNAIL = "thumbnail_img";
	public static final String LARGE_IMG = "large_img";
	
	public static final String ID = "id";
	public static final String TITLE = "title";
	public static final String DESCRIPTION = "description";
	public static final String IMG_URL = "imgurl";
	public static final String THRESHOLD = "threshold";
	public static final String RULE = "rule";
	public static final String GROUPING = "grouping";
	
	// image object keys
	public static final String WIDTH = "width";
	public static final String HEIGHT = "height";
	public static final String URL = "url";
	public static final String URLS = "urls";

	// top level keys can be simple String values or image containers
	private static final String[] top_level_keys = { ID, TITLE, DESCRIPTION, THRESHOLD, IMG_URL, RULE, GROUPING, URL, CREATED, APP_ID, BADGE_ID, UNLOCKED, EARNED, THUMBNAIL, LARGE_IMG };
	private static final String[] icon_keys = { WIDTH, HEIGHT, URLS };
	private static final String[] url_keys = { ONE_X, TWO_X };

	public static final String IMAGES = "images";
	public static final String FRIENDS = "friends";
	/**
	 * Shares the string "description" with DESCRIPTION, so the parsed metadata is stored back
	 * under the key it was read from.
	 */
	public static final String DESCRIPTION_MAP = "description";
	public static final String GUID = "guid";
	public static final String BLOCKED = "blocked";
	public static final String NICKNAME = "nickname";
	public static final String NAME = "name";
	public static final String PROFILE_IMAGE = "profile_image";
	public static final String TWITTER_ID = "twitter_id";
	public static final String FACEBOOK_ID = "facebook_id";
	public static final String FOURSQUARE_ID = "foursquare_id";
	public static final String GOWALLA_ID = "gowalla_id";
	public static final String SINCE = "since";
	
	/**
	 * Every friend map contains all these keys; missing values become "".
	 */
	private static final String[] friendKeys = { DEVICE_ID, GUID, BLOCKED, NICKNAME, NAME, PROFILE_IMAGE, TWITTER_ID, FACEBOOK_ID, FOURSQUARE_ID, GOWALLA_ID, SINCE };

	private HashMap<String, Object> badge = new HashMap<String, Object>();
	

	public BadgesPreviewModel(String url, Context ctx) throws Exception {
		AbstractReader reader = PlistFactory.createReader();
		// "/true" is appended to whatever url is passed in, so callers pass the url without it.
		url += "/true";
		PlistProperties props = reader.parse(url, ctx);
		// badge object contains "description" & "friends"
		PlistProperties badgeProps = (PlistProperties) props.getProperty(BADGE);
		// get the "description" feature
		PlistProperties empty = new PlistProperties();
		
		// A missing description falls back to an empty container, so the loop below yields a map
		// of empty strings rather than failing.
		PlistProperties p = (PlistProperties) badgeProps.getProperty(DESCRIPTION, empty);
		
		/**
		 * Parse the badge "description" which contains multiple images.
		 * Store a map of image values for url based on the resolution.
		 * 
		 */
		Object obj;
		HashMap<String, Object> descripMap = new HashMap<String, Object>();

		// Replaces the field initialiser; the map is built fresh for each construction.
		badge = new HashMap<String, Object>();
		for (String key : top_level_keys) {
			// get the top level key obj
			obj = p.getProperty(key, "");
			
			// A key that is absent gives "", so every top-level key ends up in the description
			// map.
			if (obj instanceof String) {
                // simple value, put it in the map
				descripMap.put(key, obj);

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
	            		// The variable is reassigned to the "urls" container; URLS must stay last
	            		// in icon_keys for the remaining lookups to be correct.
	            		container = (PlistProperties) obj;
	            		// create a map for the image urls
	            		HashMap<String, String> urlMap = new HashMap<String, String>();
	            		for (String ukey : url_keys) {
	            			obj = container.getProperty(ukey, "");
	            			if (obj instanceof String) {
	            				urlMap.put(ukey, obj.toString());
	            			}
	            			
	            		}
	            		// Only the "@1x" and "@2x" entries that are Strings are copied.
	            		imageMap.put(URLS, urlMap);
	            	}
	            }
	            
	            descripMap.put(key, (Object) imageMap);
			}
			
		}
		badge.put(DESCRIPTION_MAP, descripMap);
		
		/**
		 * Parse the array of friends each containing the keys/values
		 * from the "friendKeys" list. Store the friends in the badge 
		 * with the key "friends"
		 */
		@SuppressWarnings("unchecked")
		Vector<PlistProperties> dicts = (Vector<PlistProperties>) badgeProps.getPropertyRecursive(FRIENDS);
		List<HashMap<String, String>> friends = new ArrayList<HashMap<String, String>>();
		HashMap<String, String> friendMap;
		int i = 0;
		// A missing "friends" array is not defaulted, so dicts.size() throws and construction
		// fails.
		int cnt = dicts.size();
		for (;i<cnt ;i++ ) {
			friendMap = new HashMap<String, String>();
			
			for (String ufkey : friendKeys) {
				// The cast requires every friend value to be a String; a nested value throws
				// ClassCastException.
				friendMap.put(ufkey, (String)dicts.get(i).getProperty(ufkey, ""));
			}
			
			friends.add(friendMap);
			
		}
		
		badge.put(FRIENDS, friends);
		
	}
	
	
	/**
	 * Get the parsed badge for display.
	 * 
	 * @return HashMap<String, Object> including the badges preview icon
	 * metadata and map of the people
	 */
	public HashMap<String, Object> getBadgeDetail() {
		return badge;
	}
	
}
