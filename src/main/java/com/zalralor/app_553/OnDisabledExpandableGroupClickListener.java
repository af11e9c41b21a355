package com.zalralor.app_553;

import android.view.View;
import android.widget.ExpandableListView;

/**
 * Returning true consumes the group click, so the default expand and collapse handling does not run.
 */
public class OnDisabledExpandableGroupClickListener implements ExpandableListView.OnGroupClickListener {
	
	public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        return true;
    }
}
