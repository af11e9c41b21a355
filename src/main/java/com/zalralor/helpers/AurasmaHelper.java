package com.zalralor.helpers;

import android.content.Context;
import android.widget.Toast;

import com.actionbarsherlock.R;
import com.zalralor.views.MoroToast;

/**
 *  Handles requests to start Aurasma.
 *  This variant only tells the user that Aurasma is not available.
 *
 */
public class AurasmaHelper {

	/** The Constant TAG. */
	@SuppressWarnings("unused")
	public static final String TAG = AurasmaHelper.class.getName();

	/**
	 * Shows a long toast saying that Aurasma is not available.
	 *
	 * @param context The Activity or other valid context
	 */
	public static void startAurasma(Context context){
		// The context argument is not used; MoroToast.makeText is given only the string resource
		// id and the duration.
		int resId = R.string.no_aurasma;
		MoroToast.makeText(resId, Toast.LENGTH_LONG);
	}
}
