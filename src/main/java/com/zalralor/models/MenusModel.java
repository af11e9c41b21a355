/*
 * Downloads a binary plist, turns each dictionary in its "menusections" array into a DataRow, and
 * also reads the optional top-level header_image value. getMenuHeader returns that value, or null
 * when it is missing or isn't a string. TITLE, GUID and SUBTITLE are names for callers to read row
 * fields with.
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
import com.zalralor.plist.NSString;
import com.zalralor.plist.PropertyListParser;

public class MenusModel extends AbstractDataRowModel {

	private static final long serialVersionUID = 1L;
	public static final String TAG = MenusModel.class.getName();
	
	public static final String SECTIONS			= "menusections";
	public static final String TITLE			= "title";
	public static final String GUID				= "guid";
	public static final String SUBTITLE			= "subtitle";
	public static final String HEADER_IMAGE		= "header_image";
	
	private String headerImage;
	
	public MenusModel(String url, Context context) throws EmptyPlistException, Exception{
		HttpClient client = HttpClient.getInstance(context);  
    	byte[] binaryData = client.getBinaryBytes(url);

        NSDictionary rootDict = (NSDictionary) PropertyListParser.parse(binaryData);
        // A missing sections array, or an entry that isn't a dictionary, makes the constructor
        // throw.
        NSObject[] items = ((NSArray) rootDict.objectForKey(SECTIONS)).getArray();
        
        for (NSObject x : items) {
            NSDictionary dict = (NSDictionary) x;
        
            dataRows.add(NSUtils.parseDict(dict));
        }

	    NSObject header = rootDict.objectForKey(HEADER_IMAGE);
	    // instanceof is already false for null. A header of any other type is ignored, and
	    // headerImage stays null.
	    if (header != null && header instanceof NSString)
	    	headerImage = ((NSString) header).toString();
	    
        // The plist objects are released once the rows and header are taken.
        NSUtils.nullArray(items);
        rootDict.recycle();
		System.gc();
    }
	
	public String getMenuHeader() {
		return headerImage;
	}
	
}
