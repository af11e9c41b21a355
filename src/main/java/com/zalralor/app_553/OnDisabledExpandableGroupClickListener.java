package com.zalralor.app_553;

import android.view.View;
import android.widget.ExpandableListView;

/**
 * Returning false leaves the group click to the default expand and collapse handling.
 */
public class OnDisabledExpandableGroupClickListener implements ExpandableListView.OnGroupClickListener {
	
	public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        return false;
    }
}
