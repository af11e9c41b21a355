/*
 * Downloads a binary property list from a URL and turns each dictionary in its "shows" array into
 * a DataRow appended to the inherited dataRows. The constructor fills dataRows once, and the other
 * methods only read it: lookup by guid or by any key, splitting on the "past" flag, and grouping
 * by "longdate". getGroups and getToursGroupedByDate work as a pair. The first collects the
 * distinct longdate labels in first-seen order, and the second buckets rows under each of those
 * labels.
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

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Model to hold Tours data
 *
 */
public class TourModel extends AbstractDataRowModel
{
	public static final String TAG = TourModel.class.getName();
	private static final long serialVersionUID = 1L;

	public static final String SHOWS = "shows";
	public static final String GUID = "guid";
	public static final String ID = "id";
	public static final String VENUE = "venue";
	public static final String SHOWTIME = "showtime";
	public static final String END = "end";
	public static final String CITY = "city";
	public static final String STATE = "state";
	public static final String ADDRESS = "address";
	public static final String LAT = "lat";
	public static final String LON = "lon";
	public static final String LINK = "link";
	public static final String TIMESTAMP = "timestamp";
	public static final String PAST = "past";
	public static final String WHEN = "when";
	public static final String LONGDATE = "longdate";
	public static final String FLYER_IMAGE = "flyer_image";
	public static final String FULLSIZE = "fullsize";
	public static final String GOING = "going";
	public static final String BODY = "body";
	public static final String GU_NICKNAME = "nickname";
	public static final String GU_PROFILE_IMAGE = "profile_image";
	/**
	 * GU_ID and ID hold the same key string, so both read the same "id" column of a row.
	 */
	public static final String GU_ID = "id";
	
	/**
	 * Codes accepted by getPastOrUpcomingTours to choose which side of the "past" flag to return.
	 */
	public static final int TOUR_TYPE_PAST = 0;
	public static final int TOUR_TYPE_UPCOMING = 1;

	public TourModel(String dataUrl, Context context) throws Exception
	{
		HttpClient http = HttpClient.getInstance(context);
		byte[] data = http.getBinaryBytes(dataUrl);
		
		// The casts require a dictionary root whose "shows" entry is an array of dictionaries. Any
		// other shape makes the constructor throw ClassCastException, and no rows are kept.
		NSDictionary root = (NSDictionary)PropertyListParser.parse(data);
	    NSArray shows = (NSArray)root.objectForKey(SHOWS);
	    NSObject[] showItems = shows.getArray();
	    for(NSObject showsItem: showItems)
	    {
	    	NSDictionary item = (NSDictionary)showsItem;
	    	
	    	// Rows are appended in array order, so dataRows keeps the server's ordering of shows.
	    	dataRows.add(NSUtils.parseDict(item));
	    }
	    
	    NSUtils.nullArray(showItems);
	    root.recycle();
		// The parsed structures are not used after conversion. System.gc() only asks the VM to
		// collect; it does not force a collection.
		System.gc();
	}

	/**
	 * Scans dataRows in order and returns the first row whose stored guid equals the argument, or
	 * null when none matches.
	 */
	public DataRow getTour(String guid)
	{
		DataRow result = null;
		
		for(DataRow row: dataRows)
		{
			if(row.getValue(GUID).equals(guid))
			{
				result = row;
				break;
			}
		}
		
		return result;
	}
	
	/**
	 * Groups upcoming or past tours by longdate
	 * @param data - can be dataRows or List of results
	 * @param longdateGroups - list of grouping values/titles
	 * @return
	 */
	public Hashtable<String, List<DataRow>> getToursGroupedByDate(List<DataRow> data, List<String> longdateGroups)
	{
		//Will keep (longdateGroup, List<tour dates for this month>)
		Hashtable<String, List<DataRow>> result = new Hashtable<String, List<DataRow>>();
		
		// Every label in longdateGroups gets an entry, even one with no matching rows. A repeated
		// label replaces the earlier entry with an equal list, and a null label is rejected by
		// Hashtable. For example, rows with longdate May, June, May and groups [May, June] give
		// {May: [row1, row3], June: [row2]}. Hashtable keeps no order, so callers should iterate
		// longdateGroups to show the groups in order.
		for(String longdate: longdateGroups)
		{
			List<DataRow> groupedMonths = new ArrayList<DataRow>();
			for(DataRow row: data)
			{
				if(row.getValue(LONGDATE).equals(longdate))
				{
					groupedMonths.add(row);
				}
			}			
			result.put(longdate, groupedMonths);
		}
		return result;
	}
	
	/**
	 * Returns the distinct non-empty longdate values in first-seen order. Rows with May, May, June
	 * give [May, June], which is the input getToursGroupedByDate expects.
	 */
	public List<String> getGroups(List<DataRow> data)
	{
		List<String> result = new ArrayList<String>();
		
		for(DataRow row: data)
		{
			String value = row.getValue(LONGDATE);
			if(!result.contains(value) && !Utils.isEmpty(value))
			{
				result.add(value);
			}
		}
		
		return result;
	}
	
	/**
	 * criteria is a column key such as CITY or VENUE. The method returns every row whose value for
	 * that key equals value, in dataRows order.
	 */
	public List<DataRow> getToursByCriteria(String criteria, String value)
	{
		List<DataRow> result = new ArrayList<DataRow>();
		for(DataRow row: dataRows)
		{
			if(row.getValue(criteria).equals(value))
			{
				result.add(row);
			}
		}

		return result;
	}
	
	/**
	 * Returns upcoming or past tours.
	 * returns upcoming - TOUR_TYPE_UPCOMING
	 * returns past - TOUR_TYPE_PAST
	 * @param type
	 * @return
	 */
	public List<DataRow> getPastOrUpcomingTours(int type)
	{
		List<DataRow> result = new ArrayList<DataRow>();

		// A type that is neither TOUR_TYPE_PAST nor TOUR_TYPE_UPCOMING matches no case, and the
		// method returns an empty list.
		switch(type)
		{
			case TOUR_TYPE_PAST:
				for(DataRow row: dataRows)
				{
					String value = row.getValue(TourModel.PAST);
					if(Utils.isTrue(value))
					{
						result.add(row);
					}
				}				
				break;

			case TOUR_TYPE_UPCOMING:
				for(DataRow row: dataRows)
				{
					String value = row.getValue(TourModel.PAST);
					// Upcoming is the exact complement of past: every row whose flag Utils.isTrue
					// rejects. The two results therefore split dataRows between them.
					if(!Utils.isTrue(value))
					{
						result.add(row);
					}
				}				
				break;
		}
		
		return result;
	}

	/**
	 * Checks if tours list has past shows
	 * @return
	 */
	public boolean hasPastShows()
	{
		// Stops at the first past row. An empty model returns false here and also from
		// hasFutureShows.
		for(DataRow row : dataRows)
		{
			if (Utils.isTrue(row.getValue(PAST)))
				return true;
		}
		return false;
	}
	
	/**
	 * Checks if tours list has upcoming shows
	 * @return
	 */
	public boolean hasFutureShows()
	{
		for(DataRow row : dataRows)
		{
			String value = row.getValue(PAST);
			// Uses the same negated test as the upcoming branch, so it returns true exactly when
			// getPastOrUpcomingTours(TOUR_TYPE_UPCOMING) would be non-empty.
			if(!Utils.isTrue(value))
			{
				return true;
			}
		}				
		return false;
	}
}
