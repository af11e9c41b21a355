/*
 * Downloads a binary property list and turns each dictionary in its "photos" array into a DataRow,
 * keeping the array's order. getItemIndex maps a photo guid back to its position in that order.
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

/**
 * Model to hold tour photos data
 *
 */
public class TourPhotosModel extends AbstractDataRowModel
{
	public static final String TAG = TourPhotosModel.class.getName();
	private static final long serialVersionUID = 1L;

	public static final String PHOTOS = "photos";
	public static final String ID = "id";
	public static final String ENTITY_ID = "entity_id";
	public static final String SHOW_ID = "show_id";
	public static final String WIDTH = "width";
	public static final String HEIGHT = "height";
	public static final String CREATED = "created";
	public static final String DEVICE_ID = "device_id";
	public static final String GUID = "guid";
	public static final String CAPTION = "caption";
	public static final String IMGPATH = "imgpath";
	public static final String COMMENTS = "comments";
	public static final String THUMBNAIL = "thumbnail";
	public static final String FULLSIZE = "fullsize";

	public TourPhotosModel(String dataUrl, Context context) throws EmptyPlistException, Exception
	{
		HttpClient http = HttpClient.getInstance(context);
		byte[] data = http.getBinaryBytes(dataUrl);
		
		// The casts require a dictionary root whose "photos" entry is an array of dictionaries.
		// Any other shape throws ClassCastException out of the constructor.
		NSDictionary root = (NSDictionary)PropertyListParser.parse(data);
	    NSArray photos = (NSArray)root.objectForKey(PHOTOS);
	    NSObject[] photosItems = photos.getArray();
	    
	    for(NSObject photoItem: photosItems)
	    {
	    	NSDictionary item = (NSDictionary)photoItem;
	    	dataRows.add(NSUtils.parseDict(item));
	    }
	    
	    NSUtils.nullArray(photosItems);
	    root.recycle();
		System.gc();
	}
	
	/**
	 * Counts rows until the first guid match and returns that zero-based position, so a match in
	 * the third row returns 2. The boxed Integer allows null for "not found", and callers must
	 * check for it before unboxing.
	 */
	public Integer getItemIndex(String value)
	{
		Integer result = 0;
		for(DataRow row: dataRows)
		{
			if(row.getValue(GUID).equals(value))
			{
				return result;
			}
			result++;
		}
		return null;
	}
}
