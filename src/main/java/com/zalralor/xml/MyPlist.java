package com.zalralor.xml;

import java.util.Vector;

/**
 * Representation of a plist as parallel lists of keys and values.
 */
public class MyPlist {

	public static final String TAG = MyPlist.class.getName();
	
	/**
	 * Keys and values stay index-aligned because setProperty is the only method that adds to them.
	 * Duplicate keys are appended, not replaced.
	 */
	private Vector<String> keys = new Vector<String>();
	private Vector<Object> values = new Vector<Object>();
	
	
	public Vector<String> getKeys() {
		return keys;
	}

	public Vector<Object> getValues() {
		return values;
	}

	public void setProperty(String key, Object value) {
		keys.add(key);
		values.add(value);
	}

}
