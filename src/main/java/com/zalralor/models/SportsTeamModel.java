/*
 * Describes a team record for the AbstractDataModel base class: the constructor hands file and
 * context to super and then calls create, and the overrides name team as the parent dictionary
 * key, no child array key, and the fields to read.
 */
package com.zalralor.models;

import android.content.Context;

import com.zalralor.framework.AbstractDataModel;

public class SportsTeamModel extends AbstractDataModel {
	private static final long serialVersionUID = 1L;
	public static final String TAG = SportsTeamModel.class.getName();

	public static final String ABBR         = "abbr";
	public static final String CONFERENCE   = "conference";
	public static final String NAME         = "name";
	public static final String DIVISION_RANK= "division_rank";
	public static final String TEAM_ID      = "team_id";
	public static final String STANDING     = "standing";
	public static final String ICON         = "icon";

	// Key of the parent dict to find and parse on
	public static final String TEAM         = "team";	
	
	public SportsTeamModel(String file, Context context) throws Exception {
		super(file, context);
		create();
	}

	@Override
	public String getParentDictKey() {
		return TEAM;
	}

	@Override
	public String getChildArrayKey() {
		return null;
	}

	@Override
	public String[] getKeys() {
		// A fresh array is returned on each call, in this order; ABBR is defined but not requested
		// here.
		return new String[] {
				TEAM_ID, 
				NAME,
				STANDING,
				DIVISION_RANK, 
				CONFERENCE,
				ICON
		};
	}
}
