/*
 * Downloads a binary property list and copies three parts of it into string-valued maps: each
 * dictionary in the "features" array, each dictionary in the "categories" array, and the single
 * "feature" dictionary. For every entry, only the listed keys whose value is exactly an NSString
 * are kept. Failures inside each parsing section are logged rather than thrown. Because the
 * collections are created first, the getters return empty results instead of null when a section
 * fails.
 */
package com.zalralor.models;

import android.content.Context;

import com.zalralor.helpers.HttpClient;
import com.zalralor.helpers.Logger;
import com.zalralor.plist.NSArray;
import com.zalralor.plist.NSDictionary;
import com.zalralor.plist.NSObject;
import com.zalralor.plist.NSString;
import com.zalralor.plist.PropertyListParser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class FeaturesModel implements Serializable {
	
	public static final String TAG = FeaturesModel.class.getName();
	private static final long serialVersionUID = 1L;
	
	private final String [] FEATURE_KEYS = { ID, ENTITY_ID, CATEGORY_ID, SECTION_ID, CONTENT_GUID, URL, IMGURL, IMG_HEIGHT, TITLE, SEQUENCE, CREATED };
	/**
	 * Includes children and feature, but these are kept only when they are stored as plain
	 * strings.
	 */
	private final String [] CATEGORY_KEYS = { ID, PARENT_ID, SECTION_ID, URL, NAME, CHILDREN, FEATURE, BG_IMAGE, ROW_IMAGE, FEATURED_IMAGE };
	
	private ArrayList<HashMap<String, Object>> featureItems;
	private HashMap<String, Object> featureItem;
	private ArrayList<HashMap<String, Object>> categoryItems;
	
	public static final String ID = "id";
	public static final String ENTITY_ID = "entity_id";
	public static final String CATEGORY_ID = "category_id";
	public static final String SECTION_ID = "section_id";
	public static final String CONTENT_GUID = "content_guid";
	public static final String TITLE = "title";
	public static final String IMGURL = "imgurl";
	public static final String URL = "url";
	public static final String SEQUENCE = "sequence";
	public static final String CREATED = "created";
	public static final String IMG_HEIGHT = "img_height";
	
	public static final String NAME = "name";
	public static final String PARENT_ID = "parent_id";
	public static final String CHILDREN = "children";
	public static final String FEATURE= "feature";
	public static final String BG_IMAGE = "bg_image";
	public static final String ROW_IMAGE = "row_image";
	public static final String FEATURED_IMAGE = "featured_image";
	
	public static final String FEATURES = "features";
	public static final String CATEGORIES = "categories";

	public FeaturesModel(String url, Context context) throws Exception {
		featureItems = new ArrayList<HashMap<String,Object>>();
		featureItem = new HashMap<String, Object>();
		categoryItems = new ArrayList<HashMap<String,Object>>();
		//parse the plist
		HttpClient client = HttpClient.getInstance(context);
		byte [] binaryData = client.getBinaryBytes(url);
		NSDictionary rootDict = (NSDictionary) PropertyListParser.parse(binaryData);
		//the features
		try {
			NSArray features = (NSArray) rootDict.objectForKey(FEATURES);
			for(NSObject feature: features.getArray()) {
				// Exact class comparison: entries that are not NSDictionary, including any
				// subclass, are skipped without error.
				if(feature.getClass().equals(NSDictionary.class)) {
					HashMap<String, Object> data = new HashMap<String, Object>();
					for(String key: FEATURE_KEYS) {
						NSObject value = ((NSDictionary) feature).objectForKey(key);
						if(value != null) {
							if(value.getClass().equals(NSString.class)) {
								data.put(key, value.toString());
							}
						}
					}
					featureItems.add(data);
				}
			}
		} catch(Exception e) {
			// A failure partway keeps the features added so far and still lets the categories run.
			Logger.loge(TAG, e.getMessage());
		}
		// Categories and the single feature share this block, so an error while reading the
		// categories also leaves featureItem empty.
		try {
			//the categories
			NSArray categories = (NSArray) rootDict.objectForKey(CATEGORIES);
			for(NSObject category: categories.getArray()) {
				if(category.getClass().equals(NSDictionary.class)) {
					HashMap<String, Object> data = new HashMap<String, Object>();
					for(String key: CATEGORY_KEYS) {
						NSObject value = ((NSDictionary) category).objectForKey(key);
						if(value != null) {
							if(value.getClass().equals(NSString.class)) {
								data.put(key, value.toString());
							}
						}
					}
					categoryItems.add(data);
				}
			}
			//the feature item
			NSDictionary feature = (NSDictionary) rootDict.objectForKey(FEATURE);
			for(String key: FEATURE_KEYS) {
				NSObject value = feature.objectForKey(key);
				if(value != null) {
					if(value.getClass().equals(NSString.class)) {
						featureItem.put(key, value.toString());
					}
				}
			}
		} catch(Exception e) {
			Logger.loge(TAG, e.getMessage());
		}
	}
	
	public ArrayList<HashMap<String, Object>> getItems() {
		return featureItems;
	}
	
	/**
	 * Counts only the features array, not the categories or the single feature.
	 */
	public int getFeatureCount() {
		return featureItems.size();
	}
	
	public ArrayList<HashMap<String, Object>> getCategories() {
		return categoryItems;
	}
	
	public HashMap<String, Object> getItem() {
		return featureItem;
	}
}
