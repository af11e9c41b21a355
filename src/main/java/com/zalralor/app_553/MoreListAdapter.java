/*
 * Turns each section row of the tab data into a clickable MoreButton cell for the grid in More.
 */
package com.zalralor.app_553;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.zalralor.framework.AbstractListAdapter;
import com.zalralor.helpers.ThemeManager;
import com.zalralor.launcher.OnLauncherClickListener;
import com.zalralor.models.DataRow;
import com.zalralor.views.MoreButton;

/**
 * Custom adapter for the "MORE" grid.
 * 
 */
public class MoreListAdapter extends AbstractListAdapter {

	public static final String TAG = MoreListAdapter.class.getName();
	
	public MoreListAdapter(Context context) {
		super(context);
	}
	
	/**
	 * Ignores convertView and builds a new MoreButton on every call, so nothing from an earlier
	 * cell carries over.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView;
		MoreButton mb = new MoreButton(context);
		
		DataRow tab = items.get(position);
		String controller = tab.getValue("kTabController");
        String sectionTitle = tab.getValue("kTabDisplayName");
        String sectionUrl = tab.getValue("kUrl");
        String categoryId = tab.getValue("category_id");
        
        int iconResId = confMan.getSectionIconResId(controller);
        // A negative result from getSectionIconResId falls back to R.drawable.icon.
        if (iconResId < 0) {
        	iconResId = R.drawable.icon;
        }
		mb.init(iconResId, sectionTitle);
		rowView = mb;
		// A tap hands the section's controller, title, URL and category id to
		// OnLauncherClickListener.
		rowView.setOnClickListener(new OnLauncherClickListener(context, controller, sectionTitle, sectionUrl, categoryId));
		//set the row background for the app to match the background image
		if (listHasBackground) {
			rowView.setBackgroundDrawable(ThemeManager.getNavigationColorStates(170)); 
		} else {
			rowView.setBackgroundDrawable(ThemeManager.getNavigationColorStates(255)); 
		}
		return rowView;
	}
}
