package com.zalralor.plist;

import java.util.LinkedHashMap;

/**
 * A plist dictionary. Keys keep their document order.
 */
public class NSDictionary extends NSObject {

	private static final long serialVersionUID = 1L;

	private final LinkedHashMap<String, NSObject> dict = new LinkedHashMap<String, NSObject>();

	public NSDictionary() {}

	void put(String key, NSObject value) {
		// A repeated key replaces the earlier value but keeps its first place in the order.
		dict.put(key, value);
	}

	/**
	 * @return the value stored under key, or null when there is none
	 */
	public NSObject objectForKey(String key) {
		return dict.get(key);
	}

	public String[] allKeys() {
		// A fresh array on each call, in document order; empty after recycle().
		return dict.keySet().toArray(new String[dict.size()]);
	}

	public int count() {
		return dict.size();
	}

	/**
	 * Drops every entry, so a parsed tree can be garbage collected once a model has copied what it
	 * needs. The dictionary is empty afterwards.
	 */
	public void recycle() {
		dict.clear();
	}
}
