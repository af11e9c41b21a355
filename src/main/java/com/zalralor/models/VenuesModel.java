/*
 * Parses a venues property list from a stream the caller supplies and makes one DataRow per
 * dictionary, using the keys columns. An empty venue list throws EmptyPlistException, so a
 * constructed model always has at least one row.
 */
package com.zalralor.models;

import com.zalralor.exceptions.EmptyPlistException;
import com.zalralor.framework.AbstractDataRowModel;
import com.zalralor.helpers.Logger;
import com.zalralor.xml.AbstractReader;
import com.zalralor.xml.PlistFactory;
import com.zalralor.xml.PlistProperties;
import com.zalralor.xml.PlistReaderException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Holds venue results
 *
 */
public class VenuesModel extends AbstractDataRowModel
{
	public static final String TAG = VenuesModel.class.getName();
	private static final long serialVersionUID = 1L;

	public static final String VENUES = "venues";
	public static final String ID = "id";
	public static final String NAME = "name";
	public static final String ADDRESS = "address";
	public static final String CITY = "city";
	public static final String STATE = "state";
	public static final String ZIP = "zip";
	public static final String PHONE = "phone";
	/**
	 * The coordinate constants read the "geolat" and "geolong" keys, not "lat" and "lon".
	 */
	public static final String LAT = "geolat";
	public static final String LON = "geolong";
	public static final String IMAGE = "image";
	
	private String[] keys = new String[] {
		ID,
		NAME,
		ADDRESS,
		CITY,
		STATE,
		ZIP,
		PHONE,
		LAT,
		LON,
		IMAGE
	};

	@SuppressWarnings("unchecked")
	public VenuesModel(InputStream is) throws PlistReaderException, IOException, EmptyPlistException
	{
		AbstractReader reader = PlistFactory.createReader();
		PlistProperties properties = reader.parse(is);
		
		// This call is not wrapped in a try block, so a failing lookup or a value that is not a
		// Vector propagates to the caller.
		Vector<PlistProperties> dicts = (Vector<PlistProperties>)properties.getPropertyRecursive(VENUES);
		
		if(dicts.isEmpty())
		{
			throw new EmptyPlistException();
		}

		int count = dicts.size();
		for(int i = 0; i < count; i++)
		{
			DataRow data = new DataRow();
			
			data.values = new String[keys.length];
			data.keys = new String[keys.length];
			
			for(int k = 0; k < keys.length; k++)
			{				
				try
				{
					// The key is set before the lookup, so every column name is present even when
					// its value is left null. Any exception, including a failed String cast, is
					// only logged at verbose level, and the next column is still read.
					data.keys[k] = keys[k];
					data.values[k] = ((String)dicts.get(i).getProperty(keys[k]));
				}
				catch(Exception e)
				{
					Logger.logv(TAG, e.getMessage());
				}
			}
			
			dataRows.add(data);
		}
	}
}
