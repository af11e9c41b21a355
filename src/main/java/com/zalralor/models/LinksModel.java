/*
 * Downloads a binary plist and turns each dictionary in its root "profiles" array into a DataRow
 * in the inherited dataRows list. The rows keep whatever keys NSUtils.parseDict produces. TITLE,
 * LINK, PUB_DATE and GUID are names for callers to read them with; this class does not use them
 * itself.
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

public class LinksModel extends AbstractDataRowModel {
	
	private static final long serialVersionUID = 1L;
	public static final String TAG = LinksModel.class.getName();
	
	public static final String LINKS	= "profiles";
	public static final String TITLE	= "title";
	public static final String LINK		= "link";
	public static final String PUB_DATE	= "pubDate";
	public static final String GUID		= "guid";
	
	public LinksModel(String url, Context context) throws EmptyPlistException, Exception{
		HttpClient client = HttpClient.getInstance(context);  
    	byte[] binaryData = client.getBinaryBytes(url);

        NSDictionary rootDict = (NSDictionary) PropertyListParser.parse(binaryData);
        // A missing array, or an entry that isn't a dictionary, makes the constructor throw.
        NSObject[] items = ((NSArray) rootDict.objectForKey(LINKS)).getArray();
         
        for (NSObject x : items) {
            NSDictionary dict = (NSDictionary) x;
        
            dataRows.add(NSUtils.parseDict(dict));
        }
        
        // The plist objects are not read again once the rows exist, so they are released and a
        // collection is requested.
        NSUtils.nullArray(items);
        rootDict.recycle();
		System.gc();
    }
}
