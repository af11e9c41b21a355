/*
 * Downloads a binary property list from a URL, turns each dictionary under the videos key into a
 * DataRow kept in the inherited dataRows list, and returns those rows either in feed order or by
 * play count, highest first. Lookup by GUID scans the same list. Popular ordering wraps each row
 * in a comparable holder keyed on its plays value.
 */
package com.zalralor.models;

import android.content.Context;

import com.actionbarsherlock.R;
import com.zalralor.framework.AbstractDataRowModel;
import com.zalralor.helpers.HttpClient;
import com.zalralor.helpers.Keys;
import com.zalralor.helpers.NSUtils;
import com.zalralor.plist.NSArray;
import com.zalralor.plist.NSDictionary;
import com.zalralor.plist.NSObject;
import com.zalralor.plist.PropertyListParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class VideosModel extends AbstractDataRowModel {

	private static final long serialVersionUID = 1L;

	public static final String TAG = VideosModel.class.getName();

	/**
	 * These are resource ids, not key strings; the constructor passes K_VIDEOS through Keys.get
	 * before using it as a dictionary key.
	 */
	public static final int K_DESCRIPTION = R.string.K_DESCRIPTION;
	public static final int K_BUY_URL = R.string.K_BUY_URL;
	public static final int K_UNLOCK_METHOD = R.string.K_UNLOCK_METHOD;
	public static final int K_FULL_SIZE = R.string.K_FULL_SIZE;
	public static final int K_HIDDEN = R.string.K_HIDDEN;
	public static final int K_TITLE = R.string.K_TITLE;
	public static final int K_GUID = R.string.K_GUID;
	public static final int K_BC_VIDEO_ID = R.string.K_BC_VIDEO_ID;
	public static final int K_BC_TOKEN = R.string.K_BC_TOKEN;
	public static final int K_TOTAL_COMMENTS = R.string.K_TOTAL_COMMENTS;
	public static final int K_THUMBNAIL = R.string.K_THUMBNAIL;
	public static final int K_URL = R.string.K_URL;
	public static final int K_ID = R.string.K_ID;
	public static final int K_UNLOCK_GROUP_ID = R.string.K_UNLOCK_GROUP_ID;
	public static final int K_VIDEOS = R.string.K_VIDEOS;
	public static final int K_PLAYS = R.string.K_PLAYS;
	public static final int K_LIKES = R.string.K_LIKES;
	
	public static final int SORT_RECENT = 1;
	public static final int SORT_POPULAR = 2;

	/**
	 * Any failure while downloading or parsing, or in the casts, is thrown to the caller. The root
	 * must be a dictionary, and the videos entry must be an array of dictionaries.
	 */
	public VideosModel(String url, Context context) throws Exception {
		HttpClient client = HttpClient.getInstance(context);
		byte[] binaryData = client.getBinaryBytes(url);
		NSDictionary rootDict = (NSDictionary) PropertyListParser.parse(binaryData);
		NSArray videoArray = (NSArray) rootDict.objectForKey(Keys.get(K_VIDEOS));
		NSObject[] videos = videoArray.getArray();
		for (NSObject video : videos) {
			NSDictionary dict = (NSDictionary) video;
			DataRow dRow = NSUtils.parseDict(dict);
			dataRows.add(dRow);
		}
		// This release step runs only after every row has been built from the parsed objects.
		NSUtils.nullArray(videos);
		rootDict.recycle();
		System.gc();
	}

	public List<DataRow> getVideos(int sort) {
		return sortVideos(sort);
	}
	
	public DataRow getVideo(String matchingGuid){
		DataRow ret = null;
		for(DataRow row : dataRows){
			// Returns the first row whose guid matches, or null when none does.
			if(row.getValue(K_GUID).equals(matchingGuid)){
				ret = row;
				break;
			}
		}
		return ret;
	}
	
	private List<DataRow> sortVideos(int sort){
		List<DataRow> ret;
		if(sort == SORT_RECENT){
			// Recent order hands back the live dataRows list in feed order. Popular order builds a
			// new list.
			ret = dataRows;
		}else{
			DataObjectSorter sorter = new DataObjectSorter();
			for(DataRow row : dataRows){
				sorter.addDataObject(new DataObject(row));
			}
			ret = sorter.getDataSortedByPlaysDesc();
		}
		return ret;
	}


	private class DataObjectSorter {
		private ArrayList<DataObject> objects = new ArrayList<DataObject>();

		public DataObjectSorter(){

		}

		public void addDataObject(DataObject object){
			objects.add(object);
		}

		public ArrayList<DataRow> getDataSortedByPlaysDesc(){			
			ArrayList<DataRow> ret = new ArrayList<DataRow>();

			Collections.sort(objects);
			for(DataObject obj : objects){
				ret.add(obj.getData());
			}
			// An ascending sort followed by a reverse gives descending plays. The sort is stable,
			// so ties end up reversed: A5, B9, C5 sort to A, C, B and then reverse to B, C, A.
			Collections.reverse(ret);

			return ret;
		}
	}

	private class DataObject implements Comparable<DataObject> {
		private DataRow table = new DataRow();

		public DataObject(DataRow table){
			this.table = table;
		}

		public int getPlays(){
			int ret = 0;
			try{
				// A missing or non-numeric plays value counts as 0, so that row sinks to the end
				// of popular order.
				ret = Integer.parseInt(table.getValue(K_PLAYS));
			}catch(Exception e){
				
			}
			return ret;
		}



		public DataRow getData() {
			return table;
		}

		@Override
		public int compareTo(DataObject another) {
			int thisPlays = getPlays();
			int otherPlays = another.getPlays();
			if(thisPlays == otherPlays){
				return 0;
			}else{
				// The sign of the difference orders the rows; for example, 3 against 10 gives -7.
				return thisPlays - otherPlays;
			}
		}
	}

}
