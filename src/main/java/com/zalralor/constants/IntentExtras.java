package com.zalralor.constants;

import com.zalralor.helpers.StringHelper;

/**
 * Keys of the app's intent and bundle extras. A key is the extra's name under the app's namespace,
 * e.g. get("title") gives "com.zalralor.application.title", the form ExtrasPreview and Sessions
 * also spell out literally.
 */
public final class IntentExtras {

	private static final String PREFIX = "com.zalralor.application.";

	private IntentExtras() {}

	public static String get(String name) {
		// Each call builds a new string, so keys must be compared with equals, not ==.
		return StringHelper.build(PREFIX, name);
	}
}
