package com.zalralor.exceptions;

/**
 * A plist document was read but holds no entries for the model being built.
 */
public class EmptyPlistException extends Exception {

	private static final long serialVersionUID = 1L;

	public EmptyPlistException() {
		// The message is fixed; callers tell failures apart by exception type.
		super("plist has no entries");
	}
}
