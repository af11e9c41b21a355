package com.zalralor.xml;

import java.io.Serializable;
import java.util.LinkedHashMap;

/**
 * The entries of a plist dictionary, read by ReaderXMLHandler. Values are String, Integer (Long
 * when too large), Double, Boolean, Date, byte[] (data), PlistProperties (dict) and Vector
 * (array). Keys keep their document order. Serializable, as models keeping it are cached to disk.
 */
public class PlistProperties implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Insertion order matters because getPropertyRecursive returns the first match in document
	 * order. A repeated key replaces the value but keeps its first position.
	 */
	private final LinkedHashMap<String, Object> properties = new LinkedHashMap<String, Object>();

	public PlistProperties() {}

	/**
	 * Only the reader in this package fills the dictionary; the last value read for a key wins.
	 */
	void setProperty(String key, Object value) {
		properties.put(key, value);
	}

	/**
	 * @return the value stored under key in this dictionary, or null when there is none
	 * @throws PlistReaderException when key is null
	 */
	public Object getProperty(String key) throws PlistReaderException {
		checkKey(key);
		return properties.get(key);
	}

	/**
	 * @return the value stored under key in this dictionary, or defaultValue when there is none
	 * @throws PlistReaderException when key is null
	 */
	public Object getProperty(String key, Object defaultValue) throws PlistReaderException {
		Object value = getProperty(key);
		return value != null ? value : defaultValue;
	}

	/**
	 * Looks the key up in this dictionary, then depth first in its nested dictionaries in document
	 * order, so the value need not sit at the root.
	 * 
	 * @return the first value found under key, or null when there is none
	 * @throws PlistReaderException when key is null
	 */
	public Object getPropertyRecursive(String key) throws PlistReaderException {
		checkKey(key);
		// A key at this level wins over a deeper one, even when a nested dictionary comes earlier.
		if (properties.containsKey(key)) {
			return properties.get(key);
		}
		// Only nested dictionaries are searched; values inside arrays (Vector) are not.
		for (Object value : properties.values()) {
			if (value instanceof PlistProperties) {
				Object found = ((PlistProperties) value).getPropertyRecursive(key);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static void checkKey(String key) throws PlistReaderException {
		if (key == null) {
			throw new PlistReaderException("plist property key is null");
		}
	}
}
