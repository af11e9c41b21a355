/*
 * Parses a property list from a URL through the PlistFactory reader, finds the "friends" array by
 * recursive lookup, and turns each dictionary into a DataRow. The names in keys and their String
 * values go into matching slots. Rows are appended to the inherited dataRows in source order, and
 * an empty array raises EmptyPlistException.
 */
package com.zalralor.models;

import android.content.Context;

import com.zalralor.exceptions.EmptyPlistException;
import com.zalralor.framework.AbstractDataRowModel;
import com.zalralor.helpers.Logger;
import com.zalralor.xml.AbstractReader;
import com.zalralor.xml.PlistFactory;
import com.zalralor.xml.PlistProperties;
import com.zalralor.xml.PlistReaderException;

import java.io.IOException;
import java.util.Vector;

public class FriendsModel extends AbstractDataRowModel {
	
	public static final String TAG = FriendsModel.class.getName();
	private static final long serialVersionUID = 1L;
	
	/**
	 * Only these fields are copied; ACCOUNT_NAME and ACCOUNT_ICON are not read here.
	 */
	private String [] keys = { DEVICE_ID, NICKNAME, NAME, TWITTER_ID, FACEBOOK_ID, FOURSQUARE_ID, GOWALLA_ID, PROFILE_IMAGE, FOLLOWING_SINCE };
	
	public static final String DEVICE_ID = "device_id";
	public static final String NICKNAME = "nickname";
	public static final String NAME = "name";
	public static final String TWITTER_ID = "twitter_id";
	public static final String FACEBOOK_ID = "facebook_id";
	public static final String FOURSQUARE_ID = "foursquare_id";
	public static final String GOWALLA_ID = "gowalla_id";
	public static final String PROFILE_IMAGE = "profile_image";
	public static final String FOLLOWING_SINCE = "since";
	
	public static final String ACCOUNT_NAME = "account_name";
	public static final String ACCOUNT_ICON = "account_icon";
	
	public static final String FRIENDS = "friends";

	public FriendsModel(String url, Context context) throws PlistReaderException, IOException, EmptyPlistException {
		//load xml vector of properties
		AbstractReader reader = PlistFactory.createReader();
		PlistProperties properties = reader.parse(url, context);
		Vector<PlistProperties> dicts = (Vector<PlistProperties>) properties.getPropertyRecursive(FRIENDS);
		if(dicts.isEmpty()) {
			throw new EmptyPlistException();
		}
		for(int i = 0; i < dicts.size(); i++) {
			DataRow data = new DataRow();
			data.values = new String[keys.length];
			data.keys = new String[keys.length];
			for(int k = 0; k < keys.length; k++) {
				// The key is assigned before the read, so a logged failure leaves the key in place
				// with a null value, which getValue reports as an empty string.
				try {
					data.keys[k] = keys[k];
					data.values[k] = (String)dicts.get(i).getProperty(keys[k]);
				} catch (Exception e) {
					Logger.loge(TAG, e.getMessage());
				}
			}
			dataRows.add(data);
		}
	}
}
