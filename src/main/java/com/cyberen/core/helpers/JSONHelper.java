package com.cyberen.core.helpers;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JSONHelper {

	/**
	 * Parse a Json formatted date into a long value (milliseconds from 1/1/1970)
	 */
	public static final long parseJsonDate(String text) {

		// first strip out the timezone offset after the milliseconds digits
		int signIndex = text.indexOf('(') + 1;
		int crIndex = text.indexOf('-', signIndex + 1);
		// A minus right at the start of the value is treated as a sign, not an offset; if no offset
		// minus is found, the plus sign is searched for instead.
		if (crIndex <= 0) {
			crIndex = text.indexOf('+');
		}
		if (crIndex > 0) {
			// if match found, strip out all extra members (+ or - timezone adjust)
			text = text.substring(0, crIndex) + text.substring(crIndex + 5);
		}

		Pattern pattern = Pattern.compile("\\/(Date\\((.*?)(\\+.*)?\\))\\/");
		Matcher matcher = pattern.matcher(text);
		// Keeps only the digits inside Date(...); any other shape leaves text that makes parseLong
		// throw NumberFormatException.
		String result = matcher.replaceAll("$2");

		return Long.parseLong(result);
	}

}
