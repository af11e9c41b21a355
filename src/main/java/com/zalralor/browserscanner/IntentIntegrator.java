package com.zalralor.browserscanner;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.actionbarsherlock.R;
import com.zalralor.helpers.Logger;

/**
 * Hands a QR scan off to the barcode scanner app by intent and reads its answer. When no scanner
 * app is installed, the user is offered to get it from the store.
 */
public final class IntentIntegrator {

	public static final String TAG = IntentIntegrator.class.getName();

	/**
	 * The activity's onActivityResult must pass this code on to parseActivityResult, or the scan
	 * answer is ignored.
	 */
	public static final int REQUEST_CODE = 0x0ba7;

	private static final String SCANNER_PACKAGE = "com.google.zxing.client.android";
	private static final String ACTION_SCAN = SCANNER_PACKAGE + ".SCAN";
	private static final String EXTRA_SCAN_MODE = "SCAN_MODE";
	private static final String QR_CODE_MODE = "QR_CODE_MODE";
	private static final String EXTRA_SCAN_RESULT = "SCAN_RESULT";

	private IntentIntegrator() {
	}

	/**
	 * Starts the scanner app for a QR code; the answer comes to activity's onActivityResult.
	 *
	 * @return null when the scanner was started, else the dialog offering to install it
	 */
	public static AlertDialog initiateQRCodeScan(Context context, final Activity activity) {
		Intent intent = new Intent(ACTION_SCAN);
		// Any app that handles this action with the default category can answer, not only the
		// named package.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_SCAN_MODE, QR_CODE_MODE);
		try {
			// Throws ActivityNotFoundException when no installed app handles the action.
			activity.startActivityForResult(intent, REQUEST_CODE);
			return null;
		} catch (ActivityNotFoundException e) {
			Logger.logi(TAG, "No barcode scanner app installed");
			return showDownloadDialog(context, activity);
		}
	}

	private static AlertDialog showDownloadDialog(Context context, final Activity activity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(context.getString(R.string.qr_scan_title));
		builder.setMessage(context.getString(R.string.msg_intent_failed));
		builder.setPositiveButton(context.getString(R.string.yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int which) {
				// Opens the store page of the scanner package.
				Uri uri = Uri.parse("market://details?id=" + SCANNER_PACKAGE);
				try {
					activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
				} catch (ActivityNotFoundException e) {
					// When there is also no store app, the failure is only logged and the dialog
					// closes.
					Logger.loge(TAG, "No store app to install the barcode scanner");
				}
			}
		});
		// No just dismisses the dialog.
		builder.setNegativeButton(context.getString(R.string.no), null);
		return builder.show();
	}

	/**
	 * Reads the scanner's answer.
	 *
	 * @return null when the result is not from a scan; an empty IntentResult when the scan did not
	 *         complete
	 */
	public static IntentResult parseActivityResult(int requestCode, int resultCode, Intent intent) {
		// Results of other requests give null, so the caller handles them itself.
		if (requestCode != REQUEST_CODE) {
			return null;
		}
		if (resultCode == Activity.RESULT_OK && intent != null) {
			// An answer without the result extra gives an IntentResult with null contents.
			return new IntentResult(intent.getStringExtra(EXTRA_SCAN_RESULT));
		}
		// A cancelled or failed scan still gives an IntentResult, with null contents.
		return new IntentResult(null);
	}
}
