/*
 * Parses a property list from a URL, takes its "coordinates" dictionary and copies the lat and lon
 * strings into a single two-slot DataRow returned by getItem.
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

public class GeoLocationsModel implements Serializable {
	
	public static final String TAG = GeoLocationsModel.class.getName();
	private static final long serialVersionUID = 1L;
	
	private String[] KEYS = { LAT, LON };
	private DataRow data;
	
	public static final String COORDINATES = "coordinates";
	public static final String LAT = "lat";
	public static final String LON = "lon";
	
	public GeoLocationsModel(String url, Context context) throws PlistReaderException, IOException {
		data = new DataRow();
		//load xml vector of properties
		AbstractReader reader = PlistFactory.createReader();
		PlistProperties props = reader.parse(url, context);
		PlistProperties dict = (PlistProperties) props.getProperty(COORDINATES);
		data.values = new String[KEYS.length];
		data.keys = new String[KEYS.length];
		for(int m = 0; m < KEYS.length; m++) {
			try {
				// Key and value are set together only when present, so a missing lon leaves slot 1
				// null in both arrays. getIndex skips null keys, so getValue("lon") then returns
				// an empty string.
				if(dict.getProperty(KEYS[m]) != null) {
					data.values[m] = (String)dict.getProperty(KEYS[m]);
					data.keys[m] = KEYS[m];
				}
			} catch (PlistReaderException e) {
				Logger.loge(TAG, e.getMessage());
			}
		}
	}
	
	public DataRow getItem() {
		return data;
	}

}
