package com.zalralor.models;

import java.io.Serializable;
import java.util.HashMap;

/**
 * The lock states of the former per-section files (content id to lock state), which
 * LockedContentManager merges into its LockedContentModel.
 */
public class LegacyLockedContentModel implements Serializable {

	/**
	 * Changing the fields or this id can stop files already stored from being read back.
	 */
	private static final long serialVersionUID = 1L;

	private HashMap<Long, Integer> itemMap = new HashMap<Long, Integer>();

	public HashMap<Long, Integer> getItemMap() {
		return itemMap;
	}
}
