/*
 * Downloads a binary plist and converts each dictionary in its "items" array to a DataRow through
 * NSUtils.parseDict. The constants match the field names used by MenusItemDataModel and are for
 * callers reading row values; this class does not use them itself.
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

public class MenusSectionModel extends AbstractDataRowModel {

	private static final long serialVersionUID = 1L;
	public static final String TAG = MenusSectionModel.class.getName();
	
	public static final String ITEMS			= "items";
	public static final String GUID				= "guid";
	public static final String NAME				= "name";
	public static final String CAPTION			= "caption";
	public static final String PRICE			= "price";
	public static final String PRICE_DETAIL		= "price_detail";
	public static final String TOTAL_COMMENTS	= "total_comments";
	public static final String FULLSIZE			= "fullsize";
	public static final String THUMBNAIL		= "thumbnail";
	public static final String CURRENCY			= "currency";
	
	public MenusSectionModel(String url, Context context) throws EmptyPlistException, Exception{
		HttpClient client = HttpClient.getInstance(context);  
    	byte[] binaryData = client.getBinaryBytes(url);

        NSDictionary rootDict = (NSDictionary) PropertyListParser.parse(binaryData);
        // A missing items array, or an entry that isn't a dictionary, makes the constructor throw.
        NSObject[] items = ((NSArray) rootDict.objectForKey(ITEMS)).getArray();
         
        for (NSObject x : items) {
            NSDictionary dict = (NSDictionary) x;
            dataRows.add(NSUtils.parseDict(dict));            
        }

        // The plist objects are not read after the rows are built, so they are released and a
        // collection is requested.
        NSUtils.nullArray(items);
        rootDict.recycle();
		System.gc();
    }

}
