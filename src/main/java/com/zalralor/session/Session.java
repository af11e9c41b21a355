/*
 * Holds one tracked screen session (a key, start and end times in epoch milliseconds and a class
 * name) and turns it into a JSON object for upload. Equality and hashing both read key, so it must
 * be set before a session is compared or hashed.
 */
package com.zalralor.session;

import com.actionbarsherlock.R;
import com.zalralor.helpers.AppContext;
import com.zalralor.helpers.DateUtil;
import com.zalralor.helpers.Logger;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public final class Session {
	public static final String TAG = Session.class.getName();
	
	private String key;
	private long startTime;
	private long endTime;
	private String className;

	public String getKey() {
		return key;
	}
	
	public void setKey(String key) {
		this.key = key;
	}
	
	public long getStartTime() {
		return startTime;
	}
	
	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}
	
	public long getEndTime() {
		return endTime;
	}
	
	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}
	
	@Override
	public boolean equals(Object obj) {
		boolean equal = false;
		if (obj == null || !(obj instanceof Session)) {
			return equal;
		}
		
		Session session = (Session)obj;
		// Equality needs the key and both timestamps to match; className is not compared.
		equal = key.equals(session.key) && startTime == session.startTime && endTime == session.endTime; 
		
		return equal;
	}

	@Override
	public int hashCode() {
		// Hashing on key alone agrees with equals, because equal sessions always share a key.
		return key.hashCode();
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}
	
	public JSONObject toJSON() {
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject();
			jsonObject.put("SessionStop", DateUtil.getDateTimeFormatted(new Date(endTime), "yyyy-MM-dd HH:mm:ss"));
			jsonObject.put("SessionStart", DateUtil.getDateTimeFormatted(new Date(startTime), "yyyy-MM-dd HH:mm:ss"));
			// SessionURL is the key with every occurrence of the base_url string resource removed,
			// so a key of base_url plus "/news/7" is sent as "/news/7".
			jsonObject.put("SessionURL", key.replace(AppContext.get().getString(R.string.base_url), ""));
		} catch (JSONException jsone) {
			Logger.logd(TAG, jsone.getMessage());
			// On a JSON error the method returns null, and SessionTracker.toJSON puts that null
			// into its array as it is.
			jsonObject = null;
		}
		
		return jsonObject;
	}

}
