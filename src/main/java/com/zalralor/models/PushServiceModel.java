/*
 * Parses the plist at the given url with the reader from PlistFactory and keeps two string values,
 * the time under now and the message, which the getters return unchanged.
 */
package com.zalralor.models;

import android.content.Context;

import com.zalralor.xml.AbstractReader;
import com.zalralor.xml.PlistFactory;
import com.zalralor.xml.PlistProperties;
import com.zalralor.xml.PlistReaderException;

import java.io.IOException;

/**
 * Wrapper for the push notification service; reads the
 * timestamp and message of the last push.
 */
public class PushServiceModel {
	public static final String TAG = PushServiceModel.class.getName();

	public static final String NOW = "now";
	public static final String MESSAGSE = "message";
	
	private String timestamp, message;

	public PushServiceModel(String url, Context context) throws PlistReaderException, IOException {
		AbstractReader reader = PlistFactory.createReader();
		PlistProperties props = reader.parse(url, context);
		
		// The casts need both values to be strings or null; any other type throws
		// ClassCastException and the constructor fails.
		timestamp	= (String) props.getPropertyRecursive(NOW);
		message		= (String) props.getPropertyRecursive(MESSAGSE);
	}
	
	public String getTimestamp() {
		return timestamp;
	}
	
	public String getMessage(){
		return message;
	}
}
