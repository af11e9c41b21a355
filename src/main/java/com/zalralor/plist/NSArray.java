package com.zalralor.plist;

/**
 * A plist array.
 */
public class NSArray extends NSObject {

	private static final long serialVersionUID = 1L;

	private final NSObject[] array;

	NSArray(NSObject[] array) {
		// Stores the caller's array itself, so later changes to it show here.
		this.array = array;
	}

	/**
	 * The array's elements in document order (the array itself, not a copy).
	 */
	public NSObject[] getArray() {
		return array;
	}
}
