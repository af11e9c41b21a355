/*
 * Downloads a binary property list through HttpClient, turns each dictionary in its playlists
 * array into a DataRow on the inherited dataRows list, and offers two views of those rows.
 * getPlaylist filters the rows by playlist id, and getPlaylistGroups keeps the first row seen for
 * each distinct id. Both only read dataRows, so they reflect whatever the constructor loaded.
 */
package com.zalralor.models;

import android.content.Context;

import com.zalralor.exceptions.EmptyPlistException;
import com.zalralor.framework.AbstractDataRowModel;
import com.zalralor.helpers.HttpClient;
import com.zalralor.helpers.Logger;
import com.zalralor.helpers.NSUtils;
import com.zalralor.plist.NSArray;
import com.zalralor.plist.NSDictionary;
import com.zalralor.plist.NSObject;
import com.zalralor.plist.PropertyListParser;

import java.util.ArrayList;
import java.util.Hashtable;

public class PlaylistModel extends AbstractDataRowModel {
	private static final long serialVersionUID = 1L;
	public static final String TAG = PlaylistModel.class.getName();
	
	public static final String TITLE             = "title";
	public static final String GUID              = "guid";
	public static final String DESCRIPTION       = "description";
	public static final String THUMBNAIL         = "thumbnail";
	public static final String URL               = "url";
	public static final String TYPE              = "type";
	public static final String YOUTUBE_ID        = "youtube_id";
	public static final String PLAYLIST_ID       = "playlist_id";
	public static final String PLAYLIST_TITLE    = "playlist_title";
	public static final String TOTAL_COMMENTS    = "total_comments";
	
	public static final String PLAYLISTS   = "playlists";

    public PlaylistModel(String file, Context context) throws EmptyPlistException, Exception {
        HttpClient client = HttpClient.getInstance(context);
        byte[] binaryData = client.getBinaryBytes(file);
        // The root must be a dictionary, and playlists must be an array of dictionaries; any other
        // shape makes a cast fail or getArray throw, and the constructor passes the exception on.
        NSDictionary rootDict = (NSDictionary) PropertyListParser.parse(binaryData);
        NSObject[] items = ((NSArray) rootDict.objectForKey(PLAYLISTS)).getArray();

        for (NSObject item : items) {
            NSDictionary dict = (NSDictionary) item;
            DataRow dataRow = NSUtils.parseDict(dict);
            dataRows.add(dataRow);
        }

        NSUtils.nullArray(items);
        rootDict.recycle();
        // System.gc only requests a collection, and the JVM is free to ignore it.
        System.gc();
    }

	/**
	 * Filter this data by playlist id, which should be equivalent to
	 * all the parts of a video of one set
	 */
	public ArrayList<DataRow> getPlaylist(String id) {
		ArrayList<DataRow> rows = new ArrayList<DataRow>();
		
		for(DataRow row : dataRows) {
			try {
				// The comparison is an exact, case-sensitive string match; any exception while
				// reading or comparing a row's value is logged, and that row is left out rather
				// than stopping the scan.
				if(row.getValue(PLAYLIST_ID).equals(id)) {
					rows.add(row);
				}
			} catch (Exception e) {
				Logger.loge(TAG, e.getMessage());
			}
		}//for
		
		return rows;
	}
	
	
	public ArrayList<DataRow> getPlaylistGroups() {
		ArrayList<DataRow> groups = new ArrayList<DataRow>();
		// allGroups only serves as a seen-set keyed by playlist id, while groups keeps the row
		// order. For ids A, B, A, C the result holds the first, second and fourth rows.
		Hashtable<String, DataRow> allGroups = new Hashtable<String, DataRow>();


		for(DataRow dataRow : dataRows) {
			String key = dataRow.getValue(PLAYLIST_ID);
			// Rows with a null playlist id are skipped, since a Hashtable rejects null keys.
			if(key != null) {
				if(!allGroups.containsKey(key)) {
					allGroups.put(key, dataRow);
					groups.add(dataRow);
				}
			}
		}

		return groups;
	}
}
