package com.zalralor.xml;

/**
 * A property could not be looked up in a PlistProperties (an invalid request, e.g. a null key).
 * A key that is merely absent is not an error: its value is null.
 */
public class PlistReaderException extends Exception {

	/**
	 * The UID is fixed so the serialized form stays stable across builds.
	 */
	private static final long serialVersionUID = 1L;

	public PlistReaderException(String message) {
		super(message);
	}
}
