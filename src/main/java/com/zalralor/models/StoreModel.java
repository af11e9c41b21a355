/*
 * Parses the plist at the given path with the reader from PlistFactory and keeps the single link
 * value, which getLink returns.
 */
package com.zalralor.models;

import android.content.Context;

import com.zalralor.xml.AbstractReader;
import com.zalralor.xml.PlistFactory;
import com.zalralor.xml.PlistProperties;
import com.zalralor.xml.PlistReaderException;

import java.io.IOException;
import java.io.Serializable;

public class StoreModel implements Serializable {
	private static final long serialVersionUID = 1L;
	public static final String TAG = StoreModel.class.getName();

	public static final String LINK = "link";
	
	private String storeLink;
	
	public StoreModel(String file, Context context) throws PlistReaderException, IOException {
		AbstractReader reader = PlistFactory.createReader();
		PlistProperties props = reader.parse(file, context);
		// This uses getProperty, not getPropertyRecursive, and the cast needs a string or null.
		this.storeLink = (String) props.getProperty(LINK);
	}
	
	public String getLink(){
		return storeLink;
	}
	

	
}
