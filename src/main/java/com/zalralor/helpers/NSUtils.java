/*
 * Flattens plist dictionaries into a DataRow of parallel key and value arrays, keeping only plain
 * string entries. Both parse methods share one static write index that marks the next free slot.
 * parseDict resets that index itself, but parseDictRecursive continues from its current value, so
 * callers call resetIndex before a fresh recursive pass.
 */
package com.zalralor.helpers;

import com.zalralor.models.DataRow;
import com.zalralor.plist.NSDictionary;
import com.zalralor.plist.NSObject;
import com.zalralor.plist.NSString;

public final class NSUtils {
	
	private static int idx = 0;

	public static DataRow parseDict(NSDictionary dict) {
		String [] keys = dict.allKeys();
		idx = 0;
		
		// The row has one slot per key, so non-string entries leave trailing slots unset: 3 keys
		// with 2 strings fill only indices 0 and 1.
		DataRow row = new DataRow(keys.length);
		
		for (String key : keys) {
			NSObject obj = dict.objectForKey(key);
			if (isString(obj)) {
				row.keys[idx] = key;
				row.values[idx] = obj.toString();
				idx++;				
			}
		}	
		dict.recycle();

		return row;
	}


	
	public static void parseDictRecursive(NSDictionary dict, DataRow row) {
		
		String [] keys = dict.allKeys();
		
		for (String key : keys) {
			NSObject obj = dict.objectForKey(key);
			// Nested dictionaries write into the same row, so keys from every level share one
			// array, and the row must be sized for the total count.
			if (isString(obj)) {
				row.keys[idx] = key;
				row.values[idx] = obj.toString();
				idx++;				
			}
			else if (isDict(obj)) 
				parseDictRecursive((NSDictionary)obj, row);
		}	
		dict.recycle();
	}
		
	public static boolean isString(NSObject obj) {
		// Matches the exact class only, so subclasses of NSString are skipped.
		return obj != null && obj.getClass().equals(NSString.class);
	}
	
	public static boolean isDict(NSObject obj) {
		return obj != null && obj.getClass().equals(NSDictionary.class);
	}
	
	public static void resetIndex() {
		idx = 0;
	}
	
	public static void nullArray(NSObject[] array) {
		for (NSObject o : array) 
			o = null;
	}
	
	public static boolean hasChildDict(NSDictionary dict, String key) {
		return key != null && dict.objectForKey(key) != null
		&& dict.objectForKey(key).getClass().equals(NSDictionary.class);	
	}

}
