/*
 * Handles a tap in a dialog of social services by opening the matching login screen for a result.
 * The tapped position is looked up in the adapter, and the option's caption is matched
 * case-insensitively against four known services to pick a login activity; any other caption opens
 * SocialAccounts. Each branch passes the lowercased caption as the account type, then closes the
 * dialog.
 */
package com.zalralor.userActions;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.zalralor.app_553.DialogOptionsListAdapter;
import com.zalralor.app_553.FacebookLogin;
import com.zalralor.app_553.FoursquareLogin;
import com.zalralor.app_553.RenrenLogin;
import com.zalralor.app_553.SocialAccounts;
import com.zalralor.app_553.WeiboLogin;
import com.zalralor.constants.IntentExtras;
import com.zalralor.helpers.AppContext;

public class OnSocialClickListener implements DialogInterface.OnClickListener {

	/**
	 * The 207 here is replaced by the constructor argument, which is the only place this field is
	 * set.
	 */
	private int requestCode = 207;
	private DialogOptionsListAdapter optionsListAdapter;
	private Activity activity;

	public OnSocialClickListener(DialogOptionsListAdapter optionsListAdapter, int requestCode, Activity activity) {
		this.optionsListAdapter = optionsListAdapter;
		this.requestCode = requestCode;
		this.activity = activity;
	}
	
	
	@Override
	public void onClick(DialogInterface dialog, int whichButton) {
		Intent intent;
		// whichButton is used directly as the adapter position, so the dialog must list its items
		// in the adapter's order.
		DialogOptionsListAdapter.OptionItem option = (DialogOptionsListAdapter.OptionItem) optionsListAdapter.getItem(whichButton);
		String caption = option.caption.toLowerCase();

		if ("facebook".equalsIgnoreCase(option.caption.toLowerCase())) {
			intent = new Intent(AppContext.get(), FacebookLogin.class);
		} else if ("foursquare".equalsIgnoreCase(caption)) {
			intent = new Intent(AppContext.get(), FoursquareLogin.class);
		} else if ("weibo".equalsIgnoreCase(option.caption.toLowerCase())) {
			intent = new Intent(AppContext.get(), WeiboLogin.class);
		} else if ("renren".equalsIgnoreCase(option.caption.toLowerCase())) {
			intent = new Intent(AppContext.get(), RenrenLogin.class);
		} else {
			intent = new Intent(AppContext.get(), SocialAccounts.class);
		}
		
		// Sent on every branch, including the fallback, so a caption such as Other reaches
		// SocialAccounts as other.
		intent.putExtra(IntentExtras.get("accountType"), caption);
		// Started for a result with requestCode on the activity handed in, so it can tell which
		// dialog launched the login.
		activity.startActivityForResult(intent, requestCode);
		// Runs only after the launch call returns, so the dialog stays open if starting the
		// activity throws.
		dialog.dismiss();
		
	}

}
