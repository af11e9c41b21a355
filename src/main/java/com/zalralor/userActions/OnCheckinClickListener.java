/*
 * Starts the check-in flow after checking network access and the stored login flags for two social
 * networks. If both networks are logged in, a chooser of the configured check-in services opens.
 * If only one is logged in, the venue screen opens straight away for that network. If neither is,
 * a login chooser opens. The adapter that createDialog keeps in a field is read again by the
 * option click listener to map a tapped row back to its service.
 */
package com.zalralor.userActions;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import com.actionbarsherlock.R;
import com.zalralor.app_553.DialogOptionsListAdapter;
import com.zalralor.app_553.Venues;
import com.zalralor.constants.IntentExtras;
import com.zalralor.helpers.AppContext;
import com.zalralor.helpers.Utils;
import com.zalralor.views.MoroToast;

import java.util.ArrayList;
import java.util.List;

/**
 * Listener that starts the check-in flow.
 * 
 * 
 */
public class OnCheckinClickListener extends MoroActionListener {
	
	/** The Constant DIALOG_CHECKIN. */
	private static final int DIALOG_CHECKIN = 1;
	
	/** The Constant DIALOG_LOGIN. */
	private static final int DIALOG_LOGIN = 2;	
	
	private DialogOptionsListAdapter optionsListAdapter;

	@Override
	public void execute() {
		// Being offline is checked first, so no dialog or activity opens without a network.
		if(!Utils.isNetworkUp()){
			MoroToast.makeText(R.string.not_available_offline, Toast.LENGTH_SHORT);
		} else if(prefMan.getBooleanPreference("isLoggedInFoursquare") 
		&& prefMan.getBooleanPreference("isLoggedInFacebook")){
			// With both accounts logged in, the user picks a service instead of one being chosen
			// automatically.
			createDialog(DIALOG_CHECKIN).show();
		} else if(prefMan.getBooleanPreference("isLoggedInFacebook")){
            Intent intent = new Intent(AppContext.get(), Venues.class);
            // The type extra tells Venues which network to use, under the same key that checkin()
            // sets.
            intent.putExtra(IntentExtras.get("type"), "facebook");
            AppContext.currentActivity().startActivity(intent);
		} else if(prefMan.getBooleanPreference("isLoggedInFoursquare")){
            Intent intent = new Intent(AppContext.get(), Venues.class);
            intent.putExtra(IntentExtras.get("type"), "foursquare");
            AppContext.currentActivity().startActivity(intent);
		} else {
			// With neither flag set, the user is offered a login for one of the configured
			// services.
			createDialog(DIALOG_LOGIN).show();	
		}
	}
	
	/**
	 * Creates the dialog with the given ID.
	 */
	public Dialog createDialog(int id) {
		Dialog dialog = null;
        // The adapter is rebuilt on every call and kept in a field, so a tapped row is looked up
        // in the items of the most recently built dialog.
        optionsListAdapter = new DialogOptionsListAdapter(AppContext.currentActivity());
        List<DialogOptionsListAdapter.OptionItem> optionItemList = new ArrayList<DialogOptionsListAdapter.OptionItem>();
        for (String service : confMan.getCheckinServices()) {
            // Icons are looked up by the lowercased service name, so "Facebook" uses the key
            // "facebook".
            optionItemList.add(optionsListAdapter.new OptionItem(service, confMan.getSocialIconResId(service.toLowerCase())));
        }
        optionsListAdapter.setItems(optionItemList);
        
		// Any id other than the two constants leaves dialog null, and null is returned.
		switch(id) {
			case DIALOG_CHECKIN:
  	            // Passing -1 to setSingleChoiceItems selects no row at first, so a single tap
  	            // starts the check-in.
  	            dialog = new AlertDialog.Builder(AppContext.currentActivity())
	    		    .setTitle(R.string.check_in)    
	            	.setSingleChoiceItems(optionsListAdapter, -1, new OnCheckinOptionClickListener())	            	
	            	.setNegativeButton(R.string.no_thanks, new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int whichButton) {
	                    	dialog.dismiss();
	                    }
	                })        
	                .create();
				break;	
			case DIALOG_LOGIN:
				dialog = new AlertDialog.Builder(AppContext.currentActivity())
				    .setTitle(R.string.login_btn)
				    .setSingleChoiceItems(optionsListAdapter, -1, new OnSocialClickListener(optionsListAdapter, 208, AppContext.currentActivity()))
				    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int whichButton) {
	                    	dialog.dismiss();
	                    }
	                })        
	                .create();
				break;								
		}
		return dialog;
	}	
	
	/**
	 * Starts the check-in for the selected service option.
	 */
	private class OnCheckinOptionClickListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int whichButton) {
            // whichButton is the tapped row's position. Its caption, lowercased, becomes the
            // network type, so "Foursquare" becomes "foursquare", the same value execute() passes.
            DialogOptionsListAdapter.OptionItem selectedOption = (DialogOptionsListAdapter.OptionItem) optionsListAdapter.getItem(whichButton); 
            checkin(selectedOption.caption.toLowerCase());
            dialog.dismiss();
        }
    }
	
	/**
	 * Start check-in functionality.
	 * 
	 * @param type (String) Network type.
	 */
	public void checkin(String type){
        Intent intent = new Intent(AppContext.get(), Venues.class);
        intent.putExtra(IntentExtras.get("type"), type);
        AppContext.currentActivity().startActivity(intent);
	}
}
