/*
 * Fetches a binary property list from the given URL, finds the array stored under the attendees
 * key of its root dictionary, and converts each dictionary element into a DataRow added to the
 * inherited dataRows list. All work happens in the constructor, so a new instance either holds
 * every parsed row or the constructor has thrown.
 */
package com.zalralor.models;

import android.content.Context;

import com.actionbarsherlock.R;
import com.zalralor.exceptions.EmptyPlistException;
import com.zalralor.framework.AbstractDataRowModel;
import com.zalralor.helpers.HttpClient;
import com.zalralor.helpers.NSUtils;
import com.zalralor.plist.NSArray;
import com.zalralor.plist.NSDictionary;
import com.zalralor.plist.NSObject;
import com.zalralor.plist.PropertyListParser;

public class AttendeesModel extends AbstractDataRowModel {

	private static final long serialVersionUID = 1L;
	public static final String TAG = AttendeesModel.class.getName();

	
	/**
	 * These constants are string resource ids, not key text; resolve them with Context.getString
	 * before using them as a plist key, as the constructor does for ATTENDEES.
	 */
	public static final int ATTENDEES = R.string.K_ATTENDEES;
	public static final int THUMBNAIL = R.string.K_THUMBNAIL;
	public static final int ID = R.string.K_ID;
	public static final int FIRST_NAME = R.string.K_FIRST_NAME;
	public static final int LAST_NAME = R.string.K_LAST_NAME;
	public static final int TWITTER = R.string.K_TWITTER;
	public static final int COUNTRY = R.string.K_COUNTRY;
	public static final int COMPANY = R.string.K_COMPANY;
	public static final int URL = R.string.K_URL;
	
	public AttendeesModel(String url, Context ctx) throws EmptyPlistException, Exception {
		HttpClient client = HttpClient.getInstance(ctx);
		byte[] buh = client.getBinaryBytes(url);
		NSDictionary rootDict = (NSDictionary)PropertyListParser.parse(buh);
		
		NSArray arrayRoot = (NSArray)rootDict.objectForKey(ctx.getString(ATTENDEES));
		NSObject[] vector = arrayRoot.getArray();
		
		for (NSObject obj : vector) {
			NSDictionary dict = (NSDictionary)obj;
			DataRow dataRow = NSUtils.parseDict(dict);
			dataRows.add(dataRow);
		}
		
		NSUtils.nullArray(vector);
		rootDict.recycle();
		System.gc();
	}

}
