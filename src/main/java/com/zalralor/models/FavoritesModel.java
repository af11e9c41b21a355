/*
 * Follows the same load path as the discography model, but over the "favorites" array. It
 * downloads a binary property list, casts its root to a dictionary, converts each entry with
 * NSUtils.parseDict and appends the rows to the inherited dataRows in order.
 */
package com.zalralor.models;

import android.content.Context;

import com.zalralor.framework.AbstractDataRowModel;
import com.zalralor.helpers.HttpClient;
import com.zalralor.helpers.NSUtils;
import com.zalralor.plist.NSArray;
import com.zalralor.plist.NSDictionary;
import com.zalralor.plist.NSObject;
import com.zalralor.plist.PropertyListParser;

public class FavoritesModel extends AbstractDataRowModel {
	
	public static final String TAG = FavoritesModel.class.getName();
	private static final long serialVersionUID = 1L;
	
	/**
	 * Declares plain Exception, so network, parse and cast failures all reach the caller, since
	 * nothing here catches them.
	 */
	public FavoritesModel(String url, Context context) throws Exception {
		HttpClient client = HttpClient.getInstance(context);
		byte [] binaryData = client.getBinaryBytes(url);
		NSDictionary rootDict = (NSDictionary) PropertyListParser.parse(binaryData);
		NSObject[] favorites = ((NSArray) rootDict.objectForKey(FAVORITES)).getArray();
		for (NSObject favorite: favorites) {
			NSDictionary dict = (NSDictionary) favorite;
			dataRows.add(NSUtils.parseDict(dict));
		}
		NSUtils.nullArray(favorites);
		rootDict.recycle();
		System.gc();
	}
	
	/**
	 * Field names expected in each favorite row, read back through DataRow.getValue.
	 */
	public static final String CREATED = "created";
	public static final String ID = "id";
	public static final String TYPE = "type";
	public static final String IMGURL = "imgurl";
	public static final String CONTENT_GUID = "content_guid";
	public static final String BODY = "body";
	public static final String CONTROLLER = "controller";
	
	/** shortcut type **/
	public static final String TYPE_ITEMS = "items";
	public static final String TYPE_MUSIC = "music";
	public static final String TYPE_NEWS = "news";
	public static final String TYPE_PHOTOS = "photos";
	public static final String TYPE_SHOW_PHOTOS = "showphotos";
	public static final String TYPE_VIDEOS = "videos";
	public static final String TYPE_DISC = "albums";
	public static final String TYPE_SHOWS = "shows";
	public static final String TYPE_COMMENTS = "comments";
	public static final String TYPE_FANWALL = "fanwall";

	/**
	 * Root key of the array the constructor reads.
	 */
	public static final String FAVORITES = "favorites";
}
