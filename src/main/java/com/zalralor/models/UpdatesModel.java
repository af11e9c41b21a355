/*
 * Downloads a binary property list and keeps only the string "body" value of each dictionary in
 * its "updates" array, in array order. Unlike the DataRow models, it stores plain strings.
 */
package com.zalralor.models;

import android.content.Context;

import com.zalralor.exceptions.EmptyPlistException;
import com.zalralor.helpers.HttpClient;
import com.zalralor.helpers.NSUtils;
import com.zalralor.plist.NSArray;
import com.zalralor.plist.NSDictionary;
import com.zalralor.plist.NSObject;
import com.zalralor.plist.NSString;
import com.zalralor.plist.PropertyListParser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class UpdatesModel implements Serializable
{
	public static final String TAG = UpdatesModel.class.getName();
	private static final long serialVersionUID = 1L;
	
	private final String UPDATES = "updates";
	private final String BODY = "body";
	protected List<String> updateStrings = new ArrayList<String>();
	
	public UpdatesModel(String dataUrl, Context context) throws EmptyPlistException, Exception
	{
		HttpClient http = HttpClient.getInstance(context);
		byte[] data = http.getBinaryBytes(dataUrl);
		
		NSDictionary root = (NSDictionary)PropertyListParser.parse(data);
	    NSArray updates = (NSArray)root.objectForKey(UPDATES);
	    NSObject[] updatesItems = updates.getArray();
	    
	    for(NSObject updateItem: updatesItems)
	    {
	    	NSDictionary item = (NSDictionary)updateItem;
	    	NSObject obj = item.objectForKey(BODY);
	    	
	    	// An entry with no body, or with a body that is not an NSString, is skipped. The
	    	// stored count can therefore be smaller than the array length.
	    	if( obj != null && obj instanceof NSString )
	    	{
	    		updateStrings.add(((NSString)obj).toString());
	    	}
	    	
	    }
	    
	    NSUtils.nullArray(updatesItems);
	    root.recycle();
		System.gc();
	}
	
	/**
	 * Returns the model's own list, not a copy, so changes made by the caller show up in the
	 * model.
	 */
	public List<String> getUpdates()
	{
		return updateStrings;
	}
	
	/**
	 * Counts only the bodies that were kept, not the raw entries in the updates array.
	 */
	public int getCountd()
	{
		return updateStrings.size();
	}
	
}
