package com.cyberen.core.helpers;

import java.io.UnsupportedEncodingException;

/**
 * Base64 of text, as used for HTTP Basic credentials.
 */
public class Base64 {

	/**
	 * Encodes the UTF-8 bytes of the text on a single line (no line breaks, with padding).
	 */
	public static String encodeString(String text) {
		try {
			// NO_WRAP keeps the whole value on one line, as a header value needs.
			return android.util.Base64.encodeToString(text.getBytes("UTF-8"), android.util.Base64.NO_WRAP);
		} catch (UnsupportedEncodingException e) {
			// Every Java runtime supports UTF-8, so this is not expected to be reached.
			throw new RuntimeException(e);
		}
	}
}
