/*
 * Downloads a binary plist, turns each dictionary in its search array into a DataRow on the
 * inherited dataRows list, and groups those rows by their u_date value. getGroups yields the
 * distinct dates in first-seen order, and getChildren maps each given date to the rows that carry
 * it, so callers normally pass the result of getGroups into getChildren.
 */
package com.zalralor.models;

import android.content.Context;

import com.zalralor.exceptions.EmptyPlistException;
import com.zalralor.framework.AbstractDataRowModel;
import com.zalralor.helpers.HttpClient;
import com.zalralor.helpers.Logger;
import com.zalralor.helpers.NSUtils;
import com.zalralor.plist.NSArray;
import com.zalralor.plist.NSDictionary;
import com.zalralor.plist.NSObject;
import com.zalralor.plist.PropertyListParser;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class SearchModel extends AbstractDataRowModel {
	private static final long serialVersionUID = 1L;
	public static final String TAG = SearchModel.class.getName();

	public static final String BODY        = "body";
	public static final String CONTROLLER  = "controller";
	public static final String CREATED     = "created";
	public static final String GUID        = "guid";
	public static final String IMGURL      = "imgurl";
	public static final String TYPE        = "type";
	public static final String U_DATE      = "u_date";
	
	public static final String SEARCH      = "search";
	
	public static final String SEARCH_TYPE_NEWS      = "news";
	public static final String SEARCH_TYPE_FANWALL   = "fanwall";
	public static final String SEARCH_TYPE_MUSIC     = "music";
	public static final String SEARCH_TYPE_PHOTOS    = "photos";
	public static final String SEARCH_TYPE_VIDEOS    = "videos";
	public static final String SEARCH_TYPE_COMMENTS  = "comments";
	public static final String SEARCH_TYPE_SHOWS     = "shows";
	public static final String SEARCH_TYPE_SHOW_PHOTOS = "showphotos";
	
	public  SearchModel(String file, Context context) throws EmptyPlistException, Exception{
        HttpClient client = HttpClient.getInstance(context);
        byte[] binaryData = client.getBinaryBytes(file);
        NSDictionary rootDict = (NSDictionary) PropertyListParser.parse(binaryData);
        NSObject[] items = ((NSArray) rootDict.objectForKey(SEARCH)).getArray();

        for (NSObject item : items) {
            NSDictionary dict = (NSDictionary) item;
            DataRow data = NSUtils.parseDict(dict);
            dataRows.add(data);
        }

        NSUtils.nullArray(items);
        rootDict.recycle();
        System.gc();
    }

	/**
	 * Get the distinct values of the date field in this
	 * search
	 */
	public List<String> getGroups() {
		List<String> uDates = new ArrayList<String>();
		
		for(DataRow data : dataRows) {
			String uDate;
			try {
				uDate = data.getValue(U_DATE);
				// List.contains keeps the first-seen order, at the cost of scanning the list built
				// so far for each row. For dates d1, d2, d1 the result is d1, d2.
				if(!uDates.contains(uDate)) {
					uDates.add(uDate);
				}
			} catch (Exception e) {				
				Logger.loge(TAG, e.getMessage());
			}
		}
		
		return uDates;
	}
	
	/**
	 * Get the rows whose date matches each of the given groups
	 */
	public Hashtable<String, List<DataRow>> getChildren(List<String> groups) {
		// A Hashtable does not keep the order of groups, so callers that need the date order
		// should iterate their own groups list. A repeated group string maps to a single key, and
		// the later list replaces an equal earlier one.
		Hashtable<String, List<DataRow>> children = new Hashtable<String, List<DataRow>>();

		for(String group : groups) {
			List<DataRow> data = new ArrayList<DataRow>();
			for(DataRow row : dataRows) {
				try {
					// Each group scans every row, so the cost grows with groups times rows; a row
					// whose value can't be read or compared is logged and skipped.
					if(row.getValue(U_DATE).equals(group)) {
						data.add(row);
					}
				} catch (Exception e) {
					Logger.loge(TAG, e.getMessage());
				}			
			}//for
			// A group with no matching rows still gets an empty list.
			children.put(group, data);
		}//for
		return children;
	}
}
