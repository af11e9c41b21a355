/*
 * Reads a single plist dictionary through the XML reader and copies a fixed set of fields into one
 * DataRow, with slots in the order of keys. Every key is placed in the row even when reading its
 * value fails. In that case the value stays null and the error is logged.
 */
package com.zalralor.models;

import android.content.Context;

import com.zalralor.helpers.Logger;
import com.zalralor.xml.AbstractReader;
import com.zalralor.xml.PlistFactory;
import com.zalralor.xml.PlistProperties;
import com.zalralor.xml.PlistReaderException;

import java.io.IOException;
import java.io.Serializable;

public class MenusItemDataModel implements Serializable {

	private static final long serialVersionUID = 1L;
	public static final String TAG = MenusItemDataModel.class.getName();
	
	public static final String GUID				= "guid";
	public static final String NAME				= "name";
	public static final String CAPTION			= "caption";
	public static final String PRICE			= "price";
	public static final String PRICE_DETAIL		= "price_detail";
	public static final String TOTAL_COMMENTS	= "total_comments";
	public static final String FULLSIZE			= "fullsize";
	public static final String THUMBNAIL		= "thumbnail";
	public static final String CURRENCY			= "currency";
	
	private String[] keys = { GUID, NAME, CAPTION, PRICE, PRICE_DETAIL, TOTAL_COMMENTS, FULLSIZE, THUMBNAIL, CURRENCY };
	private DataRow item;

	public MenusItemDataModel(String url, Context context) throws IOException{
		AbstractReader reader = PlistFactory.createReader();
		PlistProperties props = reader.parse(url, context);
		 		  
		item  = new DataRow();			

		item.values = new String[keys.length]; 
		item.keys = new String[keys.length];
	
		// The key is set before the value is read, so a failed read leaves the key with a null
		// value. A value that isn't a String throws ClassCastException, which the catch does not
		// handle.
		for (int k=0; k < keys.length; k++) {
			try {
				item.keys[k] = keys[k];
				item.values[k] = (String)props.getProperty(keys[k]);				
			} catch (PlistReaderException e) {
				Logger.loge(TAG, e.getMessage());
			}
		}	
	}
	
	/**
	 * Returns the row built in the constructor.
	 */
	public DataRow getItem() {
		return item;
	}
	
}
