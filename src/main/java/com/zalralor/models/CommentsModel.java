package com.zalralor.models;

import android.content.Context;

import com.zalralor.exceptions.EmptyPlistException;
import com.zalralor.framework.AbstractDataRowModel;
import com.zalralor.helpers.HttpClient;
import com.zalralor.helpers.NSUtils;
import com.zalralor.plist.NSArray;
import com.zalralor.plist.NSDictionary;
import com.zalralor.plist.NSObject;
import com.zalralor.plist.NSString;
import com.zalralor.plist.PropertyListParser;

/**
 * Parse the feed for a list of app comments submitted by users.  The response
 * can include a parent comment and an array of subsequent comments to that parent,
 * or just an array of master-level comments without a parent.
 * 
 * <pre>
 * 'comment'  => the optional parent comment dictionary
 * 'comments' => array of comment dictionaries
 * 'total'    => the total number of comments
 * </pre>
 * 
 * Data keys provided as constant fields.
 * 
 */
public class CommentsModel extends AbstractDataRowModel {
	
	/**
	 * Keeps the optional parent comment apart from the child comments in dataRows, plus the
	 * reported total.
	 */
	public static final String TAG = CommentsModel.class.getName();
	private static final long serialVersionUID = 1L;
	
	public static final String TOTAL          = "total";
	public static final String COMMENT        = "comment";
	public static final String COMMENTS       = "comments";
	public static final String REPLIES        = "replies";
	
	public static final String ID             = "id";
	public static final String GUID           = "guid";
	public static final String DEVICE_ID      = "device_id";
	public static final String ITEM_ID        = "item_id";
	public static final String TYPE_ID        = "type_id";
	public static final String BODY           = "body";
	public static final String USER_ID        = "user_id";
	public static final String NICKNAME       = "nickname";
	public static final String LAT            = "lat";
	public static final String LON            = "lon";
	public static final String PARENT_ID      = "parent_id";
	public static final String TIMEAGO        = "timeago";
	public static final String CREATED        = "created";
	public static final String PROFILE_IMAGE  = "profile_image";
	public static final String THUMBNAIL      = "thumbnail";
	public static final String FULLSIZE       = "fullsize";
	public static final String APP_ID         = "app_id";
	public static final String IMGPATH        = "imgpath";
	
	private DataRow dataRow;
	private int total;
	

	public CommentsModel(String url, Context ctx) throws EmptyPlistException, Exception {
		HttpClient client = HttpClient.getInstance(ctx);
		byte[] buh = client.getBinaryBytes(url);
		NSDictionary rootDict = (NSDictionary)PropertyListParser.parse(buh);
		
		// get the parent comment
		NSDictionary parentComment = (NSDictionary)rootDict.objectForKey(COMMENT);
		// get the child comments
		NSArray arrayRoot = (NSArray)rootDict.objectForKey(COMMENTS);
		// Unlike the parent comment, the "comments" array is required; if absent, getArray throws
		// on null.
		NSObject[] vector = arrayRoot.getArray();
		
		// keep the parent comment, if there is one
		if (parentComment != null) {
			dataRow = NSUtils.parseDict(parentComment);
		}
		
		for (NSObject obj : vector) {
			NSDictionary dict = (NSDictionary)obj;
			// This local shadows the parentComment field dataRow; only the loop rows go into
			// dataRows.
			DataRow dataRow = NSUtils.parseDict(dict);
			dataRows.add(dataRow);
		}
		
		NSUtils.nullArray(vector);

		NSString totComments = (NSString) rootDict.objectForKey(TOTAL);
		// A missing or non-numeric total throws and the whole model fails, even after comments
		// were parsed.
		total = Integer.parseInt(totComments.toString());

		rootDict.recycle();
		System.gc();
	}

	/**
	 * Get the index of the comment with a matching guid.
	 * 
	 * @param key the guid of the comment
	 * @return the Integer index or null
	 */
	public Integer getItemIndex(String key) {
		// Zero-based position within dataRows; the parent comment is not counted.
		Integer index = 0;
		for (DataRow row : dataRows) {
			// A row without a guid makes getValue's result the receiver here; a null return would
			// throw.
			if (row.getValue(GUID).equals(key)) {
				return index;
			}
			index++;
		}
		return null;
	}
	

	/**
	 * Get the parent comment for this tree.  This is null
	 * if no parent comment was specified.
	 * 
	 * @return the parent <DataRow> model
	 */
	public DataRow getParentComment() {
		return dataRow;
	}
	
	public int getTotal() {
		return total;
	}
	
}
