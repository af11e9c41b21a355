/*
 * Starts ACTION_VIEW activities for a URI, optionally with an explicit MIME type and in a new
 * task; openUrlInBrowser parses a URL, given directly or read from a string resource, and always
 * starts it in a new task.
 */
package com.cyberen.core.helpers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class IntentHelper {

	public static void startViewActivity(Context context, Uri uri, String contentType, boolean startInNewTask) {
		Intent i = new Intent(Intent.ACTION_VIEW);

		// With no content type, the system resolves the handler from the URI alone.
		if (contentType == null) {
			i.setData(uri);
		} else {
			i.setDataAndType(uri, contentType);
		}
		if (startInNewTask) {
			// A new task is needed when the context is not an Activity, such as an application
			// context.
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		// Throws ActivityNotFoundException when no installed app handles the intent.
		context.startActivity(i);
	}

	public static void openUrlInBrowser(Context context, String url) {
		Uri uri = Uri.parse(url);
		startViewActivity(context, uri, null, true);
	}

	public static void openUrlInBrowser(Context context, int urlId) {
		openUrlInBrowser(context, context.getString(urlId));
	}
}
