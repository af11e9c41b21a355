/*
 * Keeps two string-keyed registries, one of activities and one of arbitrary objects, so components
 * can look each other up and pass data across. clear empties both and logs which activities were
 * held, while clearObjs empties only the objects.
 */
package com.zalralor.helpers;

import android.app.Activity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MoroActivityGroup {
	
	private Map<String, Activity> group;
	private Map<String, Object> activityData;	
	public static final String TAG = MoroActivityGroup.class.getName();

	
	public MoroActivityGroup() {
		group = new HashMap<String, Activity>();
		activityData = new HashMap<String, Object>();
	}
	
	/**
	 * Adding under a key that is already present replaces the earlier activity without logging it.
	 */
	public void add(String component, Activity activity) {
		Logger.logd(TAG, StringHelper.build("MoroActivityGroup: ADD-> ", Utils.stripDevPkgName(activity)));
		group.put(component, activity);
	}
	
	/**
	 * Logs only when the key was registered; an unknown key is ignored.
	 */
	public void remove(String component) {	
		Activity a = group.get(component);
		if (a != null) {
			Logger.logd(TAG, StringHelper.build("MoroActivityGroup: REMOVE-> ", Utils.stripDevPkgName(a)));
			group.remove(component);
		}
	}
	
	public Activity get(String component) {
		return group.get(component);
	}
	
	public void clear() {		
		int gcnt = group.size();
		// With two activities the log reads size=2 followed by both stripped names separated by ";
		// ", with no separator after the last.
		StringBuilder sb = new StringBuilder(StringHelper.build("MoroActivityGroup cleared; size=", String.valueOf(gcnt), "; "));
		
		Iterator<Activity> iter = group.values().iterator();
		while (iter.hasNext()) {
			sb.append(Utils.stripDevPkgName(iter.next()));
			if (iter.hasNext()) 
				sb.append("; ");
		}
			
		group.clear();
		activityData.clear();

		Logger.logd(TAG, sb.toString());
	}
	
	public void clearObjs() {
		activityData.clear();
	}

	
	public void addObj(String key, Object data) {
		activityData.put(key, data);
	}
	
	public void removeObj(String key) {
		activityData.remove(key);
	}
	
	public Object getObj(String key) {
		return activityData.get(key);
	}
	
}
