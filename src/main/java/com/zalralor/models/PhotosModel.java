/*
 * Downloads a binary plist of photos over HttpClient, converts each dictionary in its photos array
 * into a DataRow through NSUtils.parseDict, and lets callers find a row's position by guid.
 */
package com.zalralor.models;

import android.content.Context;

import com.zalralor.framework.AbstractDataRowModel;
import com.zalralor.helpers.HttpClient;
import com.zalralor.helpers.NSUtils;
import com.zalralor.helpers.Utils;
import com.zalralor.plist.NSArray;
import com.zalralor.plist.NSDictionary;
import com.zalralor.plist.NSObject;
import com.zalralor.plist.PropertyListParser;

public class PhotosModel extends AbstractDataRowModel {

    public static final String TAG = PhotosModel.class.getName();

    private static final long serialVersionUID = 1L;

    public static final String PHOTOS = "photos";

    // Item Keys
    public static final String GUID = "guid";
    public static final String FULLSIZE = "fullsize";
    public static final String CAPTION = "caption";
    public static final String THUMBNAIL = "thumbnail";
    public static final String COMMENTS = "comments";
    public static final String KEY_HIDDEN = "hidden";
    public static final String KEY_UNLOCK_METHOD = "unlock_method";
    public static final String KEY_UNLOCK_GROUP_ID = "unlock_group_id";

    public PhotosModel(String url, Context context) throws Exception {
        HttpClient httpClient = HttpClient.getInstance(context);
        byte[] response = httpClient.getBinaryBytes(url);

        NSDictionary rootDict = (NSDictionary) PropertyListParser
                .parse(response);
        NSObject[] photos = ((NSArray) rootDict.objectForKey(PHOTOS))
                .getArray();

        for (NSObject photo : photos) {
            NSDictionary dict = (NSDictionary) photo;
            this.dataRows.add(NSUtils.parseDict(dict));
        }

        NSUtils.nullArray(photos);
        // Rows are built, so the parsed array and root dictionary are released and a collection is
        // requested.
        rootDict.recycle();

        System.gc();
    }

    /** find row index by guid */
    public Integer getItemIndex(String guid) {
        // Null means either an empty guid or no matching row; otherwise it is the zero-based index
        // of the first match, so a match on the third row gives 2.
        Integer postition = null;

        if (!Utils.isEmpty(guid)) {
            Integer i = 0;

            for (DataRow dr : this.dataRows) {
                // The counter advances only on a miss, so at a match it equals the number of rows
                // before it.
                if (dr.getValue(GUID).equals(guid)) {
                    postition = i;
                    break;
                } else {
                    i++;
                }
            }
        }

        return postition;
    }
}
