/*
 * Reads a property list from an input stream, locates the "friends" array by recursive lookup, and
 * builds one DataRow per friend. Every name in keys is set by position, with its value cast to
 * String. getExternalFriendsFiltered then narrows those rows in two passes, first on the appUser
 * flag and then on the following flag.
 */
package com.zalralor.models;

import com.zalralor.exceptions.EmptyPlistException;
import com.zalralor.framework.AbstractDataRowModel;
import com.zalralor.helpers.Logger;
import com.zalralor.helpers.Utils;
import com.zalralor.xml.AbstractReader;
import com.zalralor.xml.PlistFactory;
import com.zalralor.xml.PlistProperties;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class FriendsExternalDataModel extends AbstractDataRowModel {
	
	public static final String TAG = FriendsExternalDataModel.class.getName();
	private static final long serialVersionUID = 1L;
	
	private String [] keys = { TWITTER_ID, NICKNAME, PIC, URL, APP_USER, DEVICE_ID, FOLLOWING, FOLLOWER, FRIEND, BLOCKED };
	
	public static final String TWITTER_ID = "twitter_id";
	public static final String NICKNAME = "nickname";
	public static final String PIC = "pic";
	public static final String URL = "url";
	public static final String APP_USER = "appUser";
	public static final String DEVICE_ID = "device_id";
	public static final String FOLLOWING = "following";
	public static final String FOLLOWER = "follower";
	public static final String FRIEND = "friend";
	public static final String BLOCKED = "blocked";

	public static final String FRIENDS = "friends";

	public FriendsExternalDataModel(InputStream is) throws IOException, EmptyPlistException {
		//load xml vector of properties
		AbstractReader reader = PlistFactory.createReader();
		PlistProperties properties = reader.parse(is);
		Vector<PlistProperties> dicts;
		// Any failure to locate or cast the friends array is reported as EmptyPlistException, the
		// same as an empty array.
		try {
			dicts = (Vector<PlistProperties>) properties.getPropertyRecursive(FRIENDS);
		} catch(Exception e) {
			throw new EmptyPlistException();
		}
		if(dicts.isEmpty()) {
			throw new EmptyPlistException();
		}
		for(int i = 0; i < dicts.size(); i++) {
			DataRow data = new DataRow();
			data.values = new String[keys.length];
			data.keys = new String[keys.length];
			for(int k = 0; k < keys.length; k++) {
				data.keys[k] = keys[k];
				// A read or cast failure is logged and leaves that value null; the key is already
				// set, so the row keeps its full shape.
				try {
					data.values[k] = (String)dicts.get(i).getProperty(keys[k]);
				} catch (Exception e) {
					Logger.loge(TAG, e.getMessage());
				}
			}
			dataRows.add(data);
		}
	}
	
	/**
	 * A flag counts as set only for "true" in any case, and the opposite branch accepts "false" or
	 * an empty value, so text such as "yes" fails both and is never returned. For withApp=true and
	 * isFollowing=false, a row with appUser "TRUE" and following "false" passes, but one with
	 * following "True" does not.
	 */
	public List<DataRow> getExternalFriendsFiltered(boolean withApp, boolean isFollowing) {
		List<DataRow> appSet = new ArrayList<DataRow>();
		for(Iterator<DataRow> iter = dataRows.iterator(); iter.hasNext();) {
			DataRow row = iter.next();
			String appUser = row.getValue(APP_USER);
			if(withApp) {
				if(!Utils.isEmpty(appUser) && appUser.equalsIgnoreCase("true")) {
					appSet.add(row);
				}
			} else {
				if(Utils.isEmpty(appUser) || appUser.equalsIgnoreCase("false")) {
					appSet.add(row);
				}
			}
		}
		// The second pass filters only the rows that survived the appUser pass, keeping their
		// order.
		List<DataRow> resultSet = new ArrayList<DataRow>();
		for(Iterator<DataRow> iter = appSet.iterator(); iter.hasNext();) {
			DataRow row = iter.next();
			String following = row.getValue(FOLLOWING);
			if(isFollowing) {
				if(!Utils.isEmpty(following) && following.equalsIgnoreCase("true")) {
					resultSet.add(row);
				}
			} else {
				if(Utils.isEmpty(following) || following.equalsIgnoreCase("false")) {
					resultSet.add(row);
				}
			}
		}
		return resultSet;
	}
}
