/*
 * Opens a profile screen for a tapped avatar: the app's user profile when a user id is set,
 * otherwise a social profile. Plain clicks, long clicks and list-item clicks all behave alike, and
 * when offline they only show a toast.
 */
package com.zalralor.app_553;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.zalralor.constants.IntentExtras;
import com.zalralor.helpers.AppContext;
import com.zalralor.helpers.Utils;
import com.zalralor.views.MoroToast;

public class OnAvatarClickListener implements View.OnClickListener, AdapterView.OnItemClickListener, View.OnLongClickListener {
	
	private String userId;
	private String twitterProfileId;
	
	
	/**
	 * With this constructor the social profile id stays null, so only the user id can lead
	 * anywhere.
	 */
	public OnAvatarClickListener(String userId) {
		this.userId = userId;
	}
	
	
	public OnAvatarClickListener(String userId, String twitterProfileId) {
		this.userId = userId;
		this.twitterProfileId = twitterProfileId;
	}
	
	
	/**
	 * Returns true so the long press is consumed after acting as a click.
	 */
	public boolean onLongClick(View v) {
		onClick(v);
		return true;
	}
	
	
	public void onClick(View v) {
		if ( !Utils.isNetworkUp() ) {
            MoroToast.makeText(R.string.not_available_offline, Toast.LENGTH_SHORT);
        }
		else {
			Intent intent = null;
			
			// moro user profile
	    	if ( !Utils.isEmpty(userId) ) {
				intent = new Intent(AppContext.get(), UserProfile.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra(IntentExtras.get("userId"), userId);
			}
	    	
	    	// twitter user profile
			else if (twitterProfileId != null) {
				intent = new Intent(AppContext.get(), SocialProfile.class);
				try
				{
					// A numeric id such as "12345" is sent as userId; anything that does not
					// parse, such as a handle, is sent as username.
					Integer.parseInt(twitterProfileId);
					intent.putExtra(IntentExtras.get("userId"), twitterProfileId);
				}
				catch (NumberFormatException ex)
				{
					intent.putExtra(IntentExtras.get("username"), twitterProfileId);
				}
				
			}
			
	    	if (intent != null) {
                // Started from the current activity held by AppContext, not from the clicked
                // view's context.
                AppContext.currentActivity().startActivity(intent);
	    	}
		}
	}
	
	
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		onClick(view);
	}
}
