/*
 * Looks up a photo row's lock state in the shared locked-content manager, using the row's guid,
 * unlock group and hidden fields; state 1 counts as locked.
 */
package com.zalralor.helpers;

import com.zalralor.constants.AppSections;
import com.zalralor.models.DataRow;

public class PhotosHelper {
	
	private static LockedContentManager lockedMan = LockedContentManager.getInstance();
	
	public static int getLockedState(DataRow row) {
		String attrVal;
		String guid = "0";
		
		// A missing or non-numeric guid falls back to "0".
		if (Utils.isNumeric((attrVal = row.getValue("guid")))) 
			guid = attrVal;
		
		return lockedMan
				.getItemState(
						guid, 
						row.getValue("unlock_group_id"), 
						AppSections.PHOTOS, 
						row.getValue("hidden")
						);	
	}
	
	public static boolean isLocked(DataRow row) {
		return getLockedState(row) == 1;
	}

}
