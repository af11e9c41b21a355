/*
 * Reads the going_users list with the reader from PlistFactory and turns each entry into a DataRow
 * holding exactly the five KEYS, in KEYS order, appended to the inherited dataRows.
 */
package com.zalralor.models;

import android.content.Context;

import com.zalralor.exceptions.EmptyPlistException;
import com.zalralor.framework.AbstractDataRowModel;
import com.zalralor.xml.AbstractReader;
import com.zalralor.xml.PlistFactory;
import com.zalralor.xml.PlistProperties;
import com.zalralor.xml.PlistReaderException;

import java.io.IOException;
import java.util.Vector;

public class TourGoingUsersModel extends AbstractDataRowModel {
	private static final long serialVersionUID = 1L;
	public static final String TAG = TourGoingUsersModel.class.getName();

	public static final String GOING_USERS = "going_users";

	public static final String GU_NICKNAME      = "nickname";
	public static final String GU_ID            = "id";
	public static final String GU_TW_IMAGE      = "tw_image";
	public static final String GU_FB_IMAGE      = "fb_image";
	public static final String GU_PROFILE_IMAGE = "profile_image";

	private final String[] KEYS = new String[] {
		GU_NICKNAME,      
		GU_ID,            
		GU_TW_IMAGE,      
		GU_FB_IMAGE,      
		GU_PROFILE_IMAGE
	};

	public  TourGoingUsersModel(String file, Context context) throws PlistReaderException, IOException, EmptyPlistException {
		AbstractReader reader = PlistFactory.createReader();

		@SuppressWarnings("unchecked")
		Vector<PlistProperties> dicts = (Vector<PlistProperties>) reader.parse(file, context).getPropertyRecursive(GOING_USERS);

        // An empty list fails with EmptyPlistException; if going_users yields null instead, the
        // isEmpty call throws NullPointerException.
        if (dicts.isEmpty()) throw new EmptyPlistException();

		for(int i = 0; i < dicts.size(); i++) {
			DataRow data = new DataRow();
			data.values = new String[KEYS.length];
			data.keys = new String[KEYS.length];

			for(int k = 0; k < KEYS.length; k++) {
				try {
					// The key is set before the value is read, so each slot keeps its key even
					// when the read fails and the value falls back to an empty string, for example
					// when the property isn't a string.
					data.keys[k]   = KEYS[k];
					data.values[k] = (String) dicts.get(i).getProperty(KEYS[k]);
				} catch (Exception e) {
					data.values[k] = "";
				}//catch
			}//for

			dataRows.add(data);
		}

	}
}
