package com.zalralor.plist;

/**
 * A plist string; toString() gives its text. Dates and data blocks are also kept as their text.
 */
public class NSString extends NSObject {

	private static final long serialVersionUID = 1L;

	private final String content;

	NSString(String content) {
		// May be an empty string when the element held no text.
		this.content = content;
	}

	@Override
	public String toString() {
		return content;
	}
}
