/*
 * Parses a binary plist given as bytes and turns every dictionary in its apps array into a DataRow
 * via NSUtils.parseDict, appended to the inherited dataRows.
 */
package com.zalralor.models;

import com.zalralor.framework.AbstractDataRowModel;
import com.zalralor.helpers.NSUtils;
import com.zalralor.plist.NSArray;
import com.zalralor.plist.NSDictionary;
import com.zalralor.plist.NSObject;
import com.zalralor.plist.PropertyListParser;

public class MoroConnectModel extends AbstractDataRowModel {

    public static final String TAG = MoroConnectModel.class.getName();

    public static final long serialVersionUID = 1L;

    public static final int LOCKED_PHOTO_ALPHA = 235;

    public static final String APPS = "apps";
    public static final String ID = "id";
    public static final String NAME = "name";
    public static final String TIER = "tier";
    public static final String ICON_IMG = "icon_img";
    public static final String GLOSS_EFFECT = "gloss_effect";
    public static final String LOADER_IMG = "loader_img";

    public MoroConnectModel(byte[] binaryBytes) throws Exception {
        // The root must be a dictionary and apps an array of dictionaries; otherwise a
        // ClassCastException leaves the constructor.
        NSDictionary rootDict = (NSDictionary) PropertyListParser.parse(binaryBytes);
        NSObject[] list = ((NSArray) rootDict.objectForKey(APPS)).getArray();
        for (NSObject obj : list) {
            NSDictionary dict = (NSDictionary) obj;
            this.dataRows.add(NSUtils.parseDict(dict));
        }
        // Once rows are built, the parsed array and root dictionary are released and a garbage
        // collection is requested.
        NSUtils.nullArray(list);
        rootDict.recycle();
        System.gc();
    }
}
