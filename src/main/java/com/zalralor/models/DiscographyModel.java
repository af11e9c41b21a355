/*
 * Downloads a binary property list from a URL, takes the array under "albums" at its root, and
 * turns each dictionary in it into a DataRow via NSUtils.parseDict. The rows are appended in
 * source order to the inherited dataRows list, and lookups then search those rows by their guid
 * value. The root must be a dictionary and every album entry a dictionary, or the casts throw out
 * of the constructor.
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

public class DiscographyModel extends AbstractDataRowModel {
	
	public static final String TAG = DiscographyModel.class.getName();
	private static final long serialVersionUID = 1L;
	
	public static final String KEY_ALBUMS = "albums";
	public static final String KEY_ID = "id";
	public static final String KEY_BAND_ID = "band_id";
	public static final String KEY_RECORD_LABEL = "record_label";
	public static final String KEY_RELEASE_YEAR = "release_year";
	public static final String KEY_CREATED = "created";
	public static final String KEY_DESCRIPTION = "description";
	public static final String KEY_GUID = "guid";
	public static final String KEY_TITLE = "title";
	public static final String KEY_URL = "url";
	public static final String KEY_URL_LINKSARE = "url_linkshare";
	public static final String KEY_CFIMAGE = "cfimage";
	public static final String KEY_FULLSIZE = "fullsize";
	public static final String KEY_HEIGHT = "height";
	public static final String KEY_WIDTH = "width";
	public static final String KEY_THUMBNAIL = "thumbnail";
	public static final String KEY_THUMBNAIL_IMG = "thumbnail_img";
	public static final String KEY_SEVEN_DIGITAL_URL = "7digital_url";
	
	public DiscographyModel(String url, Context context) throws EmptyPlistException, Exception {
		HttpClient client = HttpClient.getInstance(context);
		byte [] binaryData = client.getBinaryBytes(url);
		NSDictionary rootDict = (NSDictionary) PropertyListParser.parse(binaryData);
		NSObject[] albums = ((NSArray) rootDict.objectForKey(KEY_ALBUMS)).getArray();
		for (NSObject album: albums) {
			NSDictionary dict = (NSDictionary) album;
			dataRows.add(NSUtils.parseDict(dict));
		}
		// Runs only after the loop has finished reading every album, since the array and the root
		// are handed to nullArray and recycle here, before a collection is requested.
		NSUtils.nullArray(albums);
		rootDict.recycle();
		System.gc();
	}
	
	/**
	 * Linear search that returns the first row whose guid equals id, or null when none does.
	 */
	public DataRow getItem(String id) {
		for (DataRow item: dataRows) {
			if (item.getValue(KEY_GUID).equals(id)) {
				return item;
			}
		}
		return null;
	}
}
