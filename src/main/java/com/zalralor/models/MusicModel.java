/*
 * Downloads a binary plist of music tracks over HttpClient, keeps each entry of its tracks array
 * as a DataRow plus an optional header string, then offers lookups over those rows. Album listing
 * and filtering share the localized all-tracks label read in the constructor: getAlbums puts it
 * first and getItemsByAlbum treats it as no filter.
 */
package com.zalralor.models;

import android.content.Context;

import com.actionbarsherlock.R;
import com.zalralor.exceptions.EmptyPlistException;
import com.zalralor.framework.AbstractDataRowModel;
import com.zalralor.helpers.HttpClient;
import com.zalralor.helpers.NSUtils;
import com.zalralor.helpers.Utils;
import com.zalralor.plist.NSArray;
import com.zalralor.plist.NSDictionary;
import com.zalralor.plist.NSObject;
import com.zalralor.plist.NSString;
import com.zalralor.plist.PropertyListParser;

import java.util.ArrayList;
import java.util.List;

public class MusicModel extends AbstractDataRowModel {

    public static final String TAG = MusicModel.class.getName();

    private static final long serialVersionUID = 1L;

    public static final String TRACKS = "tracks";

    // Item Keys
    public static final String TITLE = "title";
    public static final String NAME = "name";
    public static final String GUID = "guid";
    public static final String ALBUM = "album";
    public static final String THUMBNAIL = "thumbnail";
    public static final String FULL_SIZE = "fullsize";
    public static final String AUTOPLAY = "autoplay";
    public static final String STREAMFORMAT = "streamformat";
    public static final String LINK = "link";
    public static final String AMAZON_URL = "amazon_url";
    public static final String SEVEN_DIGITAL_URL = "7digital_url";
    public static final String DESCRIPTION = "description";
    public static final String LIKES = "likes";
    public static final String PLAYS = "plays";
    public static final String ARTIST = "artist";
    public static final String LABEL = "label";
    public static final String LYRICS = "lyrics";
    public static final String DURATION = "duration";
    public static final String HEADER = "header";
    public static final String URL = "url";
    public static final String KEY_HIDDEN = "hidden";
    public static final String KEY_UNLOCK_METHOD = "unlock_method";
    public static final String KEY_UNLOCK_GROUP_ID = "unlock_group_id";
    
    /**
     * Localized label read from resources in the constructor; it is both the first entry of
     * getAlbums and the value getItemsByAlbum takes to mean every track.
     */
    private String ALL_ALBUMS;
    
    /**
     * Stays null unless the root dictionary has a header entry that is a plist string; a header of
     * any other plist type is ignored.
     */
    private String header;

    public MusicModel(String url, Context context) throws EmptyPlistException, Exception {
    	ALL_ALBUMS = context.getString(R.string.all_tracks);
        HttpClient httpClient = HttpClient.getInstance(context);
        byte[] response = httpClient.getBinaryBytes(url);
        NSDictionary rootDict = (NSDictionary) PropertyListParser.parse(response);
        NSObject[] tracks = ((NSArray) rootDict.objectForKey(TRACKS)).getArray();

        for (NSObject track : tracks) {
            NSDictionary dict = (NSDictionary) track;
            this.dataRows.add(NSUtils.parseDict(dict));
        }

        // get header if available
        NSObject nsObj = rootDict.objectForKey(HEADER);
        if (nsObj != null && nsObj instanceof NSString) {
            header = ((NSString) nsObj).toString();
        }

        // Rows are built, so the parsed array and root dictionary are released and a collection is
        // requested.
        NSUtils.nullArray(tracks);
        rootDict.recycle();

        System.gc();
    }

    /** find row by guid */
    public DataRow getData(String guid) {
        DataRow temp = null;

        // Linear scan; returns the first row whose guid equals the argument, or null when none
        // does.
        for (DataRow dr : dataRows) {
            if (dr.getValue(GUID).equals(guid)) {
                temp = dr;
                break;
            }
        }
        return temp;
    }

    /** get all music files set to start automatically */
    public ArrayList<DataRow> getStartUpMusic() {
        ArrayList<DataRow> drv = new ArrayList<DataRow>();

        for (DataRow dr : dataRows) {
            // Only rows whose autoplay value reads as integer 1 are returned, in row order.
            if (dr.getInt(AUTOPLAY) == 1) {
                drv.add(dr);
            }
        }

        return drv;
    }
    
    public ArrayList<String> getAlbums() {
        ArrayList<String> albums = new ArrayList<String>();
        for (DataRow dr : dataRows) {
        	String album = dr.getValue(ALBUM);
        	// Albums keep first-seen order, with duplicates and empty names skipped; the
        	// all-tracks label is added just before the first real album, so a model with no named
        	// albums gives an empty list. Example: albums "A", "", "B", "A" give [all tracks, A,
        	// B].
        	if (!Utils.isEmpty(album) && !albums.contains(album)) {
        		if(!albums.contains(ALL_ALBUMS)) {
        			albums.add(ALL_ALBUMS);
        		}
        		albums.add(album);
        	}
        }

        return albums;
    }

    public List<DataRow> getItemsByAlbum(String album) {
        // Choosing the all-tracks label returns the model's own dataRows list, not a copy, so
        // changing the result changes the model.
        if (album.equals(ALL_ALBUMS)) {
        	return dataRows;
        } else {
        	ArrayList<DataRow> drv = new ArrayList<DataRow>();
            for (DataRow dr : dataRows) {
            	String a = dr.getValue(ALBUM);
            	// Rows with no album never match a named album.
            	if (!Utils.isEmpty(a) && a.equals(album)) {
            		drv.add(dr);
            	}
            }
            return drv;
        }
    }
    
    public String getHeader() {
        return this.header;
    }
}
