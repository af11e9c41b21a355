/*
 * Downloads a binary plist and turns each dictionary in its users array into a DataRow on the
 * inherited dataRows list, with the field names given by the constants here. getFilters lists the
 * four period names in a fixed order, starting with the all-time value.
 */
package com.zalralor.models;

import android.content.Context;

import com.zalralor.exceptions.EmptyPlistException;
import com.zalralor.framework.AbstractDataRowModel;
import com.zalralor.helpers.HttpClient;
import com.zalralor.helpers.NSUtils;
import com.zalralor.plist.NSArray;
import com.zalralor.plist.NSDictionary;
import com.zalralor.plist.NSObject;
import com.zalralor.plist.PropertyListParser;

import java.util.Arrays;
import java.util.List;

public class TopUsersModel extends AbstractDataRowModel {
	// plist model
	private static final long serialVersionUID = 1L;
	public static final String TAG = TopUsersModel.class.getName();

	public static final String NICKNAME      = "nickname";
	public static final String PROFILE_IMAGE = "profile_image";
	public static final String DEVICE_ID     = "device_id";
	public static final String TOTAL         = "total";
	public static final String USERS         = "users";
	
	public static final String MONTHLY 	  	 = "monthly";
	public static final String WEEKLY 	  	 = "weekly";
	public static final String DAILY  	  	 = "daily";
	public static final String ALL_TIME  	 = "all";

	public static List<String> getFilters() {
		// Arrays.asList gives a fixed-size list, so callers can't add or remove filters; a new
		// list is built on each call.
		return Arrays.asList(ALL_TIME, MONTHLY, WEEKLY, DAILY);
	}

	public TopUsersModel(String file, Context context) throws EmptyPlistException, Exception {

        HttpClient client = HttpClient.getInstance(context);
        byte[] binaryData = client.getBinaryBytes(file);
        NSDictionary rootDict = (NSDictionary) PropertyListParser.parse(binaryData);
        // The root must be a dictionary holding a users array in which every element is a
        // dictionary; otherwise a cast or the getArray call throws out of the constructor.
        NSObject[] users = ((NSArray) rootDict.objectForKey(USERS)).getArray();

        for (NSObject user : users) {
            NSDictionary dict = (NSDictionary) user;
            DataRow dataRow = NSUtils.parseDict(dict);
            dataRows.add(dataRow);
        }

        NSUtils.nullArray(users);
        rootDict.recycle();
        System.gc();
    }
}
