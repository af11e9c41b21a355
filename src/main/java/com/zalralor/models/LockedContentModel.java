package com.zalralor.models;

import java.io.Serializable;
import java.util.HashMap;

/**
 * The stored lock states of locked content, kept by LockedContentManager in one file: item and
 * group keys map to their lock state (Integer), product ids to their purchase time (Long).
 */
public class LockedContentModel implements Serializable {

	/**
	 * Changing the fields or this id can stop the stored file from being read back.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Values have mixed types, Integer lock states and Long purchase times, so a reader has to
	 * cast by the kind of key.
	 */
	private HashMap<String, Object> items = new HashMap<String, Object>();

	public LockedContentModel() {}

	public boolean containsKey(String key) {
		return items.containsKey(key);
	}

	/**
	 * @return the value stored under key, or null when there is none
	 */
	public Object getItem(String key) {
		return items.get(key);
	}

	public void put(String key, Object value) {
		items.put(key, value);
	}
}
