/*
 * Reads a property list through PlistFactory's reader and turns each dictionary under "ustream"
 * into a DataRow with the keys columns. A missing, unreadable or empty list is rejected with
 * EmptyPlistException. getGroups and getGroupedItems split the rows by video_type: the first
 * returns the distinct labels in first-seen order, and the second buckets rows under each label.
 */
package com.zalralor.models;

import android.content.Context;

import com.zalralor.exceptions.EmptyPlistException;
import com.zalralor.framework.AbstractDataRowModel;
import com.zalralor.helpers.Utils;
import com.zalralor.xml.AbstractReader;
import com.zalralor.xml.PlistFactory;
import com.zalralor.xml.PlistProperties;
import com.zalralor.xml.PlistReaderException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

public class UstreamModel extends AbstractDataRowModel
{
	public static final String TAG = UstreamModel.class.getName();
	private static final long serialVersionUID = 1L;

	public static final String VIDEO_TYPE = "video_type";
	public static final String TOTAL_COMMENTS = "total_comments";
	public static final String TYPE = "type";
	public static final String BAND_ID = "band_id";
	public static final String TITLE = "title";
	public static final String USTREAM_ID = "ustream_id";
	public static final String GUID = "guid";
	public static final String THUMBNAIL = "thumbnail";
	public static final String USTREAM = "ustream";
	
	public static final String TYPE_LIVE_STRING = "Live";
	public static final String TYPE_ARCHIVE_STRING = "Archive";
		
	/**
	 * Column order shared by every row this constructor builds.
	 */
	private final String[] keys = new String[] {
		TOTAL_COMMENTS,
		TYPE,
		BAND_ID,
		TITLE,
		USTREAM_ID,
		GUID,
		THUMBNAIL,
		VIDEO_TYPE
	};
	
	@SuppressWarnings("unchecked")
	public UstreamModel(String dataUrl, Context context) throws IOException, EmptyPlistException
	{
		AbstractReader reader = PlistFactory.createReader();
		PlistProperties properties = reader.parse(dataUrl, context);

		Vector<PlistProperties> dicts;
		try
		{
			// Any failure of the lookup or the cast is turned into EmptyPlistException, so a
			// missing "ustream" entry is reported the same way as an empty one.
			dicts = (Vector<PlistProperties>)properties.getProperty(USTREAM);
		}
		catch(Exception e)
		{
			throw new EmptyPlistException();
		}
		
		// An empty list also throws, so a constructed model always holds at least one row.
		if(dicts.isEmpty())
		{
			throw new EmptyPlistException();
		}
		
		for(int i = 0; i < dicts.size(); i++)
		{
			DataRow data = new DataRow();
			
			data.values = new String[keys.length];
			data.keys = new String[keys.length];

			for(int k = 0; k < keys.length; k++)
			{
				try
				{
					// The key slot is set only after its value is read. A lookup that throws
					// PlistReaderException leaves both slots null. A value that is not a String
					// throws ClassCastException, which is not caught.
					data.values[k] = (String)dicts.get(i).getProperty(keys[k]);
					data.keys[k] = keys[k];
				}
				catch(PlistReaderException e)
				{					
				}
			}
			
			dataRows.add(data);
		}
	}
	
	/**
	 * Skips empty labels and keeps first-seen order. Rows typed Live, Archive, Live give [Live,
	 * Archive].
	 */
	public ArrayList<String> getGroups()
	{
		ArrayList<String> result = new ArrayList<String>();
		
		for(DataRow item: dataRows)
		{
			String value = item.getValue(VIDEO_TYPE);
			if(Utils.isEmpty(value))
			{
				continue;
			}
			
			if(!result.contains(value))
			{
				result.add(item.getValue(VIDEO_TYPE));
			}
		}
		
		return result;
	}
	
	public Hashtable<String, List<DataRow>> getGroupedItems(List<String> groups)
	{
		Hashtable<String, List<DataRow>> result = new Hashtable<String, List<DataRow>>();
		
		for(String group: groups)
		{
			List<DataRow> data = new ArrayList<DataRow>();
			for(DataRow item: dataRows)
			{
				try
				{
					// A row whose video_type read throws is skipped instead of stopping the
					// grouping. This includes a null value, because calling equals on it throws.
					if(item.getValue(VIDEO_TYPE).equals(group))
					{
						data.add(item);
					}
				}
				catch(Exception e)
				{
					continue;
				}
			}
			// Each label gets an entry even if no row matched; as with any Hashtable, a null label
			// is rejected.
			result.put(group, data);
		}
		
		return result;
	}	
}
