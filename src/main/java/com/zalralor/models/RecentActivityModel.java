/*
 * Downloads a binary plist and copies its official and users arrays into two lists of HashMaps,
 * one map per dictionary entry; entries that are not dictionaries are skipped. Each map holds the
 * entry's string fields, its icon width, height and @1x/@2x URLs, and, when present, a nested map
 * under associatedContent; user maps also carry a nested creator map. All parsing happens in the
 * constructor, and the getters only read or combine the two lists, so a failed read leaves no
 * object at all.
 */
package com.zalralor.models;

import android.content.Context;

import com.zalralor.helpers.HttpClient;
import com.zalralor.helpers.Logger;
import com.zalralor.helpers.Utils;
import com.zalralor.plist.NSArray;
import com.zalralor.plist.NSDictionary;
import com.zalralor.plist.NSObject;
import com.zalralor.plist.NSString;
import com.zalralor.plist.PropertyListParser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class RecentActivityModel implements Serializable {
	private static final long serialVersionUID = 1L;
	public static final String TAG = RecentActivityModel.class.getName();

	public static final String MESSAGE        = "message";
	public static final String CREATED        = "created";
	public static final String ICON           = "icon";
	public static final String TYPE           = "type";
	public static final String NAME           = "name";
	public static final String CREATOR        = "creator";
	public static final String THUMB_IMG      = "thumbnail_img";
	public static final String URLS           = "urls";
	public static final String LINK           = "link";
	public static final String SUMMARY        = "summary";
	public static final String LIKES          = "likes";
	public static final String COMMENTS       = "comments";
	public static final String COMMENTS_ENABLED  = "comments_enabled";

	public static final String TITLE_TEXT     = "titleText";
	public static final String DETAIL_TEXT    = "detailText";
	public static final String ATTRIBUTION    = "attribution";
	public static final String ASSOCIATED_CONTENT = "associatedContent";
	
	public static final String ACTION_TITLE   = "actionTitle";
	public static final String ACTION_URL     = "actionUrl";
	public static final String LINK_URL       = "linkURL";
	
	public static final String ICON_LARGE     = "@2x";
	public static final String ICON_SMALL     = "@1x";
	public static final String HEIGHT         = "height";
	public static final String WIDTH          = "width";

	public static final String USERS          = "users";
	public static final String OFFICIAL       = "official";

	/**
	 * Only these keys are copied, and only when the value's class is exactly NSString; values of
	 * any other plist type are dropped silently.
	 */
	private final String[] OFFICIAL_ACTIVITY_KEYS = { TYPE, CREATED, SUMMARY, LIKES, COMMENTS_ENABLED, COMMENTS };
	private final String[] USER_ACTIVITY_KEYS     = { TYPE, CREATED, LIKES, COMMENTS_ENABLED, COMMENTS, MESSAGE, SUMMARY };
	private final String[] CREATOR_KEYS           = { NAME, THUMB_IMG, LINK_URL };
    private final String[] ASSOCIATED_CONTENT_KEYS = { ACTION_TITLE, ACTION_URL, TITLE_TEXT, DETAIL_TEXT, ATTRIBUTION, LINK, THUMB_IMG };

	/**
	 * Filled once by the constructor; getRecentActivity hands out these same lists, so changes
	 * made by a caller show up in the model.
	 */
	private ArrayList<HashMap<String, Object>> officialItems, usersItems;

	public  RecentActivityModel(String file, Context context) throws Exception {
		HttpClient client = HttpClient.getInstance(context);
		byte[] binaryData = client.getBinaryBytes(file);
		NSDictionary rootDict = (NSDictionary) PropertyListParser.parse(binaryData);
		// Both arrays must be present: a missing key leaves null, getArray then throws, and the
		// constructor fails.
		NSObject[] official = ((NSArray) rootDict.objectForKey(OFFICIAL)).getArray(),
				users = ((NSArray) rootDict.objectForKey(USERS)).getArray();

        officialItems = new ArrayList<HashMap<String, Object>>();
        usersItems = new ArrayList<HashMap<String, Object>>();
		for(NSObject activity : official) {
			// An exact class match, so only plain NSDictionary entries are parsed.
			if(activity.getClass().equals(NSDictionary.class)) {
				// Create a new HashMap object. These all stored in a list.
				HashMap<String, Object> data = new HashMap<String, Object>();

				// Grab each key and put it in the hashMap
				for(String key : OFFICIAL_ACTIVITY_KEYS) {
					NSObject value = ((NSDictionary) activity).objectForKey(key);

					// if value of this key is not null
					if(value != null) {
						if(value.getClass().equals(NSString.class)) {
							data.put(key, value.toString());
						}
					}//if
				}//for

				// get icon
				NSDictionary iconDict = (NSDictionary)((NSDictionary) activity).objectForKey(ICON);
				// Each official entry must carry an icon dictionary with urls, width and height,
				// and urls must hold @1x and @2x, all as strings; a missing or non-string one
				// throws and aborts the whole constructor.
				NSDictionary urlsDict = (NSDictionary) iconDict.objectForKey(URLS);

				// put values to hashMap
				data.put(WIDTH, ((NSString)iconDict.objectForKey(WIDTH)).toString());
				data.put(HEIGHT, ((NSString)iconDict.objectForKey(HEIGHT)).toString());
				// The icon URLs go into the same flat map as the activity fields, under the @1x
				// and @2x keys next to width and height.
				data.put(ICON_SMALL, ((NSString)urlsDict.objectForKey(ICON_SMALL)).toString());
				data.put(ICON_LARGE, ((NSString)urlsDict.objectForKey(ICON_LARGE)).toString());


				HashMap<String, Object> associatedData = new HashMap<String, Object>();

				// Here associatedContent is cast directly, so when present it must be a
				// dictionary; the user loop checks its class first.
				NSDictionary associatedContent = (NSDictionary) ((NSDictionary) activity).objectForKey(ASSOCIATED_CONTENT);
				if(associatedContent != null) {
					// Grab each key and put it in the hashMap
					for(String key : ASSOCIATED_CONTENT_KEYS) {
						NSObject value = associatedContent.objectForKey(key);
						// if value of this key is not null
						if(value != null) {
							// A dictionary thumbnail_img is flattened: its width, height and URLs
							// land straight in associatedData rather than under thumbnail_img. A
							// string thumbnail_img is kept under its own key by the else branch.
							if(key.equals(THUMB_IMG) && value.getClass().equals(NSDictionary.class)) {
								// Reusing iconDict and urlsDict is harmless here, because the
								// entry's own icon values were already copied.
								iconDict = (NSDictionary) associatedContent.objectForKey(THUMB_IMG);
								associatedData.put(WIDTH, ((NSString) iconDict.objectForKey(WIDTH)).toString());
								associatedData.put(HEIGHT, ((NSString) iconDict.objectForKey(HEIGHT)).toString());
								urlsDict = (NSDictionary) ((NSDictionary) associatedContent.objectForKey(THUMB_IMG)).objectForKey(URLS);
								associatedData.put(ICON_SMALL, ((NSString) urlsDict.objectForKey(ICON_SMALL)).toString());
								associatedData.put(ICON_LARGE, ((NSString) urlsDict.objectForKey(ICON_LARGE)).toString());
								
							} else {
								if(value.getClass().equals(NSString.class)) {
									associatedData.put(key, value.toString());
								}//if
							}//if else

						}//if
					}//for

					// Attached only when associatedContent exists, so readers must allow for the
					// key being absent.
					data.put(ASSOCIATED_CONTENT, associatedData);
				}//if

				officialItems.add(data);

			}//if

		}//for
		
		// Follows the same scheme as the official loop, with message added to the copied keys and
		// a creator map built for each entry.
		for(NSObject user : users) {
			if(user.getClass().equals(NSDictionary.class)) {
				// Create a new HashMap object. These all stored in a list.
				HashMap<String, Object> data = new HashMap<String, Object>();

				// Grab each key and put it in the hashMap
				for(String key : USER_ACTIVITY_KEYS) {
					NSObject value = ((NSDictionary) user).objectForKey(key);

					// if value of this key is not null
					if(value != null) {
						if(value.getClass().equals(NSString.class)) {
							data.put(key, value.toString());
						}
					}//if
				}//for
				
				// get icon
				NSDictionary iconDict  = (NSDictionary)((NSDictionary) user).objectForKey(ICON);
				// As with official entries, the icon, its urls and the four string values are
				// required.
				NSDictionary urlsDict  = (NSDictionary) iconDict.objectForKey(URLS);
				
				// put values to hashMap
				data.put(WIDTH, ((NSString)iconDict.objectForKey(WIDTH)).toString());
				data.put(HEIGHT, ((NSString)iconDict.objectForKey(HEIGHT)).toString());
				data.put(ICON_SMALL, ((NSString)urlsDict.objectForKey(ICON_SMALL)).toString());
				data.put(ICON_LARGE, ((NSString)urlsDict.objectForKey(ICON_LARGE)).toString());


				// The creator dictionary is required; without it objectForKey is called on null
				// and the constructor fails. Its thumbnail_img is flattened the same way as in the
				// associated content.
				HashMap<String, Object> creatorData = new HashMap<String, Object>();
				// creator 
				NSDictionary creator = (NSDictionary) ((NSDictionary) user).objectForKey(CREATOR);
				
				// Grab each key and put it in the hashMap
				for(String key : CREATOR_KEYS) {
					NSObject value = creator.objectForKey(key);
					// if value of this key is not null
					if(value != null) {
						if(key.equals(THUMB_IMG) && value.getClass().equals(NSDictionary.class)) {
							iconDict = (NSDictionary) creator.objectForKey(THUMB_IMG);
							creatorData.put(WIDTH, ((NSString)iconDict.objectForKey(WIDTH)).toString());
							creatorData.put(HEIGHT, ((NSString)iconDict.objectForKey(HEIGHT)).toString());
							urlsDict = (NSDictionary) ((NSDictionary)creator.objectForKey(THUMB_IMG)).objectForKey(URLS);
							creatorData.put(ICON_SMALL, ((NSString)urlsDict.objectForKey(ICON_SMALL)).toString());
							creatorData.put(ICON_LARGE, ((NSString)urlsDict.objectForKey(ICON_LARGE)).toString());
						} else {
							if(value.getClass().equals(NSString.class)) {
								creatorData.put(key, value.toString());
							}//if
						}//if
					}//if
				}//for
				
				// Attached for every user entry, even when no creator key yielded a value.
				data.put(CREATOR, creatorData);

                HashMap<String, Object> associatedData = new HashMap<String, Object>();

                NSObject associatedObject = ((NSDictionary) user).objectForKey(ASSOCIATED_CONTENT);

                // A missing or non-dictionary associatedContent is skipped here instead of
                // failing.
                if(associatedObject != null && associatedObject.getClass() != null && associatedObject.getClass().equals(NSDictionary.class)) {
                    // associatedContent
                    NSDictionary associatedContent = (NSDictionary) ((NSDictionary) user).objectForKey(ASSOCIATED_CONTENT);

                    // Grab each key and put it in the hashMap
                    for(String key : ASSOCIATED_CONTENT_KEYS) {
                        NSObject value = associatedContent.objectForKey(key);
                        // if value of this key is not null
                        if(value != null) {
                            if(key.equals(THUMB_IMG) && value.getClass().equals(NSDictionary.class)) {
                                iconDict = (NSDictionary) associatedContent.objectForKey(THUMB_IMG);
                                associatedData.put(WIDTH, ((NSString) iconDict.objectForKey(WIDTH)).toString());
                                associatedData.put(HEIGHT, ((NSString) iconDict.objectForKey(HEIGHT)).toString());
                                urlsDict = (NSDictionary) ((NSDictionary) associatedContent.objectForKey(THUMB_IMG)).objectForKey(URLS);
                                associatedData.put(ICON_SMALL, ((NSString) urlsDict.objectForKey(ICON_SMALL)).toString());
                                associatedData.put(ICON_LARGE, ((NSString) urlsDict.objectForKey(ICON_LARGE)).toString());
                            } else {
                                if(value.getClass().equals(NSString.class)) {
                                    associatedData.put(key, value.toString());
                                }//if
                            }//if else

                        }//if
                    }//for
                    data.put(ASSOCIATED_CONTENT, associatedData);
                }


                usersItems.add(data);

			}//if
		}//for
	}

	/**
	 *
     * @param count - indicator of how many specific item we want to merge into new array
	 * @return  - returns merged activity
	 */
	public ArrayList<HashMap<String, Object>> getMergedRecentActivity(int count) {
		// Takes the first count official entries, then the first count user entries. With count 2
		// the result is official 0, official 1, user 0, user 1; a count of 0 or less gives an
		// empty list.
		ArrayList<HashMap<String, Object>> result = null;
		try {
			result = new ArrayList<HashMap<String, Object>>();
			// official items first
			for(int i = 0; i < count; i++) {
				// If count exceeds either list's size, get throws IndexOutOfBoundsException; the
				// catch logs it and returns null rather than a partial list.
				result.add(officialItems.get(i));
			}
			
			for(int i = 0; i < count; i++) {
				result.add(usersItems.get(i));
			}

		} catch (Exception e) {
			Logger.loge(TAG, e.getMessage());
			result = null;
		}
		return result;
	}
	
	/**
	 * Returns the model's own list for official or users, and null when Utils.isEmpty accepts type
	 * or type matches neither constant.
	 */
	public ArrayList<HashMap<String, Object>> getRecentActivity(String type) {
		ArrayList<HashMap<String, Object>> result = null;
		try {
			if(!Utils.isEmpty(type)){
				if(type.equals(OFFICIAL)) {
					result = officialItems;
				} else if(type.equals(USERS)) {
					result =  usersItems;
				}
			}

		} catch (Exception e) {
			Logger.loge(TAG, e.getMessage());
		}
		return result;
	}
	
	/**
	 * Both counts read the lists the constructor filled, so they stay fixed for the object's life
	 * unless a caller changes a list obtained from getRecentActivity.
	 */
	public int getOfficialCount(){
		return officialItems.size();
	}
	
	public int getUserCount(){
		return usersItems.size();
	}
}
