/*
 * Finishes the activity it holds on any button click, whatever its which, or on a cancel, so every
 * way out of the dialog closes that screen.
 */
package com.zalralor.browserscanner;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Closes the given activity when its dialog is confirmed or cancelled.
 */
public class FinishListener implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {

	private final Activity activityToFinish;

	public FinishListener(Activity activityToFinish) {
		this.activityToFinish = activityToFinish;
	}

	public void onCancel(DialogInterface dialogInterface) {
		activityToFinish.finish();
	}

	public void onClick(DialogInterface dialogInterface, int which) {
		activityToFinish.finish();
	}
}
