/*
 * Holds one record as parallel key and value string arrays, paired by position, and answers string
 * and integer lookups through getIndex. The getters catch every exception, so a missing key, a
 * null value or an unparsable number gives a default rather than an error. Rows sort against each
 * other by the value under a key chosen with setCompareKey.
 */
package com.zalralor.models;

import com.zalralor.helpers.Keys;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DataRow implements Serializable, Comparable<DataRow> {
	
	public static final String TAG = DataRow.class.getName();
	private static final long serialVersionUID = 1L;
	
	public String[] keys;
	public String[] values;
	private String compareKey = "";
	
	public DataRow() { }
	
	public DataRow(int arraySize) {
		keys = new String[arraySize];
		values = new String[arraySize];
	}
	
	public DataRow(List<String> keys, List<String> values) {
		this.keys = new String[keys.size()];
		this.values = new String[values.size()];
		int counter = 0;
		String k;
		for (Iterator<String> iterator = keys.iterator(); iterator.hasNext(); ) {
			k = iterator.next();
			this.keys[counter] = k;
			counter++;
		}
		counter = 0;
		String v;
		for (Iterator<String> iterator = values.iterator(); iterator.hasNext(); ) {
			v = iterator.next();
			this.values[counter] = v;
			counter++;
		}
	}

	/**
	 * A missing key gives index -1, whose array access throws and is caught, so the result is an
	 * empty string; found values come back trimmed.
	 */
	public String getValue(String key) {
		String s = "";
		try {
			s = values[getIndex(key)].trim();
		} catch (Exception e) {}
		return s;
	}
	
	public String getValue(int xmlResId) {
		String s = "";
		try {
			s = values[getIndex(Keys.get(xmlResId))].trim();
		} catch (Exception e) {}
		return s;
		
	}
	
	/**
	 * Gives -1 for a missing key, a null value or non-integer text: " 42 " gives 42 and "4x" gives
	 * -1, so a stored -1 cannot be told apart from a failure.
	 */
	public int getInt(String key) {
		int i = -1;
		try {
			i = Integer.valueOf(values[getIndex(key)].trim());
		} catch (Exception e) {}
		return i;
	}
	
	public int getInt(int xmlResId) {
		int i = -1;
		try {
			i = Integer.valueOf(values[getIndex(Keys.get(xmlResId))].trim());
		} catch (Exception e) {}
		return i;
	}
	
	
	
	/**
	 * Does not stop at the first hit, so with duplicate keys the last position wins; null keys are
	 * skipped.
	 */
	public int getIndex(String key) {
		int index = -1;
		int counter = 0;
		for (String k: keys) {
			if (k != null && k.equals(key)) {
				index = counter;
			}
			counter++;
		}
		return index;
	}
	
	@Override
	public String toString() {
		String result = "";
		for (int i=0; i<keys.length; i++) {
			result += keys[i] + ": " + values[i] + "\n";
		}
		return result;
	}
	
	public ArrayList<String> getArrayListValues() {
		ArrayList<String> result = new ArrayList<String>();
		for (String value: values) {
			result.add(value);
		}
		return result;
	}
	
	public ArrayList<String> getArrayListKeys() {
		ArrayList<String> result = new ArrayList<String>();
		for (String key: keys) {
			result.add(key);
		}
		return result;
	}

	public void setCompareKey(String key) {
		if (key != null) {
			compareKey = key;
		}
	}
	
	/**
	 * Compares the trimmed values under compareKey in String order; setCompareKey ignores null, so
	 * this key is never null.
	 */
	@Override
	public int compareTo(DataRow another) {
		return this.getValue(compareKey).compareTo(another.getValue(compareKey));
	}
	
}
