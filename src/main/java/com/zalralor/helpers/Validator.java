/*
 * Holds input checks: an email pattern test, an age threshold computed from a birth date against
 * today's calendar date, and recognition of image URLs. isMoroImageUrl is the gate that the
 * image-URL helpers in Utils call before splitting a URL on "/".
 */
package com.zalralor.helpers;

import java.util.Calendar;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Validator {

	public static boolean validateEmailAddress(String email) {
		if (Utils.isEmpty(email)) {
			return false;
		}
		Pattern p = Pattern.compile(".+@.+\\.[a-z]+");
		Matcher m = p.matcher(email);
		boolean matchFound = m.matches();

		StringTokenizer st = new StringTokenizer(email, ".");
		String lastToken = null;
		while (st.hasMoreTokens()) {
			lastToken = st.nextToken();
		}

		if (matchFound && lastToken != null && lastToken.length() >= 2 && (email.length() - 1) != lastToken.length()) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean validateAge(int ageRequirement, int birthdayDay, int birthdayMonth, int birthdayYear) {

		Calendar c = Calendar.getInstance();
		int thisYear = c.get(Calendar.YEAR);
		// Calendar.MONTH counts January as 0, so birthdayMonth must be zero-based for the
		// comparisons below.
		int thisMonth = c.get(Calendar.MONTH);
		int thisDay = c.get(Calendar.DAY_OF_MONTH);

		thisYear = thisYear - ageRequirement;

		// The threshold year is this year minus the requirement; a birthday falling exactly on
		// today's month and day in that year passes.
		if (birthdayYear > thisYear) {
			// the user is under ageRequirement years of age
			return false;
		} else if (birthdayYear == thisYear) {
			if (birthdayMonth > thisMonth) {
				return false;
			} else if (thisMonth == birthdayMonth) {
				if (birthdayDay > thisDay)
					return false;
			}
		}

		return true;
	}

	public static boolean isMoroImageUrl(String url) {

		boolean domain = false;
		boolean dimensions = false;

		// e.g. http://img.mblrd.example/<id>/full/240-240/spng/<file>.jpg
		String[] tokens = url.split("/");
		// Index 2 is the host and index 4 the size in a split absolute URL; the size pattern also
		// accepts empty parts such as "-", which the Utils parsers then reject.
		if (tokens.length > 4) {
			domain = tokens[2].contains("mblrd");

			String dim4 = tokens[4];
			dimensions = Pattern.matches("\\d*-\\d*", dim4);
		}

		return (domain && dimensions);

	}

}
