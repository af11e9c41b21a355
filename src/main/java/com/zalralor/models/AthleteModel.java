/*
 * Downloads a binary property list from the given URL, reads the array stored under the "players"
 * key of its root dictionary, and turns each dictionary in that array into a DataRow appended to
 * the inherited dataRows list. All parsing happens in the constructor, so a new instance either
 * holds every parsed row or the constructor has thrown.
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

public class AthleteModel extends AbstractDataRowModel {

	public static final String TAG = AthleteModel.class.getName();
	private static final long serialVersionUID = 1L;
	public static final String PLAYERS = "players";
	public static final String PLAYER_ID = "player_id";
	public static final String FIRST_NAME = "first_name";
	public static final String LAST_NAME = "last_name";
	public static final String NUMBER = "number";
	public static final String HEADSHOT = "headshot";

    public AthleteModel(String url, Context ctx) throws EmptyPlistException, Exception {
		HttpClient client = HttpClient.getInstance(ctx);
		byte[] buh = client.getBinaryBytes(url);
		NSDictionary rootDict = (NSDictionary)PropertyListParser.parse(buh);
		
		NSArray arrayRoot = (NSArray)rootDict.objectForKey(PLAYERS);
		NSObject[] vector = arrayRoot.getArray();
		
		for (NSObject obj : vector) {
			NSDictionary dict = (NSDictionary)obj;
			DataRow dataRow = NSUtils.parseDict(dict);
			dataRows.add(dataRow);
		}
		
		// The rows already sit in dataRows, so the parsed array and root dictionary are released
		// here; nothing after this point reads them again.
		NSUtils.nullArray(vector);
		rootDict.recycle();
		System.gc();
	}

}
